/*
 * Holds the package-scoped permission name used for JPush message delivery.
 */
package com.almezo.anz.android;

public final class Manifest {
	public static final class permission {
    public static final java.lang.String JPUSH_MESSAGE="com.almezo.anz.android.permission.JPUSH_MESSAGE";
	}

}
