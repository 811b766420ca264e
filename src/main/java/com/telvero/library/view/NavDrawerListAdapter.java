package com.telvero.library.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvero.library.R;
import com.telvero.library.utils.FontManager;

import java.util.ArrayList;

/**
 * Slide menu list: one row per item with its icon and title, in the order given. Ids are
 * positions, which HomeActivity's item click handling relies on.
 */
public class NavDrawerListAdapter extends BaseAdapter
{
	private Context context;
	private ArrayList<NavDrawerItem> navDrawerItems;

	public NavDrawerListAdapter(Context context, ArrayList<NavDrawerItem> navDrawerItems)
	{
		this.context = context;
		this.navDrawerItems = navDrawerItems;
	}

	@Override
	public int getCount()
	{
		return navDrawerItems.size();
	}

	@Override
	public Object getItem(int position)
	{
		return navDrawerItems.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.drawer_list_item, parent, false);
			FontManager.overrideFonts(convertView);
		}
		NavDrawerItem item = navDrawerItems.get(position);
		ImageView imgIcon = (ImageView) convertView.findViewById(R.id.drawer_item_icon);
		TextView txtTitle = (TextView) convertView.findViewById(R.id.drawer_item_title);
		imgIcon.setImageResource(item.getIcon());
		txtTitle.setText(item.getTitle());
		return convertView;
	}
}
