/*
 * Fee layout kinds, each tied to an int code from 0 to 3; getValue(int) turns a code back into a
 * constant.
 */
package com.telvero.privatelib.api;

public enum LayoutType {
	
	NO_FEE(0), DETAIL_FEE(1), SUMMARY_FEE(2), BONUS(3);
	
	private Integer value;
	
	LayoutType (Integer value) {
		this.value = value;
	}
	
	public Integer getValue() {
		return value;
	}
	
	public boolean compare(int value) {
		return this.value.intValue() == value;
	}

	/**
	 * Searches values() in order. Unknown codes such as 7 or -1 fall back to NO_FEE instead of
	 * failing.
	 */
	public static LayoutType getValue(int value) {
		LayoutType[] array = LayoutType.values();
		for (int i = 0; i < array.length; i++) {
			if (array[i].compare(value)) {
				return array[i];
			}
		}
		return LayoutType.NO_FEE;
	}

}
