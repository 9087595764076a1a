package com.valvirio.android_googleplay.RSRS.resources;

public final class R
{
    public static final class string
    {
        public static final int app_id = 0x7f0b001f;
        public static final int server_client_id = 0x7f0b0056;
    }
}
