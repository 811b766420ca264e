/*
 * Declares one back-press callback that returns a boolean result.
 */
package com.telvero.library.utils;

public interface BackPressListener {
	
	boolean onBackPressed ();
}
