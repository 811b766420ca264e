/*
 * Binds LangUtils.LanguageCountry entries to a spinner using the spinner_lang layouts, writing
 * each entry's name into the row with the Roboto typeface. Unlike the city adapter it keeps
 * ArrayAdapter's default item ids, which are the positions.
 */
package com.telvero.library.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telvero.library.R;
import com.telvero.library.utils.FontManager;
import com.telvero.utilslib.LangUtils;

import java.util.List;

public class LanguageAdapter extends ArrayAdapter<LangUtils.LanguageCountry>
{
	public LanguageAdapter(Context context, List<LangUtils.LanguageCountry> data) 
	{
		super(context, R.layout.spinner_lang, data);
		setDropDownViewResource(R.layout.spinner_lang_dropdown);
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The inflated row is cast to TextView, so both spinner_lang layouts need a TextView as
		// their root.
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
