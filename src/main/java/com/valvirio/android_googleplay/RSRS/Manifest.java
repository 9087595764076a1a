/*
 * Declares the permission name constant used for this package's C2D messages.
 */
package com.valvirio.android_googleplay.RSRS;

public final class Manifest
{
    public static final class permission
    {
        public static final java.lang.String C2D_MESSAGE = "com.valvirio.android_googleplay.RSRS.permission.C2D_MESSAGE";
    }
}
