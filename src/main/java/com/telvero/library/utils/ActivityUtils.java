/*
 * Builds a view intent for this app's store page, keyed by the running package name, switching to
 * a fixed web-store URL when the os.name property is qnx.
 */
package com.telvero.library.utils;

import android.content.Intent;
import android.net.Uri;

public class ActivityUtils {

	public static Intent getRateIntent() {
		String url = "https://play.google.com/store/apps/details?id=" + com.telvero.utilslib.IntegraApp.getContext().getPackageName();
		
		// fix for blackberry
		if (System.getProperty("os.name").equals("qnx")) {
			//try to hit webstore
	        url = "http://appworld.blackberry.com/webstore/content/56401888/?lang=es&countrycode=ES";
	    }
		
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// NEW_TASK lets the intent be started from a non-Activity context such as the application
		// context.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return i;
	}
}
