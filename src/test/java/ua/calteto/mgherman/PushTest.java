/*
 * Tests of the push handling classes PushIntentService and PushJobService. A handled push shows up
 * as a "command <name>" line logged under the PushHandler tag, which handled() searches for. The
 * Host.Process rule sets up the process for each test; command() builds the extras bundle and
 * schedule() hands it to PushJobService.schedule, then returns how many jobs are pending.
 */
package ua.calteto.mgherman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.os.Bundle;
import android.os.PersistableBundle;

import com.yandex.metrica.push.PushIntentService;
import com.yandex.metrica.push.PushJobService;

import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The extras key that holds the push command name.
     */
    private static final String COMMAND = "com.yandex.metrica.push.extra.COMMAND";
    private static final String PUSH = "com.yandex.metrica.push.command.PROCESS_PUSH";

    @Rule
    public final Host.Process process = new Host.Process();

    private static boolean handled(String command) {
        return ShadowLog.getLogsForTag("PushHandler").stream().anyMatch(log -> log.msg.equals("command " + command));
    }

    private static Bundle command(String command) {
        Bundle bundle = new Bundle();
        bundle.putString(COMMAND, command);
        return bundle;
    }

    private static int schedule(String command) {
        PushJobService.schedule(Host.app(), command(command));
        JobScheduler scheduler = (JobScheduler) Host.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Pending job count after scheduling, so a test can tell a new job from one that replaced
        // an existing one.
        return scheduler.getAllPendingJobs().size();
    }

    @Test
    public void startHandsTheExtrasToTheHandler() {
        PushIntentService.start(Host.app(), command(PUSH));
        Host.waitFor("the push", () -> handled(PUSH));
    }

    @Test
    public void scheduleGivesEachPushItsOwnCyclingIdAndTokensOneId() {
        JobScheduler scheduler = (JobScheduler) Host.app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The first push job gets id 1512312346, the next one 1512312347.
        assertEquals(1, schedule(PUSH));
        JobInfo first = scheduler.getPendingJob(1512312346);
        assertEquals(PUSH, first.getExtras().getString(COMMAND));
        assertEquals(2, schedule(PUSH));
        assertTrue(scheduler.getPendingJob(1512312347) != null);

        // The token commands share id 1512312345: init adds a third job, refresh replaces it and
        // the count stays at 3.
        assertEquals(3, schedule("com.yandex.metrica.push.command.INIT_PUSH_TOKEN"));
        assertEquals(3, schedule("com.yandex.metrica.push.command.REFRESH_TOKEN"));
        assertTrue(scheduler.getPendingJob(1512312345) != null);
        // An unknown command leaves the pending count at 3.
        assertEquals(3, schedule("com.yandex.metrica.push.command.OTHER"));

        // Two pushes are already scheduled; 998 more make 1000, whose last id is 1512312346 + 999
        // = 1512313345.
        for (int i = 2; i < 1000; i++) {
            schedule(PUSH);
        }
        assertTrue(scheduler.getPendingJob(1512313345) != null);
        scheduler.cancelAll();
        // After all jobs are cancelled, the next push takes the first id again.
        assertEquals(1, schedule(PUSH));
        assertTrue(scheduler.getPendingJob(1512312346) != null);
    }

    @Test
    public void jobHandsItsExtrasToTheHandlerAndFinishesAndTheServiceEndsItsThread() {
        Set<Thread> before = Host.threads("PushJobService");
        ServiceController<PushJobService> controller = Robolectric.buildService(PushJobService.class).create();
        PushJobService service = controller.get();
        PersistableBundle extras = new PersistableBundle();
        extras.putString(COMMAND, PUSH);
        // A job with id 7 and the push command in its extras; the remaining arguments are left
        // null or false.
        JobParameters job = new JobParameters(null, null, 7, extras, null, null, 0, false, false, false, null, null, null);
        // True means the job goes on in the background; finishing is checked through the shadow.
        assertTrue(service.onStartJob(job));
        Host.waitFor("the job", () -> shadowOf(service).getIsJobFinished());
        assertTrue(handled(PUSH));

        // The job must run on exactly one new thread named "PushJobService".
        Set<Thread> jobThread = Host.threads("PushJobService");
        jobThread.removeAll(before);
        assertEquals(1, jobThread.size());
        // Destroying the service ends that thread.
        controller.destroy();
        Host.waitFor("the job thread ended", () -> jobThread.stream().noneMatch(Thread::isAlive));
    }
}
