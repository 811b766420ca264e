/*
 * Shows DBModelStreet records in a spinner by their name field, reusing the city spinner layouts
 * with no font override. Each record's id becomes the item id, so a selected id names the street
 * record rather than its position.
 */
package com.telvero.library.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telvero.library.R;
import com.telvero.library.db.DBModelStreet;

import java.util.List;

public class StreetsAdapter extends ArrayAdapter<DBModelStreet>
{
	public StreetsAdapter(Context context, List<DBModelStreet> data) 
	{
		super(context, R.layout.spinner_cities, data);
		setDropDownViewResource(R.layout.spinner_cities_dropdown);
	}

	@Override
	public long getItemId(int position)
	{
		return getItem(position).id;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View retVal = super.getView(position, convertView, parent);
		// Both spinner_cities layouts need a TextView root for this cast to succeed.
		TextView vText = (TextView)retVal;
		vText.setText(getItem(position).name);
		return retVal;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		View retVal = super.getDropDownView(position, convertView, parent);
		TextView vText = (TextView)retVal;
		vText.setText(getItem(position).name);
		return retVal;
	}
}
