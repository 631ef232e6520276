package com.yandex.metrica.push;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.yandex.metrica.push.impl.b;

/**
 * IntentService runs onHandleIntent on one worker thread, one intent at a time, and stops itself
 * once its queue is empty.
 */
public class PushIntentService extends IntentService {

    @Nullable
    private b mHandler;

    /**
     * {@inheritDoc}
     */
    public PushIntentService() {
        super("PushIntentService");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Created once per service instance, so every intent handled by this instance shares one b
        // built from the application context.
        mHandler = new b(getApplicationContext());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onHandleIntent(@Nullable final Intent intent) {
        // The intent goes to b exactly as delivered.
        if (mHandler != null) mHandler.a(this, intent);
    }

    /**
     * Starts this service with the given extras.
     *
     * @param context Current context.
     * @param bundle  {@link android.os.Bundle} put into the service intent as extras.
     */
    public static void start(@NonNull final Context context, @NonNull final Bundle bundle) {
        context.startService(new Intent(context, PushIntentService.class).putExtras(bundle));
    }
}
