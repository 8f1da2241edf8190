/*
 * Chooses and applies a display refresh rate for an Activity's window. options scans the modes
 * that share the current physical resolution and builds a bitmask: 1 is always set, 2 means about
 * 90 Hz and 4 means about 120 Hz. request clamps the wanted rate to that mask and stores it in the
 * shared field. It then calls restore, which on the UI thread writes the rate into the window
 * attributes and, on API 30 and up, onto every valid SurfaceView surface in the view tree. restore
 * can also be called on its own to reapply the last stored rate.
 */
package com.valbezo;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public final class FrameRateController {
    /**
     * Always 60, 90 or 120 once request has run; volatile so the UI-thread runnable in restore
     * sees a value written by request on another thread.
     */
    private static volatile int requested = 60;

    /**
     * Only an Activity yields a display; any other context gives null, which callers treat as a 60
     * Hz screen with one option.
     */
    private static Display display(final Context context) {
        return context instanceof Activity ? ((Activity)context).getWindowManager().getDefaultDisplay() : null;
    }

    public static float active(final Context context) {
        final Display current = display(context);
        return current == null ? 60f : current.getRefreshRate();
    }

    public static int options(final Context context) {
        final Display current = display(context);
        // Bit 1 stands for 60 Hz and is always present; below API 23 display modes can't be
        // queried, so nothing else is reported.
        if (current == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return 1;

        int result = 1;
        final Display.Mode active = current.getMode();
        for (final Display.Mode mode : current.getSupportedModes()) {
            // Modes at another physical resolution are ignored, so a rate change never changes
            // resolution.
            if (mode.getPhysicalWidth() != active.getPhysicalWidth() ||
                mode.getPhysicalHeight() != active.getPhysicalHeight()) {
                continue;
            }
            // Reported rates are floats, so a 1 Hz tolerance is used: 90.0001 sets bit 2 and 119.5
            // sets bit 4.
            if (Math.abs(mode.getRefreshRate() - 90f) < 1f) result |= 2;
            if (Math.abs(mode.getRefreshRate() - 120f) < 1f) result |= 4;
        }
        return result;
    }

    public static void request(final Context context, final int fps) {
        final int supported = options(context);
        // Only an exact 120 can pick 120; e.g. fps 120 with mask 3 gives 90, fps 100 with mask 7
        // gives 90, and fps 144 with mask 5 gives 60 because bit 2 is absent.
        requested = fps == 120 && (supported & 4) != 0 ? 120 :
            (fps >= 90 && (supported & 2) != 0 ? 90 : 60);
        restore(context);
    }

    public static void restore(final Context context) {
        // For a non-Activity context the rate stays stored but nothing is applied.
        if (!(context instanceof Activity)) return;
        final Activity activity = (Activity)context;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The runnable may run after the activity began closing, so it stops there.
                if (activity.isFinishing() || activity.isDestroyed()) return;
                final Display current = display(activity);
                if (current == null) return;
                final WindowManager.LayoutParams layout = activity.getWindow().getAttributes();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Starts from the current mode so it is kept when no same-size mode is closer;
                    // the strict less-than keeps the first mode found on ties.
                    Display.Mode best = current.getMode();
                    float bestDistance = Float.MAX_VALUE;
                    for (final Display.Mode mode : current.getSupportedModes()) {
                        if (mode.getPhysicalWidth() != best.getPhysicalWidth() ||
                            mode.getPhysicalHeight() != best.getPhysicalHeight()) {
                            continue;
                        }
                        // E.g. requested 90 with modes at 60, 90 and 120 gives distances 30, 0 and
                        // 30, so the 90 Hz mode wins.
                        final float distance = Math.abs(mode.getRefreshRate() - requested);
                        if (distance < bestDistance) {
                            best = mode;
                            bestDistance = distance;
                        }
                    }
                    layout.preferredDisplayModeId = best.getModeId();
                }
                layout.preferredRefreshRate = requested;
                // Attribute changes only take effect once written back to the window.
                activity.getWindow().setAttributes(layout);
                // Surface.setFrameRate exists only from API 30.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) applySurface(activity.getWindow().getDecorView());
            }
        });
    }

    /**
     * Walks the view tree depth-first from the given view; a surface that is not valid yet is
     * skipped and gets the rate only on a later restore.
     */
    private static void applySurface(final View view) {
        if (view instanceof SurfaceView) {
            final Surface surface = ((SurfaceView)view).getHolder().getSurface();
            if (surface.isValid()) surface.setFrameRate(requested, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup)view;
            for (int i = 0; i < group.getChildCount(); i++) applySurface(group.getChildAt(i));
        }
    }
}
