/*
 * One support address reused under three more names; the private constructor prevents instances.
 */
package com.norbetra.antiradar.util;

public class Defines$Email {
	public static final String SUPPORT = "support@app-site.example";

	public static final String FEEDBACK = SUPPORT;
	public static final String SUBSCRIBE = SUPPORT;
	public static final String RATING = SUPPORT;

	private Defines$Email() {
	}
}
