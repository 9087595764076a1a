/*
 * Subclass of G that, when constructed, stores super.b() in field b and registers callback c on
 * the inherited field a. a() unregisters that callback and b() returns the stored value. If a is
 * null, nothing is registered and b stays 0.
 */
package com.unity3d.player.a;

import android.content.Context;
import android.net.ConnectivityManager;

import com.unity3d.player.G;

public final class d_2 extends G {
    int b = 0;
    private final ConnectivityManager.NetworkCallback c;

    public d_2(Context co) {
        super(co);
        this.c = new c_2(this);

        if (this.a == null) return;
        this.b = super.b();
        this.a.registerDefaultNetworkCallback(this.c);
    }

    @Override
    public final void a() {
        if (this.a == null) return;
        this.a.unregisterNetworkCallback(this.c);
    }

    @Override
    public final int b() {
        return this.b;
    }
}
