/*
 * Runs the app's launcher activity under Robolectric and prints each screen's visible content, one
 * line whenever it changes, until the screen holds still for two seconds, finishes or thirty
 * seconds pass. After each screen it prints the messages logged under the GameEngine tag, and if
 * the screen finished it builds the activity that screen started next. Up to three screens are
 * followed this way. describe, which turns a view tree into that one line of text, is also what
 * UpdateActivityTest reads its screens with.
 */
package com.lanrodex.update;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the launcher activity as Android launches it and prints what each screen shows
 * until it settles, following on to the screen that it opens. mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch
{
    @Test public void launch() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The loop also ends when a screen did not finish, because the intent for the next round
        // is then null.
        for (int screens = 0; intent != null && screens < 3; screens++)
        {
            // The class comes from the intent's component, so whichever activity the previous
            // screen started can be built; asSubclass throws if it is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            String shown = null;
            // Settled once the screen stays the same for two seconds, or after thirty.
            for (int same = 0, step = 0; same < 20 && step < 300; step++)
            {
                // Runs the work posted to the main thread; the sleep below gives background
                // threads real time to answer.
                shadowOf(Looper.getMainLooper()).idle();
                String now = describe(activity.getWindow().getDecorView());
                // The first poll always prints, because shown starts as null; 20 unchanged polls
                // of 100 ms make the two seconds.
                same = now.equals(shown) ? same + 1 : 0;
                if (same == 0) System.out.println(type.getSimpleName() + ":" + (shown = now));
                if (activity.isFinishing()) break;
                Thread.sleep(100);
            }
            ShadowLog.getLogsForTag("GameEngine").forEach(item -> System.out.println("  engine: " + item.msg));
            // getNextStartedActivity gives null when the finished screen started nothing, which
            // ends the outer loop.
            intent = activity.isFinishing() ? shadowOf(activity).getNextStartedActivity() : null;
        }
    }

    static String describe(View view)
    {
        if (view.getVisibility() != View.VISIBLE) return "";
        // Button is a TextView, so it has to be checked first to get its bracketed form, for
        // example " [Continuar] " or " [Instalar (off)]" when disabled.
        if (view instanceof Button) return " [" + ((Button) view).getText() + (view.isEnabled() ? "]" : " (off)]");
        if (view instanceof TextView) return " " + ((TextView) view).getText().toString().replace('\n', ' ');
        StringBuilder text = new StringBuilder();
        // Groups add their children's text in order; other leaf views show only when focused, such
        // as " <FakeEditText focused>".
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(describe(((ViewGroup) view).getChildAt(i)));
        else if (view.isFocused()) text.append(" <").append(view.getClass().getSimpleName()).append(" focused>");
        return text.toString();
    }
}
