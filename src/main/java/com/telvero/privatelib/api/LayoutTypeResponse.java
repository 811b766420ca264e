/*
 * Reads the "layout" code from a reply and exposes it as a LayoutType.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class LayoutTypeResponse {

	@SerializedName("layout")
	private int layoutType;
	
	/**
	 * Writes out the same mapping as LayoutType.getValue(int): 1→DETAIL_FEE, 2→SUMMARY_FEE,
	 * 3→BONUS. Anything else, including a missing key (which reads as 0), gives NO_FEE.
	 */
	public LayoutType getLayoutType () {
		if (LayoutType.BONUS.getValue().intValue() == layoutType) {
			return LayoutType.BONUS;
		} else if (LayoutType.DETAIL_FEE.getValue().intValue() == layoutType) {
			return LayoutType.DETAIL_FEE;
		} else if (LayoutType.SUMMARY_FEE.getValue().intValue() == layoutType) {
			return LayoutType.SUMMARY_FEE;
		} else {
			return LayoutType.NO_FEE;
		}
	}
	
	
}
