/*
 * Lists product kinds: OneTime passes the tag "one-time" to the constructor, and each of the ten
 * other constants passes "subscription". The constructor keeps no state, so constants differ only
 * by name and ordinal.
 */
package com.fenlerel.billing;

public enum SkuType {

	//@formatter:off
	OneTime					("one-time"),							
	SubscriptionYearly20	("subscription"),
	SubscriptionYearly20Promo("subscription"),
	SubscriptionYearly10Promo("subscription"),
	SubscriptionMonthPromo	("subscription"),
	SubscriptionMonthIntro	("subscription"),
	SubscriptionMonthChargedYearly("subscription"),
	
	SubscriptionYearly		("subscription"),
	SubscriptionQuarterly	("subscription"),
	SubscriptionMonthly		("subscription"),
	SubscriptionWeekly		("subscription");
	//@formatter:on

	SkuType(String purchaseType) {
	}
}
