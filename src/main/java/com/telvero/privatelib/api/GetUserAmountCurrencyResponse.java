package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetUserAmountCurrencyResponse {

	public static class Values {
		@SerializedName("value")
		public List<Integer> value;
	}

	@SerializedName("r")
	public int result;

	@SerializedName("quantity")
	public int quantity;

	@SerializedName("RefundMoney")
	public Integer RefundMoney;

	@SerializedName("currency")
	public String currency;

	/**
	 * Default recharge amounts, and at the same index the base amount of each.
	 */
	@SerializedName("rechdefvalues")
	public Values rechdefvalues;

	@SerializedName("rechdefvalues_base")
	public Values rechdefvalues_base;
}
