/*
 * Runs push-handling work through the Android job scheduler. schedule picks a job id from the
 * bundle's command extra, converts the extras with ao.a and asks for the job to run with no delay.
 * When the system starts the job, onStartJob hands its parameters to JobHandler on a looper thread
 * created in onCreate. The handler rebuilds an Intent from the job extras, passes it to b.a and
 * then reports the job finished. onDestroy stops that thread.
 */
package com.yandex.metrica.push;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.yandex.metrica.push.impl.ao;
import com.yandex.metrica.push.impl.b;
import com.yandex.metrica.push.impl.c;
import com.yandex.metrica.push.impl.d;

@TargetApi(22)
public class PushJobService extends JobService {

    /**
     * Guards the read, increment and write of the stored push job id, so two callers never get the
     * same id.
     */
    private static final Object LOCK = new Object();

    @Nullable
    private Looper mLooper;
    @Nullable
    private JobHandler mJobHandler;
    @Nullable
    private b mPushHandler;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // The thread must be started before getLooper, because a looper exists only once the
        // thread runs.
        final HandlerThread thread = new HandlerThread("PushJobService");
        thread.start();
        mLooper = thread.getLooper();
        mJobHandler = new JobHandler(mLooper);
        mPushHandler = new b(getApplicationContext());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Ends this instance's looper thread once the messages already queued are handled.
        if (mLooper != null) {
            mLooper.quitSafely();
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onStartJob(@NonNull final JobParameters params) {
        if (mJobHandler != null) {
            final Message message = mJobHandler.obtainMessage();
            message.obj = params;
            mJobHandler.sendMessage(message);
        }
        // True tells the system the job goes on after this returns, on the looper thread, until
        // jobFinished is called.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onStopJob(@NonNull final JobParameters params) {
        // False asks the system not to reschedule a job that it stops early.
        return false;
    }

    final class JobHandler extends Handler {

        public JobHandler(@NonNull final Looper looper) {
            super(looper);
        }

        @Override
        public final void handleMessage(@NonNull final Message message) {
            final JobParameters params = (JobParameters) message.obj;
            // Job extras arrive as a PersistableBundle, so they are copied into a plain Bundle
            // that an Intent can carry.
            final Intent intent = new Intent().putExtras(new Bundle(params.getExtras()));
            if (mPushHandler != null) {
                mPushHandler.a(PushJobService.this, intent);
            }
            // Runs even when mPushHandler is null, so the job is always released; false means no
            // retry.
            jobFinished(params, false);
        }
    }

    /**
     * Schedules a job for this service with the given extras.
     *
     * @param context to get {@link android.app.job.JobScheduler} from
     * @param bundle  {@link android.os.Bundle} passed to the job as extras.
     */
    public static void schedule(@NonNull final Context context, @NonNull final Bundle bundle) {
        final JobScheduler scheduler = (JobScheduler) context
                .getSystemService(Context.JOB_SCHEDULER_SERVICE);
        final String command = bundle.getString("com.yandex.metrica.push.extra.COMMAND");
        final JobInfo.Builder jobInfoBuilder;
        // Each PROCESS_PUSH job gets a new id, so queued pushes do not replace each other. Both
        // token commands share one fixed id, so a newer token job replaces a pending one with that
        // id. Any other command schedules nothing.
        if ("com.yandex.metrica.push.command.PROCESS_PUSH".equals(command)) {
            jobInfoBuilder = new JobInfo.Builder(nextJobId(context), getComponentName(context));
        } else if ("com.yandex.metrica.push.command.INIT_PUSH_TOKEN".equals(command) ||
                "com.yandex.metrica.push.command.REFRESH_TOKEN".equals(command)) {
            jobInfoBuilder = new JobInfo.Builder(1512312345, getComponentName(context));
        } else {
            return;
        }
        jobInfoBuilder.setExtras(ao.a(bundle));
        // A zero override deadline lets the job run at once, whatever other constraints apply.
        jobInfoBuilder.setOverrideDeadline(0);
        scheduler.schedule(jobInfoBuilder.build());
    }

    @NonNull
    private static ComponentName getComponentName(@NonNull final Context context) {
        return new ComponentName(context.getPackageName(), PushJobService.class.getName());
    }

    // Push job ids cycle within a fixed range and are persisted between calls
    private static synchronized int nextJobId(@NonNull final Context context) {
        synchronized (LOCK) {
            final d storage = c.a(context).e;
            int id = storage.a("job_id");
            // Ids wrap inside a fixed range. A stored 1512313344 passes the check and becomes
            // 1512313345. On the next call that value fails the check, resets to 1512312345 and is
            // returned as 1512312346. So returned ids never equal the fixed token-job id.
            if (id < 1512312345 || id > 1512313344) {
                id = 1512312345;
            }
            id++;
            storage.a("job_id", id);
            return id;
        }
    }
}
