/*
 * Binds a list of QueryLoginResponse.City entries to a spinner, writing each city's name into the
 * row with the Roboto typeface in both the closed view and the drop-down rows. Item ids come from
 * the city's own id, not from its position.
 */
package com.telvero.library.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telvero.library.R;
import com.telvero.library.utils.FontManager;
import com.telvero.privatelib.api.QueryLoginResponse;

import java.util.List;

public class CitiesAdapter extends ArrayAdapter<QueryLoginResponse.City>
{
	public CitiesAdapter(Context context, List<QueryLoginResponse.City> data) 
	{
		super(context, R.layout.spinner_cities, data);
		setDropDownViewResource(R.layout.spinner_cities_dropdown);
	}

	/**
	 * A selected item id therefore names the city record, so it stays valid even if the list is
	 * reordered; getItem must not return null here.
	 */
	@Override
	public long getItemId(int position)
	{
		return getItem(position).getId();
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The spinner_cities layouts must have a TextView as their root, or the cast below throws.
		View retVal = super.getView(position, convertView, parent);
		TextView vText = (TextView)retVal;
		vText.setText(getItem(position).getName());
		vText.setTypeface(FontManager.ROBOTO);
		return retVal;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		View retVal = super.getDropDownView(position, convertView, parent);
		TextView vText = (TextView)retVal;
		vText.setText(getItem(position).getName());
		vText.setTypeface(FontManager.ROBOTO);
		return retVal;
	}
}
