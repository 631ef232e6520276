package com.yandex.metrica.push.impl;

import android.os.Bundle;
import android.os.PersistableBundle;

/**
 * Stand-in for the push library's Bundle helper, which no registry serves: copies the values that
 * a PersistableBundle can hold.
 */
public class ao {

    public static PersistableBundle a(Bundle bundle) {
        PersistableBundle result = new PersistableBundle();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String) {
                result.putString(key, (String) value);
            } else if (value instanceof Integer) {
                result.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                result.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                result.putDouble(key, (Double) value);
            } else if (value instanceof Boolean) {
                result.putBoolean(key, (Boolean) value);
            } else if (value instanceof String[]) {
                result.putStringArray(key, (String[]) value);
            }
        }
        return result;
    }
}
