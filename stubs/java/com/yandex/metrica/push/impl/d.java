package com.yandex.metrica.push.impl;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the push library's storage, which no registry serves: ints that last between calls,
 * kept in SharedPreferences.
 */
public class d {

    private final SharedPreferences mPreferences;

    d(Context context) {
        mPreferences = context.getSharedPreferences("push_storage", Context.MODE_PRIVATE);
    }

    public int a(String key) {
        return mPreferences.getInt(key, 0);
    }

    public void a(String key, int value) {
        mPreferences.edit().putInt(key, value).apply();
    }
}
