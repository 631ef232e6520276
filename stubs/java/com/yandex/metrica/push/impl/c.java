package com.yandex.metrica.push.impl;

import android.content.Context;

/**
 * Stand-in for the push library's holder of its storage, which no registry serves.
 */
public class c {

    private static c sInstance;

    public final d e;

    private c(Context context) {
        e = new d(context);
    }

    public static synchronized c a(Context context) {
        if (sInstance == null) {
            sInstance = new c(context.getApplicationContext());
        }
        return sInstance;
    }
}
