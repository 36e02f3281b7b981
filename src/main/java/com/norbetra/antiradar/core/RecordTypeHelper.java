/*
 * Turns the numeric and enum codes carried by map records into Android string resource ids,
 * comma-joined label lists, short fuel codes, icon specs and yes/no category tests, all through
 * static methods. Most single-code lookups are switch tables that fall back to
 * R.string.global_unknown_object for anything unlisted. The exceptions are the speed camera table,
 * which falls back to a variety camera label, and the two fuel code tables, which return null.
 * Each int[] overload for cuisine and payment runs every code through the matching private table,
 * resolves the label with the caller's Context and joins the results with ", ".
 * getRecordTypeNameResource is the main dispatcher: it forwards to the subtype tables and, where a
 * subtype enum exists, turns the int subtype into a constant by ordinal. The only shared state is
 * the icon map, built on the first getObjectResources call and then kept in a static field.
 */
package com.norbetra.antiradar.core;

import android.content.Context;

import com.norbetra.antiradar.R;
import com.norbetra.antiradar.core.record.subtype.ERecordCrossingType;
import com.norbetra.antiradar.core.record.subtype.ERecordFuelType;
import com.norbetra.antiradar.core.record.subtype.ERecordPOWType;
import com.norbetra.antiradar.core.record.subtype.ERecordPoliceType;
import com.norbetra.antiradar.core.record.subtype.ERecordPrioritySignType;
import com.norbetra.antiradar.core.record.subtype.ERecordSchoolType;
import com.norbetra.antiradar.core.record.subtype.ERecordShopType;
import com.norbetra.antiradar.util.StringHelper;

import java.util.HashMap;

import unnamed.IconResourceSpec;
import unnamed.ThemeAttrResolver;

/**
 * Static lookup tables that tie record codes to resources. Every table is a switch, so a new code
 * needs a new case here; without one the lookup quietly returns its default instead of failing.
 */
public class RecordTypeHelper
{
	/**
	 * Icon specs keyed by category name strings such as "hz_cat_mobile_camera", each pairing a
	 * drawable with a color int. It stays null until getObjectResources first runs initResources,
	 * and after that the same map instance is returned to every caller. The field is
	 * package-private, so code in this package can also read it directly.
	 */
	static HashMap<String, IconResourceSpec> camerasRes;

	/**
	 * Private and empty so the class cannot be constructed; every member is reached statically.
	 */
	private RecordTypeHelper()
	{
	}
	
	/**
	 * Only the controlled and uncontrolled constants have labels; any other ERecordCrossingType
	 * constant gets the generic unknown label. Passing null throws NullPointerException, as any
	 * switch on a null enum does in Java.
	 */
	public static int getCrossingType(ERecordCrossingType t)
	{
		switch (t)
		{
			case kCrossingUncontrolled:	return R.string.hz_uncontrolled_crossing;
			case kCrossingControlled:	return R.string.hz_controlled_crossing;
			
			default:					return R.string.global_unknown_object;
		}
	}	
	
	/**
	 * Diet table for codes 0 through 14. Codes are positions in this switch, not enum ordinals, so
	 * the numbering must match the codes stored in the records. A negative or larger code, such as
	 * 15, returns the unknown label instead of throwing, so a stray code appears as one unknown
	 * item in the joined list.
	 */
	private static int getCuisineDiet(int d)
	{
		switch (d)
		{
			case 0: return R.string.cuisine_diet_vegetarian;
			case 1: return R.string.cuisine_diet_vegan;
			case 2: return R.string.cuisine_diet_halal;
			case 3: return R.string.cuisine_diet_kosher;
			case 4: return R.string.cuisine_diet_glutenfree;
			case 5: return R.string.cuisine_diet_meat;
			case 6: return R.string.cuisine_diet_nonvegetarian;
			case 7: return R.string.cuisine_diet_lactosefree;
			case 8: return R.string.cuisine_diet_pescetarian;
			case 9: return R.string.cuisine_diet_dairyfree;
			case 10: return R.string.cuisine_diet_sugarfree;
			case 11: return R.string.cuisine_diet_lactovegetarian;
			case 12: return R.string.cuisine_diet_ovovegetarian;
			case 13: return R.string.cuisine_diet_fruitarian;
			case 14: return R.string.cuisine_diet_raw;
			default: return R.string.global_unknown_object;
		}
	}
	
	/**
	 * Builds a comma-separated list of diet labels from codes. For {1, 3} it looks up
	 * cuisine_diet_vegan and cuisine_diet_kosher, passes each through StringHelper.formatListItem
	 * and returns "first, second". An empty array returns an empty string, duplicates are kept in
	 * their order, and a null array throws NullPointerException from the for-each loop.
	 */
	public static String getCuisineDietNo(Context context, int[] d)
	{
		StringBuilder text = new StringBuilder();
		
		for (int i : d)
		{
			// The separator is added only when the builder already holds text, so the first item
			// gets no leading comma. The test reads the builder length rather than a loop index,
			// so if the first item formats to an empty string, the next item also gets no comma
			// before it.
			if (text.length() > 0)
				text.append(", ");
			// The id is resolved through the caller's Context, so the labels follow that Context's
			// configuration, such as its locale.
			text.append(StringHelper.formatListItem(context.getResources().getString(getCuisineDiet(i))));
		}
		return text.toString();
	}
	
	/**
	 * Uses the same loop, the same diet table and the same formatting as getCuisineDietNo, so for
	 * the same codes the result is identical; the three diet methods differ only in name.
	 */
	public static String getCuisineDietOnly(Context context, int[] d)
	{
		StringBuilder text = new StringBuilder();
		
		for (int i : d)
		{
			if (text.length() > 0)
				text.append(", ");
			text.append(StringHelper.formatListItem(context.getResources().getString(getCuisineDiet(i))));
		}
		return text.toString();
	}
	
	/**
	 * Also gives the same output as getCuisineDietNo and getCuisineDietOnly for the same codes, so
	 * a change to the diet list format has to be made in all three.
	 */
	public static String getCuisineDietYes(Context context, int[] d)
	{
		StringBuilder text = new StringBuilder();
		
		for (int i : d)
		{
			if (text.length() > 0)
				text.append(", ");
			text.append(StringHelper.formatListItem(context.getResources().getString(getCuisineDiet(i))));
		}
		return text.toString();
	}
	
	/**
	 * Food table for codes 0 through 67. A code is a position in this switch, so inserting an
	 * entry in the middle would shift the meaning of every later stored code. Negative or larger
	 * values map to the unknown label.
	 */
	private static int getCuisineFood(int f)
	{
		switch (f)
		{
			case 0: return R.string.cuisine_food_acai;
			case 1: return R.string.cuisine_food_arepa;
			case 2: return R.string.cuisine_food_bagel;
			case 3: return R.string.cuisine_food_beef;
			case 4: return R.string.cuisine_food_beefbowl;
			case 5: return R.string.cuisine_food_beefnoodle;
			case 6: return R.string.cuisine_food_bubbletea;
			case 7: return R.string.cuisine_food_burger;
			case 8: return R.string.cuisine_food_cachapa;
			case 9: return R.string.cuisine_food_cake;
			case 10: return R.string.cuisine_food_chicken;
			case 11: return R.string.cuisine_food_chili;
			case 12: return R.string.cuisine_food_chocolate;
			case 13: return R.string.cuisine_food_churro;
			case 14: return R.string.cuisine_food_coffeeshop;
			case 15: return R.string.cuisine_food_couscous;
			case 16: return R.string.cuisine_food_crepe;
			case 17: return R.string.cuisine_food_curry;
			case 18: return R.string.cuisine_food_donut;
			case 19: return R.string.cuisine_food_dumpling;
			case 20: return R.string.cuisine_food_empanada;
			case 21: return R.string.cuisine_food_falafel;
			case 22: return R.string.cuisine_food_fish;
			case 23: return R.string.cuisine_food_fishandchips;
			case 24: return R.string.cuisine_food_fondue;
			case 25: return R.string.cuisine_food_friedchicken;
			case 26: return R.string.cuisine_food_fries;
			case 27: return R.string.cuisine_food_frozenyogurt;
			case 28: return R.string.cuisine_food_gyoza;
			case 29: return R.string.cuisine_food_gyros;
			case 30: return R.string.cuisine_food_hotdog;
			case 31: return R.string.cuisine_food_hotpot;
			case 32: return R.string.cuisine_food_icecream;
			case 33: return R.string.cuisine_food_juice;
			case 34: return R.string.cuisine_food_kebab;
			case 35: return R.string.cuisine_food_meat;
			case 36: return R.string.cuisine_food_noodle;
			case 37: return R.string.cuisine_food_pancake;
			case 38: return R.string.cuisine_food_pasta;
			case 39: return R.string.cuisine_food_pastry;
			case 40: return R.string.cuisine_food_piadina;
			case 41: return R.string.cuisine_food_pie;
			case 42: return R.string.cuisine_food_pita;
			case 43: return R.string.cuisine_food_pizza;
			case 44: return R.string.cuisine_food_poke;
			case 45: return R.string.cuisine_food_potato;
			case 46: return R.string.cuisine_food_pretzel;
			case 47: return R.string.cuisine_food_ramen;
			case 48: return R.string.cuisine_food_salad;
			case 49: return R.string.cuisine_food_sandwich;
			case 50: return R.string.cuisine_food_sausage;
			case 51: return R.string.cuisine_food_savorypancakes;
			case 52: return R.string.cuisine_food_seafood;
			case 53: return R.string.cuisine_food_shawarma;
			case 54: return R.string.cuisine_food_smoothie;
			case 55: return R.string.cuisine_food_smorrebrod;
			case 56: return R.string.cuisine_food_soba;
			case 57: return R.string.cuisine_food_soup;
			case 58: return R.string.cuisine_food_souvlaki;
			case 59: return R.string.cuisine_food_steak;
			case 60: return R.string.cuisine_food_sushi;
			case 61: return R.string.cuisine_food_tacos;
			case 62: return R.string.cuisine_food_takoyaki;
			case 63: return R.string.cuisine_food_tea;
			case 64: return R.string.cuisine_food_udon;
			case 65: return R.string.cuisine_food_waffle;
			case 66: return R.string.cuisine_food_wings;
			case 67: return R.string.cuisine_food_yakitori;
			default: return R.string.global_unknown_object;
		}
	}
	
	/**
	 * Joins food labels the same way as the diet lists. {7, 43} yields the formatted
	 * cuisine_food_burger label, ", ", then the formatted cuisine_food_pizza label. Empty input
	 * gives "", and a null array throws.
	 */
	public static String getCuisineFood(Context context, int[] f)
	{
		StringBuilder text = new StringBuilder();
		
		for (int i : f)
		{
			if (text.length() > 0)
				text.append(", ");
			text.append(StringHelper.formatListItem(context.getResources().getString(getCuisineFood(i))));
		}
		return text.toString();
	}

	/**
	 * Table of national and regional cuisines for codes 0 through 87; anything outside that range
	 * maps to the unknown label.
	 */
	private static int getCuisineNationality(int n)
	{
		switch (n)
		{
			case 0: return R.string.cuisine_afghan;
			case 1: return R.string.cuisine_african;
			case 2: return R.string.cuisine_american;
			case 3: return R.string.cuisine_arab;
			case 4: return R.string.cuisine_argentinian;
			case 5: return R.string.cuisine_armenian;
			case 6: return R.string.cuisine_asian;
			case 7: return R.string.cuisine_australian;
			case 8: return R.string.cuisine_austrian;
			case 9: return R.string.cuisine_balkan;
			case 10: return R.string.cuisine_bangladeshi;
			case 11: return R.string.cuisine_basque;
			case 12: return R.string.cuisine_bavarian;
			case 13: return R.string.cuisine_belgian;
			case 14: return R.string.cuisine_bolivian;
			case 15: return R.string.cuisine_brazilian;
			case 16: return R.string.cuisine_british;
			case 17: return R.string.cuisine_bulgarian;
			case 18: return R.string.cuisine_cajun;
			case 19: return R.string.cuisine_cambodian;
			case 20: return R.string.cuisine_cantonese;
			case 21: return R.string.cuisine_caribbean;
			case 22: return R.string.cuisine_chinese;
			case 23: return R.string.cuisine_colombian;
			case 24: return R.string.cuisine_croatian;
			case 25: return R.string.cuisine_cuban;
			case 26: return R.string.cuisine_czech;
			case 27: return R.string.cuisine_danish;
			case 28: return R.string.cuisine_dutch;
			case 29: return R.string.cuisine_egyptian;
			case 30: return R.string.cuisine_ethiopian;
			case 31: return R.string.cuisine_european;
			case 32: return R.string.cuisine_filipino;
			case 33: return R.string.cuisine_french;
			case 34: return R.string.cuisine_georgian;
			case 35: return R.string.cuisine_german;
			case 36: return R.string.cuisine_greek;
			case 37: return R.string.cuisine_hawaiian;
			case 38: return R.string.cuisine_hungarian;
			case 39: return R.string.cuisine_indian;
			case 40: return R.string.cuisine_indonesian;
			case 41: return R.string.cuisine_irish;
			case 42: return R.string.cuisine_italian;
			case 43: return R.string.cuisine_jamaican;
			case 44: return R.string.cuisine_japanese;
			case 45: return R.string.cuisine_jewish;
			case 46: return R.string.cuisine_korean;
			case 47: return R.string.cuisine_lao;
			case 48: return R.string.cuisine_latinamerican;
			case 49: return R.string.cuisine_lebanese;
			case 50: return R.string.cuisine_malagasy;
			case 51: return R.string.cuisine_malaysian;
			case 52: return R.string.cuisine_mediterranean;
			case 53: return R.string.cuisine_mexican;
			case 54: return R.string.cuisine_middleeastern;
			case 55: return R.string.cuisine_mongolian;
			case 56: return R.string.cuisine_moroccan;
			case 57: return R.string.cuisine_nepalese;
			case 58: return R.string.cuisine_oriental;
			case 59: return R.string.cuisine_pakistani;
			case 60: return R.string.cuisine_persian;
			case 61: return R.string.cuisine_peruvian;
			case 62: return R.string.cuisine_polish;
			case 63: return R.string.cuisine_portuguese;
			case 64: return R.string.cuisine_romanian;
			case 65: return R.string.cuisine_russian;
			case 66: return R.string.cuisine_salvadoran;
			case 67: return R.string.cuisine_senegalese;
			case 68: return R.string.cuisine_serbian;
			case 69: return R.string.cuisine_singaporean;
			case 70: return R.string.cuisine_southindian;
			case 71: return R.string.cuisine_southern;
			case 72: return R.string.cuisine_spanish;
			case 73: return R.string.cuisine_srilankan;
			case 74: return R.string.cuisine_swedish;
			case 75: return R.string.cuisine_swiss;
			case 76: return R.string.cuisine_syrian;
			case 77: return R.string.cuisine_taiwanese;
			case 78: return R.string.cuisine_texmex;
			case 79: return R.string.cuisine_thai;
			case 80: return R.string.cuisine_tibetan;
			case 81: return R.string.cuisine_tunisian;
			case 82: return R.string.cuisine_turkish;
			case 83: return R.string.cuisine_ukrainian;
			case 84: return R.string.cuisine_uzbek;
			case 85: return R.string.cuisine_venezuelan;
			case 86: return R.string.cuisine_vietnamese;
			case 87: return R.string.cuisine_western;
			default: return R.string.global_unknown_object;
		}
	}
	
	/**
	 * Joins nationality labels like the other list builders. For {42, 44} the result is the
	 * formatted cuisine_italian label, ", ", and the formatted cuisine_japanese label.
	 */
	public static String getCuisineNationality(Context context, int[] n)
	{
		StringBuilder text = new StringBuilder();
		
		for (int i : n)
		{
			if (text.length() > 0)
				text.append(", ");
			text.append(StringHelper.formatListItem(context.getResources().getString(getCuisineNationality(i))));
		}
		return text.toString();
	}
	
	/**
	 * Style-of-place table for codes 0 through 30; values outside that range map to the unknown
	 * label.
	 */
	private static int getCuisineStyleOfPlace(int s)
	{
		switch (s)
		{
			case 0: return R.string.cuisine_style_of_place_bakery;
			case 1: return R.string.cuisine_style_of_place_barandgrill;
			case 2: return R.string.cuisine_style_of_place_barbecue;
			case 3: return R.string.cuisine_style_of_place_basqueciderhouse;
			case 4: return R.string.cuisine_style_of_place_bistro;
			case 5: return R.string.cuisine_style_of_place_brasserie;
			case 6: return R.string.cuisine_style_of_place_breakfast;
			case 7: return R.string.cuisine_style_of_place_brunch;
			case 8: return R.string.cuisine_style_of_place_buffet;
			case 9: return R.string.cuisine_style_of_place_buschenschank;
			case 10: return R.string.cuisine_style_of_place_cafe;
			case 11: return R.string.cuisine_style_of_place_deli;
			case 12: return R.string.cuisine_style_of_place_dessert;
			case 13: return R.string.cuisine_style_of_place_diner;
			case 14: return R.string.cuisine_style_of_place_fastfood;
			case 15: return R.string.cuisine_style_of_place_finedining;
			case 16: return R.string.cuisine_style_of_place_friedfood;
			case 17: return R.string.cuisine_style_of_place_friture;
			case 18: return R.string.cuisine_style_of_place_fusion;
			case 19: return R.string.cuisine_style_of_place_grill;
			case 20: return R.string.cuisine_style_of_place_heuriger;
			case 21: return R.string.cuisine_style_of_place_international;
			case 22: return R.string.cuisine_style_of_place_local;
			case 23: return R.string.cuisine_style_of_place_lunch;
			case 24: return R.string.cuisine_style_of_place_mongoliangrill;
			case 25: return R.string.cuisine_style_of_place_pub;
			case 26: return R.string.cuisine_style_of_place_regional;
			case 27: return R.string.cuisine_style_of_place_snack;
			case 28: return R.string.cuisine_style_of_place_steakhouse;
			case 29: return R.string.cuisine_style_of_place_tapas;
			case 30: return R.string.cuisine_style_of_place_yakiniku;
			default: return R.string.global_unknown_object;
		}
	}
	
	/**
	 * Comma-joined style-of-place labels, built with the same loop and the same empty, duplicate
	 * and null behavior as the other int[] overloads.
	 */
	public static String getCuisineStyleOfPlace(Context context, int[] s)
	{
		StringBuilder text = new StringBuilder();
		
		for (int i : s)
		{
			if (text.length() > 0)
				text.append(", ");
			text.append(StringHelper.formatListItem(context.getResources().getString(getCuisineStyleOfPlace(i))));
		}
		return text.toString();
	}
	
	/**
	 * Three constants have labels, and any other ERecordFuelType constant gets the unknown label.
	 * getRecordTypeNameResource reaches this method through ERecordFuelType.values()[subtype], so
	 * on that path the stored subtype is an ordinal.
	 */
	public static int getFuelType(ERecordFuelType t)
	{
		switch (t)
		{
			case kFuelTypePetrol: return R.string.hz_fuel_petrol;
			case kFuelTypeGas: return R.string.hz_fuel_gas;
			case kFuelTypePetrolGas: return R.string.hz_fuel_petrol_gas;
			
			default: return R.string.global_unknown_object;
		}
	}
	
	/**
	 * Short fuel code for codes 15 through 26. getPetrolString covers 0 through 14, so the two
	 * tables split 0..26 without overlap, and any single code gets a non-null answer from at most
	 * one of them. Every other value, petrol codes included, returns null, which has to be checked
	 * before the result is shown or concatenated.
	 */
	public static String getGasString(int type)
	{
		// The cases are not in numeric order (23 to 25 come before 18); a switch matches by value,
		// so the order has no effect on the result.
		switch (type)
		{   
			case 15: return "ET";
			case 16: return "ETF";
			case 17: return "MET";
			case 23: return "LPG";
			case 24: return "CNG";
			case 25: return "LNG";
			case 18: return "E5";
			case 19: return "E10";
			case 20: return "E20";
			case 21: return "E85";
			case 22: return "BIO";
			case 26: return "PRO";
			default: return null;
		}
	}

	/**
	 * Builds the icon map on the first call and returns that same map, not a copy, on every later
	 * call. Colors are taken from the Context passed the first time. A later call with another
	 * Context or theme still gets those first colors, because initResources does not run again
	 * once camerasRes is non-null.
	 */
	public static HashMap<String, IconResourceSpec> getObjectResources(Context context)
	{
		if (camerasRes == null)
			initResources(context);
		return camerasRes;
	}

	/**
	 * Only the Christian, Jewish and Muslim constants get their own labels. The Default constant
	 * and every other listed faith share the temple label, and only a constant with no case at all
	 * falls to the unknown label.
	 */
	public static int getPOWType(ERecordPOWType t)
	{
		switch (t)
		{
			case kPlaceOfWorshipTypeDefault: return R.string.hz_place_of_worship_temple;
			case kPlaceOfWorshipTypeAnimist: return R.string.hz_place_of_worship_temple;
			case kPlaceOfWorshipTypeBahai: return R.string.hz_place_of_worship_temple;
			case kPlaceOfWorshipTypeBuddhist: return R.string.hz_place_of_worship_temple;
			case kPlaceOfWorshipTypeChristian: return R.string.hz_place_of_worship_church;
			case kPlaceOfWorshipTypeHindu: return R.string.hz_place_of_worship_temple;
			case kPlaceOfWorshipTypeJain: return R.string.hz_place_of_worship_temple;
			case kPlaceOfWorshipTypeJewish: return R.string.hz_place_of_worship_synagogue;
			case kPlaceOfWorshipTypeMuslim: return R.string.hz_place_of_worship_muslim;
			case kPlaceOfWorshipTypePagan: return R.string.hz_place_of_worship_temple;
			case kPlaceOfWorshipTypePastafarian: return R.string.hz_place_of_worship_temple;
			case kPlaceOfWorshipTypeScientologist: return R.string.hz_place_of_worship_temple;
			case kPlaceOfWorshipTypeShinto: return R.string.hz_place_of_worship_temple;
			case kPlaceOfWorshipTypeSikh: return R.string.hz_place_of_worship_temple;
			case kPlaceOfWorshipTypeSpiritualist: return R.string.hz_place_of_worship_temple;
			case kPlaceOfWorshipTypeTaoist: return R.string.hz_place_of_worship_temple;
			case kPlaceOfWorshipTypeUnitarian: return R.string.hz_place_of_worship_temple;
			case kPlaceOfWorshipTypeYazidi: return R.string.hz_place_of_worship_temple;
			case kPlaceOfWorshipTypeZoroastrian: return R.string.hz_place_of_worship_temple;
			case kPlaceOfWorshipTypeMultifaith: return R.string.hz_place_of_worship_temple;
			
			default: return R.string.global_unknown_object;
		}
	}
	
	/**
	 * Credit card brand table for codes 0 through 8; anything else gives the unknown label.
	 */
	private static int getPaymentCreditCards(int c)
	{
		switch (c)
		{
			case 0: return R.string.payment_credit_americanexpress;
			case 1: return R.string.payment_credit_bcacard;
			case 2: return R.string.payment_credit_dinacard;
			case 3: return R.string.payment_credit_dinersclub;
			case 4: return R.string.payment_credit_discoverclub;
			case 5: return R.string.payment_credit_jcb;
			case 6: return R.string.payment_credit_mastercard;
			case 7: return R.string.payment_credit_unionpay;
			case 8: return R.string.payment_credit_visa;
			default: return R.string.global_unknown_object;
		}
	}

	/**
	 * Comma-joined credit card labels, with the same loop and the same edge cases as the cuisine
	 * lists.
	 */
	public static String getPaymentCreditCards(Context context, int[] c)
	{
		StringBuilder text = new StringBuilder();
		
		for (int i : c)
		{
			if (text.length() > 0)
				text.append(", ");
			text.append(StringHelper.formatListItem(context.getResources().getString(getPaymentCreditCards(i))));
		}
		return text.toString();
	}
	
	/**
	 * Debit card table for codes 0 through 23. Its codes are independent of the credit table: 6
	 * here is payment_debit_cuentarut, while 6 in getPaymentCreditCards is
	 * payment_credit_mastercard. A code therefore has to be read with the table it was stored for.
	 */
	private static int getPaymentDebitCards(int c)
	{
		switch (c)
		{
			case 0: return R.string.payment_debit_bancomat;
			case 1: return R.string.payment_debit_bancontact;
			case 2: return R.string.payment_debit_bankaxexp;
			case 3: return R.string.payment_debit_bankaxess;
			case 4: return R.string.payment_debit_cb;
			case 5: return R.string.payment_debit_coinkite;
			case 6: return R.string.payment_debit_cuentarut;
			case 7: return R.string.payment_debit_esp;
			case 8: return R.string.payment_debit_girocard;
			case 9: return R.string.payment_debit_girocardcontactless;
			case 10: return R.string.payment_debit_gpndebit;
			case 11: return R.string.payment_debit_interac;
			case 12: return R.string.payment_debit_laser;
			case 13: return R.string.payment_debit_maestro;
			case 14: return R.string.payment_debit_mastercarddebit;
			case 15: return R.string.payment_debit_mir;
			case 16: return R.string.payment_debit_multibanco;
			case 17: return R.string.payment_debit_nets;
			case 18: return R.string.payment_debit_netsdebit;
			case 19: return R.string.payment_debit_postfinancecard;
			case 20: return R.string.payment_debit_unionpaydebit;
			case 21: return R.string.payment_debit_vpay;
			case 22: return R.string.payment_debit_visadebit;
			case 23: return R.string.payment_debit_visaelectron;
			default: return R.string.global_unknown_object;
		}
	}
	
	/**
	 * Comma-joined debit card labels, built like the other lists.
	 */
	public static String getPaymentDebitCards(Context context, int[] c)
	{
		StringBuilder text = new StringBuilder();
		
		for (int i : c)
		{
			if (text.length() > 0)
				text.append(", ");
			text.append(StringHelper.formatListItem(context.getResources().getString(getPaymentDebitCards(i))));
		}
		return text.toString();
	}
	
	/**
	 * Payment kind table for codes 0 through 8. These are kinds of payment; card brands come from
	 * the credit and debit tables.
	 */
	private static int getPaymentTypes(int t)
	{
		switch (t)
		{
			case 0: return R.string.payment_type_cash;
			case 1: return R.string.payment_type_coins;
			case 2: return R.string.payment_type_notes;
			case 3: return R.string.payment_type_cheque;
			case 4: return R.string.payment_type_electronicpurses;
			case 5: return R.string.payment_type_cards;
			case 6: return R.string.payment_type_debitcards;
			case 7: return R.string.payment_type_creditcards;
			case 8: return R.string.payment_type_contactless;
			default: return R.string.global_unknown_object;
		}
	}
	
	/**
	 * Comma-joined payment kinds: {0, 7} gives the formatted payment_type_cash label, ", ", then
	 * the formatted payment_type_creditcards label.
	 */
	public static String getPaymentTypes(Context context, int[] t)
	{
		StringBuilder text = new StringBuilder();
		
		for (int i : t)
		{
			if (text.length() > 0)
				text.append(", ");
			text.append(StringHelper.formatListItem(context.getResources().getString(getPaymentTypes(i))));
		}
		return text.toString();
	}
	
	/**
	 * Petrol code to short label for codes 0 through 14. Codes 15 and above belong to
	 * getGasString, and any unlisted value, negatives included, returns null. Code 11 gives "95"
	 * while code 10 gives "93", so the code is a position in this table, not the printed number.
	 */
	public static String getPetrolString(int type)
	{
		switch (type)
		{
			case 0: return "DSL";	//Diesel
			case 1: return "80";	//Petrol 80
			case 2: return "85";	//Petrol 85
			case 3: return "86";	//Petrol 86
			case 4: return "87";	//Petrol 87
			case 5: return "88";	//Petrol 88
			case 6: return "89";	//Petrol 89
			case 7: return "90";	//Petrol 90
			case 8: return "91";	//Petrol 91
			case 9: return "92";	//Petrol 92
			case 10: return "93";	//Petrol 93
			case 11: return "95";	//Petrol 95
			case 12: return "97";	//Petrol 97
			case 13: return "98";	//Petrol 98
			case 14: return "100";	//Petrol 100
			default: return null;
		}
	}

	/**
	 * The default constant gives hz_police and the traffic post constant gives hz_traffic_post.
	 * Any other constant gets the unknown label, and null throws NullPointerException.
	 */
	public static int getPoliceType(ERecordPoliceType t)
	{
		switch (t)
		{
			case kPoliceTypeDefault : return R.string.hz_police;
			case kPoliceTypeTrafficPost: return R.string.hz_traffic_post;
			
			default: return R.string.global_unknown_object;
		}
	}

	/**
	 * Only the stop and give-way constants have labels; every other ERecordPrioritySignType
	 * constant gets the unknown label.
	 */
	public static int getPrioritySignType(ERecordPrioritySignType t)
	{
		switch (t)
		{
			case kRoadSignPriorityStop: return R.string.hz_stop_sign;
			case kRoadSignPriorityGiveWay: return R.string.hz_give_way_sign;
			
			default: return R.string.global_unknown_object;
		}
	}
	
	/**
	 * Main name lookup for a record. The speed camera branch passes the raw int subtype to
	 * getSpeedCameraStringByType. The fuel, priority sign, crossing, police, place of worship,
	 * school and shop branches index their enum's values() array, so for them subtype must be a
	 * valid ordinal; a negative or too-large value throws ArrayIndexOutOfBoundsException instead
	 * of giving the unknown label. Every other branch ignores subtype, and a null type throws
	 * NullPointerException.
	 */
	public static int getRecordTypeNameResource(ERecordType type, int subtype)
	{
		switch (type)
		{
			case RTSpeedCamera:
			{
				// Camera subtypes stay raw ints here because the camera table uses sparse codes
				// (1..22 and 42..63) rather than ordinals.
				return getSpeedCameraStringByType(subtype);
			}
			
			case RTParking : return R.string.hz_parking;
			case RTParkingEntrance: return R.string.hz_parking_entrance;
			case RTParkingSpace : return R.string.hz_parking_space;
			case RTRestArea : return R.string.hz_rest_area;
			// values() returns a new array on each call, so every such lookup allocates. With
			// subtype 0 this picks the first declared ERecordFuelType constant.
			case RTFuel : return getFuelType(ERecordFuelType.values()[subtype]);
			case RTRoadPrioritySign : return getPrioritySignType(ERecordPrioritySignType.values()[subtype]);
			case RTLiveRoadWorks : return R.string.hz_live_road_works;
			case RTLiveRoadAccident : return R.string.hz_live_road_accident;
			case RTLiveTrafficPost : return R.string.hz_live_traffic_post;
			case RTLiveSpeedCamera : return R.string.hz_live_speed_camera;
			case RTLiveRoadObject : return R.string.hz_live_road_information;
			case RTTrafficSignals : return R.string.hz_traffic_signals;
			case RTLevelCrossing : return R.string.hz_level_crossing;
			case RTCrossing : return getCrossingType(ERecordCrossingType.values()[subtype]);
			case RTRestaurant : return R.string.hz_restaurant;
			case RTFastfood : return R.string.hz_fastfood;
			case RTCafe : return R.string.hz_cafe;
			case RTTrafficCalming : return R.string.hz_traffic_calming;
			case RTChargingStation : return R.string.hz_charging_station;
			case RTCarParts : return R.string.hz_car_parts;
			case RTCarShop : return R.string.hz_car_shop;
			case RTConvenience : return R.string.hz_convenience;
			case RTMall : return R.string.hz_mall;
			case RTSupermarket : return R.string.hz_supermarket;
			case RTClinic : return R.string.hz_clinic;
			case RTDentist : return R.string.hz_dentist;
			case RTDoctors : return R.string.hz_doctors;
			case RTHospital : return R.string.hz_hospital;
			case RTPharmacy : return R.string.hz_pharmacy;
			case RTCarRental : return R.string.hz_car_rental;
			case RTCarRepair : return R.string.hz_car_repair;
			case RTCarSharing : return R.string.hz_car_sharing;
			case RTCarWash : return R.string.hz_car_wash;
			case RTFerry : return R.string.hz_ferry;
			case RTAerodrome : return R.string.hz_aerodrome;
			case RTBusStation : return R.string.hz_bus_station;
			case RTFireStation : return R.string.hz_fire_station;
			case RTPolice : return getPoliceType(ERecordPoliceType.values()[subtype]);
			case RTBarrier : return R.string.hz_barrier_lift_gage;
			case RTInformation : return R.string.hz_information;
			case RTViewPoint : return R.string.hz_view_point;
			case RTMuseum : return R.string.hz_museum;
			case RTPostOffice : return R.string.hz_post_office;
			case RTRailwayStation : return R.string.hz_railway_station;
			case RTSubwayStation : return R.string.hz_subway_station;
			case RTToilet : return R.string.hz_toilet;
			case RTBar : return R.string.hz_bar;
			case RTBierBar : return R.string.hz_bier_bar;
			case RTPub : return R.string.hz_pub;
			case RTAtm : return R.string.hz_atm;
			case RTBank : return R.string.hz_bank;
			case RTHostel : return R.string.hz_hostel;
			case RTHotel : return R.string.hz_hotel;
			case RTMotel : return R.string.hz_motel;
			case RTZoo : return R.string.hz_zoo;
			case RTTheatre : return R.string.hz_theatre;
			case RTCinema : return R.string.hz_cinema;
			case RTHairDresser : return R.string.hz_hair_dresser;
			case RTMassage : return R.string.hz_massage;
			case RTMemorial : return R.string.hz_memorial;
			case RTMonument : return R.string.hz_monument;
			case RTBicycleRental : return R.string.hz_bicycle_rental;
			case RTCemetery : return R.string.hz_cemetery;
			case RTClub : return R.string.hz_club;
			case RTLibrary : return R.string.hz_library;
			case RTPlaceOfWorship : return getPOWType(ERecordPOWType.values()[subtype]);
			case RTPrison : return R.string.hz_prison;
			case RTSchool : return getSchoolType(ERecordSchoolType.values()[subtype]);
			case RTSportCenter : return R.string.hz_sport_center;
			case RTStadium : return R.string.hz_stadium;
			case RTSwimmingPool : return R.string.hz_swimming_pool;
			case RTTaxi : return R.string.hz_taxi;
			case RTShop : return getShopType(ERecordShopType.values()[subtype]);
			case RTIceCream : return R.string.hz_ice_cream;
			case RTBbq : return R.string.hz_bbq;
			case RTGolf : return R.string.hz_golf;
			case RTFountain : return R.string.hz_fountain;
			case RTLightHouse : return R.string.hz_light_house;
			case RTBureauDeChange : return R.string.hz_bureau_de_change;
			case RTVeterinary : return R.string.hz_veterinary;
			case RTRoadWarningSign : return R.string.hz_rough_road;
			case RTAddressPoint : return R.string.hz_address_point;
			case RTBusStop: return R.string.hz_bus_stop;
			case RTTramStop: return R.string.hz_tram_stop;
			
			// Reached for every ERecordType constant without a case above; the subtype is not
			// examined on this path.
			default: return R.string.global_unknown_object;
		}
	}
	
	/**
	 * The Default and School constants both map to hz_school. The other listed constants get their
	 * own labels, and unlisted constants get the unknown label.
	 */
	public static int getSchoolType(ERecordSchoolType t)
	{
		switch (t)
		{
			case kSchoolTypeDefault: return R.string.hz_school;
			case kSchoolTypeUniversity: return R.string.hz_university;
			case kSchoolTypeSchool: return R.string.hz_school;
			case kSchoolTypeCollege: return R.string.hz_college;
			case kSchoolTypeMusicSchool: return R.string.hz_music_school;
			case kSchoolTypeKindergarten: return R.string.hz_kindergarden;
			case kSchoolTypeDrivingSchool: return R.string.hz_driving_school;
			
			default: return R.string.global_unknown_object;
		}
	}

    /**
     * Every listed shop constant returns the same generic hz_shop label, so this label does not
     * show the kind of shop. Only a constant added to ERecordShopType without a case here returns
     * the unknown label.
     */
    public static int getShopType(ERecordShopType t)
    {
    	switch (t)
    	{
    		case RSTDefault : return R.string.hz_shop;
    		case RSTGeneral : return R.string.hz_shop;
    		case RSTAlcohol : return R.string.hz_shop;
    		case RSTFarm : return R.string.hz_shop;
    		case RSTComputer : return R.string.hz_shop;
    		case RSTMobilePhone : return R.string.hz_shop;
    		case RSTElectronics : return R.string.hz_shop;
    		case RSTHifi : return R.string.hz_shop;
    		case RSTHardware : return R.string.hz_shop;
    		case RSTWindowBlind : return R.string.hz_shop;
    		case RSTCosmetics : return R.string.hz_shop;
    		case RSTPerfumery : return R.string.hz_shop;
    		case RSTBeauty : return R.string.hz_shop;
    		case RSTMoneyLender : return R.string.hz_shop;
    		case RSTWatches : return R.string.hz_shop;
    		case RSTOptician : return R.string.hz_shop;
    		case RSTBed : return R.string.hz_shop;
    		case RSTCopyshop : return R.string.hz_shop;
    		case RSTBicycle : return R.string.hz_shop;
    		case RSTBathroomFurnishing : return R.string.hz_shop;
    		case RSTFlorist : return R.string.hz_shop;
    		case RSTPet : return R.string.hz_shop;
    		case RSTDoityourself : return R.string.hz_shop;
    		case RSTBooks : return R.string.hz_shop;
    		case RSTTea : return R.string.hz_shop;
    		case RSTSeafood : return R.string.hz_shop;
    		case RSTShoes : return R.string.hz_shop;
    		case RSTErotic : return R.string.hz_shop;
    		case RSTChocolate : return R.string.hz_shop;
    		case RSTBoutique : return R.string.hz_shop;
    		case RSTKitchen : return R.string.hz_shop;
    		case RSTElectrical : return R.string.hz_shop;
    		case RSTSports : return R.string.hz_shop;
    		case RSTBabyGoods : return R.string.hz_shop;
    		case RSTPhoto : return R.string.hz_shop;
    		case RSTECigarette : return R.string.hz_shop;
    		case RSTBakery : return R.string.hz_shop;
    		case RSTGreengrocer : return R.string.hz_shop;
    		case RSTDairy : return R.string.hz_shop;
    		case RSTDeli : return R.string.hz_shop;
    		case RSTConfectionery : return R.string.hz_shop;
    		case RSTCoffee : return R.string.hz_shop;
    		case RSTCheese : return R.string.hz_shop;
    		case RSTButcher : return R.string.hz_shop;
    		case RSTBeverages : return R.string.hz_shop;
    		case RSTWine : return R.string.hz_shop;
    		case RSTKiosk : return R.string.hz_shop;
    		case RSTMotorcycle : return R.string.hz_shop;
    		case RSTBag : return R.string.hz_shop;
    		case RSTClothes : return R.string.hz_shop;
    		case RSTFabric : return R.string.hz_shop;
    		case RSTFashion : return R.string.hz_shop;
    		case RSTJewelry : return R.string.hz_shop;
    		case RSTLeather : return R.string.hz_shop;
    		case RSTTailor : return R.string.hz_shop;
    		case RSTCharity : return R.string.hz_shop;
    		case RSTSecondHand : return R.string.hz_shop;
    		case RSTVarietyStore : return R.string.hz_shop;
    		case RSTChemist : return R.string.hz_shop;
    		case RSTPastry : return R.string.hz_shop;
    		case RSTHearingAids : return R.string.hz_shop;
    		case RSTHerbalist : return R.string.hz_shop;
    		case RSTMedicalSupply : return R.string.hz_shop;
    		case RSTNutritionSupplements : return R.string.hz_shop;
    		case RSTTattoo : return R.string.hz_shop;
    		case RSTEnergy : return R.string.hz_shop;
    		case RSTGardenCentre : return R.string.hz_shop;
    		case RSTGardenFurniture : return R.string.hz_shop;
    		case RSTGlaziery : return R.string.hz_shop;
    		case RSTHouseware : return R.string.hz_shop;
    		case RSTLocksmith : return R.string.hz_shop;
    		case RSTPaint : return R.string.hz_shop;
    		case RSTTrade : return R.string.hz_shop;
    		case RSTAntiques : return R.string.hz_shop;
    		case RSTCandles : return R.string.hz_shop;
    		case RSTCarpet : return R.string.hz_shop;
    		case RSTCurtain : return R.string.hz_shop;
    		case RSTFurniture : return R.string.hz_shop;
    		case RSTInteriorDecoration : return R.string.hz_shop;
    		case RSTLamps : return R.string.hz_shop;
    		case RSTRadiotechnics : return R.string.hz_shop;
    		case RSTVacuumCleaner : return R.string.hz_shop;
    		case RSTFishing : return R.string.hz_shop;
    		case RSTFreeFlying : return R.string.hz_shop;
    		case RSTHunting : return R.string.hz_shop;
    		case RSTOutdoor : return R.string.hz_shop;
    		case RSTScubaDiving : return R.string.hz_shop;
    		case RSTTyres : return R.string.hz_shop;
    		case RSTSwimmingPool : return R.string.hz_shop;
    		case RSTArt : return R.string.hz_shop;
    		case RSTCraft : return R.string.hz_shop;
    		case RSTFrame : return R.string.hz_shop;
    		case RSTGames : return R.string.hz_shop;
    		case RSTModel : return R.string.hz_shop;
    		case RSTMusic : return R.string.hz_shop;
    		case RSTMusicalInstrument : return R.string.hz_shop;
    		case RSTTrophy : return R.string.hz_shop;
    		case RSTGift : return R.string.hz_shop;
    		case RSTLottery : return R.string.hz_shop;
    		case RSTNewsagent : return R.string.hz_shop;
    		case RSTStationery : return R.string.hz_shop;
    		case RSTTicket : return R.string.hz_shop;
    		case RSTDryCleaning : return R.string.hz_shop;
    		case RSTFuneralDirectors : return R.string.hz_shop;
    		case RSTLaundry : return R.string.hz_shop;
    		case RSTPawnbroker : return R.string.hz_shop;
    		case RSTPyrotechnics : return R.string.hz_shop;
    		case RSTReligion : return R.string.hz_shop;
    		case RSTStorage_rental : return R.string.hz_shop;
    		case RSTTobacco : return R.string.hz_shop;
    		case RSTToys : return R.string.hz_shop;
    		case RSTTravelAgency : return R.string.hz_shop;
    		case RSTWeapons : return R.string.hz_shop;
    		case RSTBrewingSupplies : return R.string.hz_shop;
    		case RSTVideo : return R.string.hz_shop;
    		case RSTVideoGames : return R.string.hz_shop;
    		case RSTAnime : return R.string.hz_shop;
    		case RSTPasta : return R.string.hz_shop;
    		case RSTGas : return R.string.hz_shop;
    		
    		// Reached only by ERecordShopType constants with no case above.
    		default	: return R.string.global_unknown_object;
    	}
    }

	/**
	 * Subtypes 42 through 63 mirror 1 through 22 at an offset of 41. For example, 47 = 6 + 41, and
	 * both give hz_speed_camera_fake. Subtype 10 and its mirror 51 have no case, while 11 and 52
	 * map to hz_variety_speed_camera explicitly. Unlike the other tables, an unlisted subtype
	 * never yields the unknown label.
	 */
	public static int getSpeedCameraStringByType(int type)
	{
		switch (type)
		{
			case 1: return R.string.hz_cat_stationary_camera;
			case 2: return R.string.hz_speed_camera_builtin;
			case 3: return R.string.hz_speed_camera_pair_begin;
			case 4: return R.string.hz_speed_camera_pair_end;
			case 5: return R.string.hz_speed_camera_mobile;
			case 6: return R.string.hz_speed_camera_fake;
			case 7: return R.string.hz_red_light_camera_control;
			case 8: return R.string.hz_speed_camera_control;
			case 9: return R.string.hz_video_control_camera;
			case 11: return R.string.hz_variety_speed_camera;
			case 12: return R.string.hz_truck_control_camera;
			case 13: return R.string.hz_mobile_post;
			case 14: return R.string.hz_parking_control;
			case 15: return R.string.hz_antivandal_box;
			case 16: return R.string.hz_cruising_control;
			case 17: return R.string.hz_quadrocopter;
			case 18: return R.string.hz_truck_mobile_camera;
			case 19: return R.string.hz_truck_inspection;
			case 20: return R.string.hz_truck_weight;
			case 21: return R.string.hz_truck_weight_mobile;
			case 22: return R.string.hz_truck_weight_size;

			// Subtypes 42..63 repeat 1..22 for secondary cameras
			case 42: return R.string.hz_cat_stationary_camera;
			case 43: return R.string.hz_speed_camera_builtin;
			case 44: return R.string.hz_speed_camera_pair_begin;
			case 45: return R.string.hz_speed_camera_pair_end;
			case 46: return R.string.hz_speed_camera_mobile;
			case 47: return R.string.hz_speed_camera_fake;
			case 48: return R.string.hz_red_light_camera_control;
			case 49: return R.string.hz_speed_camera_control;
			case 50: return R.string.hz_video_control_camera;
			case 52: return R.string.hz_variety_speed_camera;
			case 53: return R.string.hz_truck_control_camera;
			case 54: return R.string.hz_mobile_post;
			case 55: return R.string.hz_parking_control;
			case 56: return R.string.hz_antivandal_box;
			case 57: return R.string.hz_cruising_control;
			case 58: return R.string.hz_quadrocopter;
			case 59: return R.string.hz_truck_mobile_camera;
			case 60: return R.string.hz_truck_inspection;
			case 61: return R.string.hz_truck_weight;
			case 62: return R.string.hz_truck_weight_mobile;
			case 63: return R.string.hz_truck_weight_size;
			
			// Catches 0, 10, 51, 23 through 41, anything above 63 and negatives. All of these are
			// shown as a variety camera rather than as unknown.
			default: return R.string.hz_variety_speed_camera;
		}
	}

	/**
	 * Fills camerasRes with icon specs. Camera keys come in pairs, a base name and the same name
	 * plus "_backshot", and each pair shares a color. Lookups go by exact string through
	 * HashMap.get, so a key that is not present gives null rather than an exception. Camera
	 * entries use fixed color resources, the live entries use R.color.red, and the category
	 * entries at the end share one theme-derived color.
	 */
	private static void initResources(Context context)
	{
		// A new map replaces any earlier one. This private method is called only from
		// getObjectResources, and only while the field is null.
		camerasRes = new HashMap<>();
		
		// Context.getColor resolves a color resource against the Context's theme into a packed
		// ARGB int, and it is available from Android API level 23.
		camerasRes.put("hz_cat_stationary_camera", 				    new IconResourceSpec(R.drawable.ivc_stationary_camera,
                                                                            context.getColor(R.color.dark_dark_red), 0));
		// The only backshot entry with a drawable of its own; every other backshot key reuses the
		// drawable of its base key.
		camerasRes.put("hz_cat_stationary_camera_backshot", 		new IconResourceSpec(R.drawable.ivc_stationary_camera_backshot,
                                                                            context.getColor(R.color.dark_dark_red), 0));
		
		camerasRes.put("hz_cat_control_camera",						new IconResourceSpec(R.drawable.ivc_stationary_camera,
                                                                            context.getColor(R.color.hazardControl), 0));

		camerasRes.put("hz_cat_control_camera_backshot",		    new IconResourceSpec(R.drawable.ivc_stationary_camera,
                                                                            context.getColor(R.color.hazardControl), 0));

		camerasRes.put("hz_cat_builtin_camera", 					new IconResourceSpec(R.drawable.ivc_stationary_camera,
                                                                            context.getColor(R.color.hazardBuiltIn), 0));
		camerasRes.put("hz_cat_builtin_camera_backshot", 			new IconResourceSpec(R.drawable.ivc_stationary_camera,
                                                                            context.getColor(R.color.hazardBuiltIn), 0));
		
		// Pair entries use three drawables (combined pair, start and end), all in the hazardPair
		// color.
		camerasRes.put("hz_cat_pair_camera", 						new IconResourceSpec(R.drawable.ivc_pair_end_start,
                                                                            context.getColor(R.color.hazardPair), 0));
		
		camerasRes.put("hz_cat_pair_camera_backshot", 				new IconResourceSpec(R.drawable.ivc_pair_end_start,
                                                                            context.getColor(R.color.hazardPair), 0));
		
		camerasRes.put("hz_cat_pair_start_camera", 					new IconResourceSpec(R.drawable.ivc_pair_start,
                                                                            context.getColor(R.color.hazardPair), 0));
		
		camerasRes.put("hz_cat_pair_start_camera_backshot", 		new IconResourceSpec(R.drawable.ivc_pair_start,
                                                                            context.getColor(R.color.hazardPair), 0));
		
		camerasRes.put("hz_cat_pair_end_camera", 					new IconResourceSpec(R.drawable.ivc_pair_end,
                                                                            context.getColor(R.color.hazardPair), 0));
		
		camerasRes.put("hz_cat_pair_end_camera_backshot", 			new IconResourceSpec(R.drawable.ivc_pair_end,
                                                                            context.getColor(R.color.hazardPair), 0));

		camerasRes.put("hz_cat_red_light_control_camera",           new IconResourceSpec(R.drawable.ivc_red_light_camera,
                                                                            context.getColor(R.color.dark_dark_red), 0));

        camerasRes.put("hz_cat_red_light_control_camera_backshot",  new IconResourceSpec(R.drawable.ivc_red_light_camera,
                context.getColor(R.color.dark_dark_red), 0));

		camerasRes.put("hz_cat_variety_camera",						new IconResourceSpec(R.drawable.ivc_stationary_camera,
                                                                            context.getColor(R.color.hazardVariety), 0));

		camerasRes.put("hz_cat_variety_camera_backshot",			new IconResourceSpec(R.drawable.ivc_stationary_camera,
                                                                            context.getColor(R.color.hazardVariety), 0));

		camerasRes.put("hz_cat_parking_control", 					new IconResourceSpec(R.drawable.ivc_parking_control,
                                                                            context.getColor(R.color.dark_dark_red), 0));

		camerasRes.put("hz_cat_parking_control_backshot", 			new IconResourceSpec(R.drawable.ivc_parking_control,
                                                                            context.getColor(R.color.dark_dark_red), 0));

		camerasRes.put("hz_cat_antivandal_box", 					new IconResourceSpec(R.drawable.ivc_antivandal_box,
                                                                            context.getColor(R.color.dark_dark_red), 0));

		camerasRes.put("hz_cat_antivandal_box_backshot", 			new IconResourceSpec(R.drawable.ivc_antivandal_box,
                                                                            context.getColor(R.color.dark_dark_red), 0));

		camerasRes.put("hz_cat_fake_camera",						new IconResourceSpec(R.drawable.ivc_stationary_camera,
                                                                            context.getColor(R.color.hazardDummy), 0));

		camerasRes.put("hz_cat_fake_camera_backshot",				new IconResourceSpec(R.drawable.ivc_stationary_camera,
                                                                            context.getColor(R.color.hazardDummy), 0));

		camerasRes.put("hz_cat_video_control_camera",				new IconResourceSpec(R.drawable.ivc_video_control,
                                                                            context.getColor(R.color.hazardVideo), 0));

		camerasRes.put("hz_cat_video_control_camera_backshot",		new IconResourceSpec(R.drawable.ivc_video_control,
                                                                            context.getColor(R.color.hazardVideo), 0));

		camerasRes.put("hz_cat_mobile_camera", 						new IconResourceSpec(R.drawable.ivc_mobile_camera,
                                                                            context.getColor(R.color.dark_dark_red), 0));

		camerasRes.put("hz_cat_mobile_camera_backshot", 			new IconResourceSpec(R.drawable.ivc_mobile_camera,
                                                                            context.getColor(R.color.dark_dark_red), 0));

		camerasRes.put("hz_cat_mobile_post", 						new IconResourceSpec(R.drawable.ivc_mobile_post,
                                                                            context.getColor(R.color.dark_dark_red), 0));

		camerasRes.put("hz_cat_mobile_post_backshot", 				new IconResourceSpec(R.drawable.ivc_mobile_post,
                                                                            context.getColor(R.color.dark_dark_red), 0));

		camerasRes.put("hz_cat_cruising_control", 					new IconResourceSpec(R.drawable.ivc_cruising_control,
                                                                            context.getColor(R.color.dark_dark_red), 0));

		camerasRes.put("hz_cat_cruising_control_backshot", 			new IconResourceSpec(R.drawable.ivc_cruising_control,
                                                                            context.getColor(R.color.dark_dark_red), 0));

		camerasRes.put("hz_cat_quadrocopter", 						new IconResourceSpec(R.drawable.ivc_drone,
                                                                            context.getColor(R.color.dark_dark_red), 0));

		camerasRes.put("hz_cat_quadrocopter_backshot", 				new IconResourceSpec(R.drawable.ivc_drone,
                                                                            context.getColor(R.color.dark_dark_red), 0));

		// The live entries have no backshot variant and use plain R.color.red rather than
		// dark_dark_red.
		camerasRes.put("hz_cat_live_road_accident", 				new IconResourceSpec(R.drawable.ivc_road_accident,
                                                                            context.getColor(R.color.red), 0));

		camerasRes.put("hz_cat_live_road_information", 				new IconResourceSpec(R.drawable.ivc_road_information,
                                                                            context.getColor(R.color.red), 0));

		camerasRes.put("hz_cat_live_road_works", 					new IconResourceSpec(R.drawable.ivc_road_works,
                                                                            context.getColor(R.color.red), 0));

		camerasRes.put("hz_cat_live_speed_camera", 					new IconResourceSpec(R.drawable.ivc_mobile_camera,
                                                                            context.getColor(R.color.red), 0));

		camerasRes.put("hz_cat_live_traffic_post", 					new IconResourceSpec(R.drawable.ivc_mobile_post,
                                                                            context.getColor(R.color.red), 0));


		// All truck entries use R.color.hazardTruck. truck_mobile_camera reuses the cruising
		// control drawable, so the two icons differ only in color.
		camerasRes.put("hz_cat_truck_control_camera", 				new IconResourceSpec(R.drawable.ivc_truck_fee,
                                                                            context.getColor(R.color.hazardTruck), 0));

		camerasRes.put("hz_cat_truck_control_camera_backshot", 		new IconResourceSpec(R.drawable.ivc_truck_fee,
                                                                            context.getColor(R.color.hazardTruck), 0));

		camerasRes.put("hz_cat_truck_mobile_camera", 				new IconResourceSpec(R.drawable.ivc_cruising_control,
                                                                            context.getColor(R.color.hazardTruck), 0));

		camerasRes.put("hz_cat_truck_mobile_camera_backshot", 		new IconResourceSpec(R.drawable.ivc_cruising_control,
                                                                            context.getColor(R.color.hazardTruck), 0));

		camerasRes.put("hz_cat_truck_inspection", 					new IconResourceSpec(R.drawable.ivc_truck_inspection,
                                                                            context.getColor(R.color.hazardTruck), 0));

		camerasRes.put("hz_cat_truck_inspection_backshot", 			new IconResourceSpec(R.drawable.ivc_truck_inspection,
                                                                            context.getColor(R.color.hazardTruck), 0));

		camerasRes.put("hz_cat_truck_weight", 						new IconResourceSpec(R.drawable.ivc_truck_weight,
                                                                            context.getColor(R.color.hazardTruck), 0));

		camerasRes.put("hz_cat_truck_weight_backshot", 				new IconResourceSpec(R.drawable.ivc_truck_weight,
                                                                            context.getColor(R.color.hazardTruck), 0));

		camerasRes.put("hz_cat_truck_weight_mobile", 				new IconResourceSpec(R.drawable.ivc_truck_weight_mobile,
                                                                            context.getColor(R.color.hazardTruck), 0));

		camerasRes.put("hz_cat_truck_weight_mobile_backshot", 		new IconResourceSpec(R.drawable.ivc_truck_weight_mobile,
                                                                            context.getColor(R.color.hazardTruck), 0));

		camerasRes.put("hz_cat_truck_weight_size", 					new IconResourceSpec(R.drawable.ivc_truck_weight_size,
                                                                            context.getColor(R.color.hazardTruck), 0));

		camerasRes.put("hz_cat_truck_weight_size_backshot", 		new IconResourceSpec(R.drawable.ivc_truck_weight_size,
                                                                            context.getColor(R.color.hazardTruck), 0));

		// Resolved once from the textMenuSecondary theme attribute through ThemeAttrResolver and
		// reused for every category entry below. Those icons therefore keep the theme of the first
		// caller, even if the theme changes later.
		int color = ThemeAttrResolver.resolveColor(context, R.attr.textMenuSecondary);

		// The category keys from here on have no backshot variant, and HashMap matching is exact,
		// so callers must use each key string exactly as written here.
		camerasRes.put("hz_cat_traffic_post", 						new IconResourceSpec(R.drawable.ivc_traffic_post, color, 0));
		camerasRes.put("hz_cat_traffic_signals", 					new IconResourceSpec(R.drawable.ivc_traffic_lights, color, 0));
		camerasRes.put("hz_cat_traffic_calming", 					new IconResourceSpec(R.drawable.ivc_traffic_calming, color, 0));
		camerasRes.put("hz_cat_crossing", 							new IconResourceSpec(R.drawable.ivc_crossing, color, 0));
		camerasRes.put("hz_cat_give_way_sign", 						new IconResourceSpec(R.drawable.ivc_give_way_sign, color, 0));
		camerasRes.put("hz_cat_stop_sign", 							new IconResourceSpec(R.drawable.ivc_stop_sign, color, 0));
		camerasRes.put("hz_cat_level_crossing", 					new IconResourceSpec(R.drawable.ivc_level_crossing, color, 0));
		camerasRes.put("hz_cat_rough_road", 						new IconResourceSpec(R.drawable.ivc_rough_road, color, 0));
		camerasRes.put("hz_cat_fuel", 								new IconResourceSpec(R.drawable.ivc_cat_fuel, color, 0));
		camerasRes.put("hz_cat_road", 								new IconResourceSpec(R.drawable.ivc_cat_road_facilities, color, 0));
		camerasRes.put("hz_cat_parking", 							new IconResourceSpec(R.drawable.ivc_cat_parking, color, 0));
		camerasRes.put("hz_cat_food", 								new IconResourceSpec(R.drawable.ivc_cat_food, color, 0));
		camerasRes.put("hz_cat_rest_area", 							new IconResourceSpec(R.drawable.ivc_cat_rest_area, color, 0));
		camerasRes.put("hz_cat_bar", 								new IconResourceSpec(R.drawable.ivc_cat_bar, color, 0));
		camerasRes.put("hz_cat_bank", 								new IconResourceSpec(R.drawable.ivc_cat_bank, color, 0));
		camerasRes.put("hz_cat_shop", 								new IconResourceSpec(R.drawable.ivc_cat_shop, color, 0));
		camerasRes.put("hz_cat_medical", 							new IconResourceSpec(R.drawable.ivc_cat_medicine, color, 0));
		camerasRes.put("hz_cat_barrier", 							new IconResourceSpec(R.drawable.ivc_cat_barrier, color, 0));
		camerasRes.put("hz_cat_tourism", 							new IconResourceSpec(R.drawable.ivc_cat_tourism, color, 0));
		camerasRes.put("hz_cat_accomodation", 						new IconResourceSpec(R.drawable.ivc_cat_accommodation, color, 0));
		camerasRes.put("hz_cat_facilities", 						new IconResourceSpec(R.drawable.ivc_cat_city_facilities, color, 0));
		camerasRes.put("hz_cat_historic", 							new IconResourceSpec(R.drawable.ivc_cat_historic, color, 0));
		camerasRes.put("hz_cat_religion", 							new IconResourceSpec(R.drawable.ivc_cat_religion, color, 0));
	}
	
	/**
	 * True only for subtype 6 and its mirror 47, the two subtypes labeled hz_speed_camera_fake by
	 * getSpeedCameraStringByType. The record type is not checked, so any record passing 6 gets
	 * true.
	 */
	public static boolean isFake(int subtype)
	{
		switch (subtype)
		{
			case 6:
			case 47:
				return true;
			default:
				return false;
		}
	}
	
	/**
	 * Fourteen subtypes count as mobile: seven base codes and their +41 mirrors. For example, 21
	 * and 62 both return true, while 20 (hz_truck_weight) and 22 return false. Like isFake, this
	 * does not look at the record type.
	 */
	public static boolean isMobile(int subtype)
	{
		switch (subtype)
		{
			case 5:		// Mobile camera
			case 46:	// Secondary mobile camera
			case 16:	// Cruising control
			case 57:	// Sec. Cruising control
			case 17:	// Quadrocopter
			case 58:	// Sec. Quadrocopter
			case 18:	// Truck mobile camera
			case 59:	// Sec. truck mobile camera
			case 21:	// Mobile weight control post
			case 62:	// Sec. Mobile weight control post
			case 19:	// Truck inspection station
			case 60:	// Sec. Truck inspection station
			case 13:	// Mobile control post
			case 54:	// Sec. Mobile control post
				
			return true;
			
			default:
				return false;
		}
	}
	
	/**
	 * For type 169 the answer depends on subtype and extra. Type 232 returns true whatever subtype
	 * and extra are, and every other type returns false, including 231, 233, 234 and 235, which
	 * isVeracitySupport accepts. Examples: (169, 8, 0) gives false, (169, 8, 5) gives true, (169,
	 * 6, 1) gives false and (232, 0, 0) gives true.
	 */
	public static boolean isObjectControlSpeed(int type, int subtype, int extra)
	{
		if (type == 169)
			return isObjectSubtypeControlSpeed(subtype, extra);
		else if (type == 232)
		{
			return true;
		}
		else
			return false;
	}
	
	/**
	 * Subtypes 7, 8, 48 and 49 count only when extra is non-zero; the other listed subtypes count
	 * regardless of extra. Each listed base code from 1..22 also has its +41 mirror listed. Fake
	 * (6, 47), video (9, 50), truck inspection (19, 60) and the truck weight codes (20 to 22, 61
	 * to 63) are not listed and return false.
	 */
	private static boolean isObjectSubtypeControlSpeed(int subtype, int extra)
	{
		switch (subtype)
		{
			// extra is only tested against zero, so any non-zero value, negative included, makes
			// these four subtypes return true.
			case 8:  return (extra != 0);   // Speed control
			case 49: return (extra != 0);   // Secondary speed control
			case 7:  return (extra != 0);	// Red light control
			case 48: return (extra != 0);	// Secondary red light control
			case 16:	// Cruising control
			case 57:	// Sec. Cruising control
			case 5:		// Mobile camera
			case 46:	// Secondary mobile camera
			case 56:	// Sec. Antivandal box
			case 15:	// Antivandal box
			case 52:	// Variety
			// 11 is the base code of 52; getSpeedCameraStringByType maps both to
			// hz_variety_speed_camera, and both are treated the same here.
			case 11:
			case 4:	    // SectionControl
			case 45:	// Secondary SectionControl
			case 3:		// SectionControl
			case 44:	// Secondary SectionControl
			case 42:    // Stationary ; Secondary Stationary Safety Cam
			case 1:		// Stationary ;Stationary Safety Cam
			case 43:    // Secondary Stationary; Secondary Builtin Safety Cam
			case 2:		// StationaryBuiltin ;Builtin Safety Cam
			case 54:	// Sec. Mobile control post
			case 13:	// Mobile control post
			return true;
			
			default:
				return false;
		}
	}
	
	/**
	 * True for type 169 and for 231 through 235; any other type returns false. The subtype plays
	 * no part in this test.
	 */
	public static boolean isVeracitySupport(int type)
	{
		switch (type)
		{
			case 169:
			case 231:
			case 232:
			case 233:
			case 234:
			case 235:
			
			return true;
			
			default:
				return false;
		}
	}
	
	/**
	 * True only for subtype 9 and its mirror 50, both labeled hz_video_control_camera by
	 * getSpeedCameraStringByType; the record type is not checked.
	 */
	public static boolean isVideo(int subtype)
	{
		switch (subtype)
		{
			case 9:
			case 50:
				return true;
			
			default:
				return false;
		}
	}
}
