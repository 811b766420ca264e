/*
 * Supplies DBModelStreet suggestions to an AutoCompleteTextView, inflating autocomplete_view rows
 * itself and writing each street's name into the autocomplete_label view. Filtering is left to
 * ArrayAdapter, which matches typed text against each item's toString rather than the name shown.
 */
package com.telvero.library.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telvero.library.R;
import com.telvero.library.db.DBModelStreet;

import java.util.List;

public class StreetsAutoCompleteAdapter extends ArrayAdapter<DBModelStreet>
{
	public StreetsAutoCompleteAdapter(Context context, List<DBModelStreet> data) 
	{
		super(context, R.layout.autocomplete_view, data);
	}

	@Override
	public long getItemId(int position)
	{
		return getItem(position).id;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Only a missing row is inflated; a recycled row is reused with just its label text
		// replaced.
		if (convertView == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.autocomplete_view, null);
	   }
       DBModelStreet street = getItem(position);
       // A null item or a layout without autocomplete_label leaves the row's previous text in
       // place.
       if (street != null) {
               TextView itemView = (TextView) convertView.findViewById(R.id.autocomplete_label);
               if (itemView != null) {
                     itemView.setText(String.valueOf(street.name));
               }
       }
       return convertView;
	}
}
