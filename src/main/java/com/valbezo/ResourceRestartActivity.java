/*
 * Waits for an earlier game process, named by the "previous_game_pid" extra, to leave the process
 * list, then relaunches MainActivity in a fresh task. While the activity is resumed it polls every
 * 100 ms. After GRACE_MS it kills the old PID once, and after TIMEOUT_MS it stops polling and lets
 * a tap start a new wait. Polling starts in onPostResume and is cancelled in onPause, and the
 * resumed flag stops any callback that still runs.
 */
package com.valbezo;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.TextView;

import java.util.List;

public final class ResourceRestartActivity extends Activity {
    private static final String TAG = "LanrodexResourceRestart";
    /**
     * Both limits are in milliseconds of uptimeMillis, counted from startedAt.
     */
    private static final long TIMEOUT_MS = 4500;
    private static final long GRACE_MS = 1400;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView message;
    private int previousPid;
    private long startedAt;
    /**
     * Makes killProcess run at most once per wait cycle.
     */
    private boolean requestedStop;
    private boolean resumed;

    @Override
    protected void onCreate(final Bundle state) {
        super.onCreate(state);
        previousPid = getIntent().getIntExtra("previous_game_pid", -1);
        // A missing extra gives -1, and a PID equal to this process leaves nothing to wait for;
        // message then stays null, so onPostResume posts no check.
        if (previousPid <= 0 || previousPid == android.os.Process.myPid()) {
            finish();
            return;
        }
        startedAt = SystemClock.uptimeMillis();
        message = new TextView(this);
        message.setGravity(android.view.Gravity.CENTER);
        message.setTextColor(0xfff0dca2);
        message.setBackgroundColor(0xff101e1c);
        message.setTextSize(18);
        message.setText("Reabrindo o Mau-OT…");
        setContentView(message);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        resumed = true;
        if (message != null) handler.post(this::checkGameProcess);
    }

    @Override
    protected void onPause() {
        resumed = false;
        // A null token removes every pending callback on this handler, which stops the polling
        // loop.
        handler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    private boolean previousGameIsRunning() {
        final ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return false;
        final List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) return false;
        for (final ActivityManager.RunningAppProcessInfo process : processes) {
            // The old PID must also match this app's uid and package name, so an unrelated process
            // with the same PID does not count as the game.
            if (process.pid == previousPid && process.uid == android.os.Process.myUid() &&
                getPackageName().equals(process.processName)) return true;
        }
        return false;
    }

    private void checkGameProcess() {
        if (!resumed || isFinishing()) return;
        if (!previousGameIsRunning()) {
            final Intent intent = new Intent().setClassName(this, "com.valbezo.MainActivity");
            // NEW_TASK with CLEAR_TASK clears the existing task before MainActivity starts in it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            Log.i(TAG, "Reopening game after exit of PID " + previousPid);
            startActivity(intent);
            finish();
            return;
        }
        final long elapsed = SystemClock.uptimeMillis() - startedAt;
        // With checks about 100 ms apart, the kill comes near the 14th check and the timeout near
        // the 45th.
        if (elapsed >= TIMEOUT_MS) {
            Log.e(TAG, "Timed out waiting for game PID " + previousPid);
            message.setText("O Mau-OT não conseguiu reabrir. Toque para tentar novamente.");
            message.setOnClickListener(view -> {
                // Resetting startedAt and requestedStop runs a full new cycle, including another
                // kill after the grace period.
                startedAt = SystemClock.uptimeMillis();
                requestedStop = false;
                checkGameProcess();
            });
            return;
        }
        if (elapsed >= GRACE_MS && !requestedStop) {
            requestedStop = true;
            Log.i(TAG, "Completing shutdown of game PID " + previousPid);
            // Polling goes on after the kill, so the relaunch happens once the process list no
            // longer shows the PID.
            android.os.Process.killProcess(previousPid);
        }
        handler.postDelayed(this::checkGameProcess, 100);
    }
}
