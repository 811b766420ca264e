/*
 * Creates two typefaces from assets/fonts when the class is first loaded, then applies them across
 * a view tree. A load failure falls back to Typeface.DEFAULT. overrideFonts recurses through
 * ViewGroups and styles only leaf views, using ROBOTO when a view's tag reads "font: roboto.ttf"
 * and GENEVA otherwise.
 */
package com.telvero.library.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class FontManager {

	public static final Typeface GENEVA = FontManager.getFont("geneva.ttf");
	public static final Typeface ROBOTO = FontManager.getFont("roboto.ttf");

	private static FontManager instance;
	
	private FontManager(Context context) {
		super();
	}

	/**
	 * Lazily created instance that carries no state; the fonts are static.
	 */
	static public FontManager single() {
		if (instance == null) {
			instance = new FontManager(IntegraApp.getContext());
		}
		return instance;
	}

	private static Typeface getFont(final String filename) {
		Typeface font;
		try {
			font = Typeface.createFromAsset(IntegraApp.getContext().getAssets(), "fonts/" + filename);
		} catch (Exception e) {
			font = Typeface.DEFAULT;
		}
		return font;
	}

	public static void overrideFonts(View view) {
		// ViewGroups themselves are never styled; only their leaf descendants are.
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) view;
			for (int i = 0; i < vg.getChildCount(); i++) {
				View child = vg.getChildAt(i);
				FontManager.overrideFonts(child);
			}
		} else {
			// this is where we apply our custom font face
			String tag = (String) view.getTag();
			Typeface font = GENEVA;
			if (!TextUtils.isEmpty(tag) && tag.equals("font: roboto.ttf")) {
				font = ROBOTO;
			}
			if (view instanceof TextView) {
				((TextView) view).setTypeface(font);
			} else if (view instanceof EditText) {
				((EditText) view).setTypeface(font);			
			} else if (view instanceof Button) {
				((Button) view).setTypeface(font);			
			}				
		}
	}

}
