package com.telvero.library.view;

/**
 * One entry of the slide menu: its title and the drawable shown beside it (-1 when the icon array
 * has none for it).
 */
public class NavDrawerItem
{
	private String title;
	private int icon;

	public NavDrawerItem(String title, int icon)
	{
		this.title = title;
		this.icon = icon;
	}

	public String getTitle()
	{
		return title;
	}

	public int getIcon()
	{
		return icon;
	}
}
