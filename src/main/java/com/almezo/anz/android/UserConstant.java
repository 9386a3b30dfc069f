/*
 * Key strings for the user's name, password, and buyer and seller flags.
 */
package com.almezo.anz.android;

public class UserConstant {

	public static final String USER_NAME = "username";
	public static final String USER_PASSWORD = "pwd";
	public static final String USER_ISSELLER = "isseller";
	public static final String USER_ISBUYER = "isbuyer";
}
