/*
 * Shows integer amounts in a spinner as money strings, formatted by UiUtils.formatMoney with the
 * currency fixed at construction. The closed view and the checked drop-down rows are formatted the
 * same way, and FontManager.overrideFonts is applied to each row after its text is set.
 */
package com.telvero.library.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.telvero.library.R;
import com.telvero.library.utils.FontManager;
import com.telvero.library.utils.UiUtils;

import java.util.List;

public class QuantityAdapter extends ArrayAdapter<Integer>
{
	/**
	 * Passed unchanged to formatMoney for every row; it cannot be changed after construction.
	 */
	private String currency;
	
	public QuantityAdapter(Context context, List<Integer> data, String currency) 
	{
		super(context, R.layout.v_spinner, data);
		setDropDownViewResource(R.layout.spinner_checked_dropdown);
		
		this.currency = currency;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		TextView view = (TextView)super.getView(position, convertView, parent);
		int amount = getItem(position).intValue();
		String strAmount = UiUtils.formatMoney(amount, currency);
		view.setText(strAmount);
		FontManager.overrideFonts(view);
		return view;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		// The spinner_checked_dropdown layout must have a CheckedTextView root, or this cast
		// throws ClassCastException.
		CheckedTextView view = (CheckedTextView)super.getDropDownView(position, convertView, parent);
		int amount = getItem(position).intValue();
		String strAmount = UiUtils.formatMoney(amount, currency);
		view.setText(strAmount);
		FontManager.overrideFonts(view);
		return view;

	}

	/**
	 * Item ids are positions, so two equal amounts in the list still get distinct ids.
	 */
	@Override
	public long getItemId(int position)
	{
		return position;
	}
}
