package com.norbetra.antiradar.util;

public class Defines$Service {
	// request codes for activities
	public static final int PurchasePremiumRequestCode = 111;

}
