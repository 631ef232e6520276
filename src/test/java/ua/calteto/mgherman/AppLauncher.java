package ua.calteto.mgherman;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app under Robolectric, its host here, and does Android's part and no more: launches
 * ChangeActivity, starts each activity that the app starts in turn, and prints each screen's
 * activity and visible text until the app waits for the user. Not a test: start.sh runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    /** How long the app may work before it counts as waiting for the user. */
    private static final long SETTLE_MILLIS = 4000;

    @Rule
    public final Host.Process process = new Host.Process();

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppLauncher.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        Activity screen = Host.launch(ChangeActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        while (screen != null) {
            long settled = System.currentTimeMillis() + SETTLE_MILLIS;
            while (shadowOf(Host.app()).peekNextStartedActivity() == null
                    && System.currentTimeMillis() < settled) {
                Host.run(100);
            }
            print(screen);
            screen = Host.next();
        }
    }

    private static void print(Activity screen) {
        System.out.println("== " + screen.getClass().getSimpleName()
                + (screen.isFinishing() ? " (finished)" : ""));
        printTexts(screen.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  -- dialog");
            printTexts(dialog.getWindow().getDecorView());
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
