/*
 * Shows messages in one shared custom toast: a lazily created instance inflates the toast layout
 * once with the application context, sets Roboto on the message view, and places it full width at
 * the bottom with the long duration. Showing by string resource is throttled by a flag cleared
 * 3500 ms later, so repeats inside that window are dropped; showing by plain text is never
 * throttled.
 */
package com.telvero.library.view;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;

import com.androidquery.AQuery;
import com.telvero.library.R;
import com.telvero.library.utils.FontManager;
import com.telvero.utilslib.IntegraApp;

public class Toast 
{
	private static final int TOAST_DELAY_LENGTH_LONG = 3500;
	private static Toast instance;
	/**
	 * Set by show(int) and cleared by the delayed runnable; show(String) neither reads nor sets
	 * it.
	 */
	private boolean showingToast = false;
	
	private final AQuery aq;
	private final android.widget.Toast toast;

	private static Toast getInstance()
	{
		if (instance == null)
			instance = new Toast();
		return instance;
	}
	
	public Toast()
	{
		LayoutInflater inflater = (LayoutInflater) IntegraApp.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.toast, null);
		aq = new AQuery(layout);
		aq.id(R.id.toast_message).typeface(FontManager.ROBOTO);
		
		toast = new android.widget.Toast(IntegraApp.getContext());
		toast.setView(layout);
		toast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM, 0, 0);
		toast.setDuration(android.widget.Toast.LENGTH_LONG);
	}
	
	public static void showToast(int strId)
	{
		getInstance().show(strId);
	}
	
	public static void showToast(String text)
	{
		getInstance().show(text);
	}
	
	public void show(int strId)
	{
		if (!showingToast ) {
			showingToast = true;
			aq.id(R.id.toast_message);
			aq.text(strId);
			toast.show();
			
			// new Handler() binds to the calling thread's Looper, so show(int) must be called on a
			// thread that has one, normally the main thread.
			new Handler().postDelayed(new Runnable() {
	            @Override
	            public void run() {           
		            showingToast = false;
	            }
	        }, TOAST_DELAY_LENGTH_LONG);
		}
	}
	
	public void show(String text)
	{
		aq.id(R.id.toast_message);
		aq.text(text);
		toast.show();
	}
}
