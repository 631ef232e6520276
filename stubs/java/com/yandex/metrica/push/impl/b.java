package com.yandex.metrica.push.impl;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the push handler of the push library, which no registry serves: it logs the
 * command it is handed and does nothing else.
 */
public class b {

    public b(Context context) {
    }

    public void a(Context context, Intent intent) {
        Log.i("PushHandler", "command " + (intent == null ? null
                : intent.getStringExtra("com.yandex.metrica.push.extra.COMMAND")));
    }
}
