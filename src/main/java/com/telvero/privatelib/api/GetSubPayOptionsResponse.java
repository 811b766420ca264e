/*
 * Models the subscription and payment-option reply, in which each entry's id sits under "@id" and
 * its flag text under "#text". Subscription types each carry an enabled flag. Payment items are
 * grouped per subscription-type id, with the items of a group under "pm". The static helpers walk
 * these trees: one counts enabled subscription types, and the others count or pick enabled payment
 * items, optionally limited to one group id, where -1 means every group. The reply also carries
 * payment gateway settings, legal-terms links and version data, and a minimum charge.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetSubPayOptionsResponse {
	/**
	 * One subscription type: a numeric id plus flag text. Only the exact string "1" counts as
	 * enabled, so "0", "2" or "true" are all off.
	 */
	public static class SubscriptionTypeSt {
		@SerializedName("@id")
		public int id;
		@SerializedName("#text")
		public String enabled;
		
		public boolean isEnabled () {
			return enabled.equals("1");
		}
	}
	
	public static class SubscriptionType {
		@SerializedName("st")
		public List<SubscriptionTypeSt> subscriptionTypeStList;
		
	}
	
	/**
	 * A payment item's flag is read the other way round: any text except "0" counts as enabled.
	 * For example, "2" and "yes" are on here, although for a subscription type only "1" is.
	 */
	public static class PaymentMethodItem {
		@SerializedName("@id")
		public int id;
		
		@SerializedName("#text")
		public String enabled;
		
		public boolean isEnabled () {
			return ! enabled.equals("0");
		}
	}
	
	/**
	 * A group of payment items that belongs to the subscription type whose id it carries.
	 */
	public static class PaymentMethodSt {
		@SerializedName("@id")
		public int id;
		
		@SerializedName("pm")
		public List<PaymentMethodItem> paymentMethodList;

	}
	
	public static class PaymentMethod {
		@SerializedName("st")
		public List<PaymentMethodSt> paymentMethodStList;

	}
	
	@SerializedName("r")
	public int result;
	
	@SerializedName("subscription_type")
	public SubscriptionType subscriptionType;
	
	@SerializedName("payment_method")
	public PaymentMethod paymentMethod;
	
	@SerializedName("merchantcode")
	public String payment_gateway_merchantcode;
	
	@SerializedName("hash_key")
	public String payment_gateway_hash_key;
	
	@SerializedName("merchantname")
	public String payment_gateway_merchantname;
	
	@SerializedName("css_url")
	public String payment_gateway_css_url;
	
	@SerializedName("get_token_url")
	public String payment_gateway_get_token_url;
	
	@SerializedName("ccprovider")
	public String payment_gateway_ccprovider;
	
	@SerializedName("mac_key")
	public String payment_gateway_mac_key;
	
	@SerializedName("stripe_guid")
	public String stripe_guid;
	
	@SerializedName("stripe_token_url")
	public String stripe_token_url;
	
	@SerializedName("stripe_hash_seed_key")
	public String stripe_hash_seed_key;
	
	@SerializedName("iecisa_guid")
	public String iecisa_guid;
	
	@SerializedName("iecisa_token_url")
	public String iecisa_token_url;
	
	@SerializedName("iecisa_hash_seed_key")
	public String iecisa_hash_seed_key;
	
	@SerializedName("bsredsys_guid")
	public String bsredsys_guid;
	
	@SerializedName("bsredsys_token_url")
	public String bsredsys_token_url;
	
	@SerializedName("bsredsys_hash_seed_key")
	public String bsredsys_hash_seed_key;
	
	@SerializedName("url1")
	public String legalTermsUrl;
	
	@SerializedName("url2")
	public String conditionsOfUseUrl;
	
	@SerializedName("legalterms")
	public Integer legalterms;
	
	
	@SerializedName("legaltermsver")
	public String legalTermsServer;
	
	@SerializedName("per_transaction_minimum_charge_currency")
	public String perTransactionMinimumChargeCurrency;
	
	@SerializedName("per_transaction_minimum_charge_amount")
	public int perTransactionMinimumChargeAmount;
	
	/**
	 * Legal terms are on only when the key is present and equals 1. A missing key (null) or any
	 * other number means off.
	 */
	public boolean legaltermsIsEnabled() {
		return legalterms != null && legalterms.intValue() == 1; 
	}
	
	/**
	 * True only when at least two subscription types are enabled, and the loop stops at the second
	 * hit. Example: flags "1","0","1" reach count 2 and give true, while a single enabled type
	 * gives false. A null argument or list gives false.
	 */
	public static boolean isSubscriptionTypeEnabled(SubscriptionType st) {
		int count = 0;
		if (st != null && st.subscriptionTypeStList != null) {
			for (SubscriptionTypeSt s : st.subscriptionTypeStList) {
				count += s.isEnabled() ? 1 : 0;
				if (count > 1) {
					break;
				}
			}
		}
		return count > 1;
	}
	
	/**
	 * Returns the id of the first enabled subscription type in list order, or 0 when st is null or
	 * no type is enabled.
	 */
	public static int getSelectedSubscriptionType (SubscriptionType st) {
		
		if (st != null) {
			for (SubscriptionTypeSt s : st.subscriptionTypeStList) {
				if (s.isEnabled()) {
					return s.id;
				}
			}
		}
		return 0;
	}
	
	/**
	 * True when some single group has at least two enabled items; items are not summed across
	 * groups. Example: groups A {"1","0"} and B {"1","1"}: A reaches 1, the count resets, and B
	 * reaches 2, so the result is true.
	 */
	public static boolean isPaymentMethodEnabled(PaymentMethod paymentMethod, int id) {
		int count = 0;
		if (paymentMethod != null && paymentMethod.paymentMethodStList != null) {
			
			for (PaymentMethodSt paymentMethodSt : paymentMethod.paymentMethodStList) {
				
				// An id of -1 acts as a wildcard; any other id skips the groups that don't match
				// it.
				if (id != -1 && id != paymentMethodSt.id) {
					continue;
				}
				
				// Enabled items are counted per subscription type
				count = 0;
				if (paymentMethodSt.paymentMethodList != null) {
					for (PaymentMethodItem s : paymentMethodSt.paymentMethodList) {
						count += s.isEnabled() ? 1 : 0;
						if (count > 1) {
							break;
						}
					}
				}
				
				// Leaving here keeps the count of 2. If the loop went on, the next group would
				// reset the count and could turn the result false.
				if (count > 1) {
					break;
				}
			}
		}
		return count > 1;
	}
	
	/**
	 * Checks every group, via the -1 wildcard.
	 */
	public static boolean isPaymentMethodEnabled(PaymentMethod paymentMehtod) {
		return isPaymentMethodEnabled(paymentMehtod, -1);
	}
	
	/**
	 * True as soon as one enabled item is found in any matching group (-1 matches all). The count
	 * is not reset between groups, but with a threshold of one the result is the same.
	 */
	public static boolean thereIsAnyPaymentMethodEnabled(PaymentMethod paymentMehtod, int id) {
		int count = 0;
		if (paymentMehtod != null && paymentMehtod.paymentMethodStList != null) {
			
			for (PaymentMethodSt paymentMethodSt : paymentMehtod.paymentMethodStList) {
				
				if (id != -1 && id != paymentMethodSt.id) {
					continue;
				}
				
				if (paymentMethodSt.paymentMethodList != null) {
					for (PaymentMethodItem s : paymentMethodSt.paymentMethodList) {
						count += s.isEnabled() ? 1 : 0;
						if (count > 0) {
							break;
						}
					}
				}
				
				if (count > 0) {
					break;
				}
			}
		}
		return count > 0;
	}
	
	
	/**
	 * Returns the id of the first enabled item in the first group whose id equals the given id. It
	 * returns -1 when no group matches or nothing in it is enabled. Here -1 is not a wildcard:
	 * passing it matches only a group whose id is -1.
	 */
	public static int getPaymentMethodEnabledId (PaymentMethod paymentMethod, int id) {
		int result = -1;
		if (paymentMethod != null) {
			if (paymentMethod.paymentMethodStList != null) {
				for (PaymentMethodSt paymentMehtodSt : paymentMethod.paymentMethodStList) {
					if (paymentMehtodSt.id == id) {
						if (paymentMehtodSt.paymentMethodList != null) {
							for (PaymentMethodItem paymentMethodItem : paymentMehtodSt.paymentMethodList) {
								if (paymentMethodItem.isEnabled()) {
									result = paymentMethodItem.id;
									break;
								}
							}
						}
						
					}
					// Stops at the first group that yields an item, so a later group with the same
					// id cannot override it.
					if (result != -1) {
						break;
					}
				}
			}
		}
		return result;
		
	}
	
}
