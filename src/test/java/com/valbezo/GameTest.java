/*
 * Checks the game screen under Robolectric through what reaches the native side, read from the
 * messages logged under the GameEngine tag. One test types through FakeEditText's input
 * connection; one checks that VoiceBridge reports the microphone state and asks for it on the UI
 * thread. The others check that FrameRateController chooses display modes only at the current
 * resolution, and how ResourceRestartActivity kills an old game process and reopens the game.
 */
package com.valbezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static MainActivity game() {
        // setup runs create, start and resume, so VoiceBridge.init and FrameRateController.restore
        // have both run.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static View screen(final Activity activity) {
        // The first child of the content frame is the view passed to setContentView, here the
        // FakeEditText.
        return ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static List<String> engine() {
        return ShadowLog.getLogsForTag("GameEngine").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    @Test
    public void keyboardInputReachesEngine() {
        final View input = screen(game());
        assertTrue(input instanceof FakeEditText && input.isFocused());
        final InputConnection connection = input.onCreateInputConnection(new EditorInfo());
        // Expected trace: "olá" is committed as is; key A down commits "a" and then sends keyDown
        // 29, but its up sends only keyUp 29; space commits " " and sends keyDown 62; left shift
        // sends keyDown 59 alone; deleting one character before the cursor sends DEL as keyDown
        // and keyUp 67.
        assertTrue(connection.commitText("olá", 1));
        assertTrue(connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertTrue(connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        assertTrue(connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE)));
        assertTrue(connection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT)));
        assertTrue(connection.deleteSurroundingText(1, 0));
        // This constructor makes an ACTION_MULTIPLE event with an unknown key code, which the
        // connection refuses and which logs nothing.
        assertFalse(connection.sendKeyEvent(new KeyEvent(0, "x", 0, 0)));
        assertEquals(List.of("commitText olá", "commitText a", "keyDown 29", "keyUp 29", "commitText  ", "keyDown 62",
            "keyDown 59", "keyDown 67", "keyUp 67"), engine().subList(1, engine().size()));
        // Only the committed text stays in the editable: shift and the delete leave it as "olá" +
        // "a ".
        assertEquals("olá" + "a ", ((BaseInputConnection)connection).getEditable().toString());
    }

    @Test
    public void voiceBridgeReportsMicrophoneAndAsksOnUiThread() throws Exception {
        final MainActivity activity = game();
        // The permission is not granted yet, so the joined state reports microphone=0.
        VoiceBridge.INSTANCE.state(activity, true);
        // Asked from another thread, the request must be posted to the main looper, so it appears
        // only after idle.
        final Thread engineThread = new Thread(VoiceBridge::requestMicrophone);
        engineThread.start();
        engineThread.join();
        shadowOf(Looper.getMainLooper()).idle();
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Once granted, a second request asks for nothing, so the last request stays the same
        // object.
        VoiceBridge.requestMicrophone();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        VoiceBridge.INSTANCE.state(activity, false);
        // The first line is logged by init in onCreate; the last shows microphone=1 now that the
        // permission is granted.
        assertEquals(List.of("attach vivox=1 microphone=0", "state joined=1 microphone=0", "state joined=0 microphone=1"),
            engine());
    }

    @Test
    public void refreshRateFollowsModesAtCurrentResolution() {
        final Display.Mode current = ShadowDisplay.getDefaultDisplay().getMode();
        final int width = current.getPhysicalWidth(), height = current.getPhysicalHeight();
        // Modes 1 and 2 share the current resolution; mode 3 swaps width and height.
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1, width, height, 60f),
            new Display.Mode(2, width, height, 90f), new Display.Mode(3, height, width, 120f));
        final MainActivity activity = game();
        WindowManager.LayoutParams layout = activity.getWindow().getAttributes();
        assertEquals(1, layout.preferredDisplayModeId);
        // options gives 3 for these modes and 5 for the second set.
        assertEquals(3, FrameRateController.options(activity));
        FrameRateController.request(activity, 120);
        layout = activity.getWindow().getAttributes();
        // Asked for 120, it chooses 90: mode 3 at 120 is left out because its resolution differs,
        // and mode 2 at 90 is the highest left.
        assertEquals(90f, layout.preferredRefreshRate, 0f);
        assertEquals(2, layout.preferredDisplayModeId);
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1, width, height, 60f),
            new Display.Mode(4, width, height, 120f), new Display.Mode(5, height, width, 90f));
        assertEquals(5, FrameRateController.options(activity));
        FrameRateController.request(activity, 120);
        assertEquals(4, activity.getWindow().getAttributes().preferredDisplayModeId);
        // With modes 4 (120) and 5 (90, swapped resolution), 100 ends at mode 1: 120 is above 100
        // and 90 is at the other resolution, so 60 is left.
        FrameRateController.request(activity, 100);
        layout = activity.getWindow().getAttributes();
        assertEquals(60f, layout.preferredRefreshRate, 0f);
        assertEquals(1, layout.preferredDisplayModeId);
        assertEquals(60f, FrameRateController.active(activity), 0f);
    }

    @Test
    public void restartScreenFinishesWithoutAnotherGamePid() {
        // Process 77 is this process, so neither a missing pid nor this pid names another game
        // process, and both screens finish at once.
        ShadowProcess.setPid(77);
        for (final Intent intent : List.of(new Intent(context, ResourceRestartActivity.class),
            new Intent(context, ResourceRestartActivity.class).putExtra("previous_game_pid", 77))) {
            assertTrue(Robolectric.buildActivity(ResourceRestartActivity.class, intent).setup().get().isFinishing());
        }
    }

    @Test
    public void restartScreenKillsOldGameThenReopensIt() {
        final ActivityManager manager = context.getSystemService(ActivityManager.class);
        final ActivityManager.RunningAppProcessInfo game =
            new ActivityManager.RunningAppProcessInfo(context.getPackageName(), 4242, null);
        game.uid = Process.myUid();
        // A process of this package, with this app's uid, at pid 4242 is listed as still running.
        shadowOf(manager).setProcesses(List.of(game));
        final ResourceRestartActivity activity = Robolectric.buildActivity(ResourceRestartActivity.class,
            new Intent(context, ResourceRestartActivity.class).putExtra("previous_game_pid", 4242)).setup().get();
        // The kill comes between 1300 and 1500 ms after start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertFalse(ShadowProcess.wasKilled(4242));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(ShadowProcess.wasKilled(4242));
        // Because the listed process is still there, the screen gives up after a further wait and
        // shows a failure message that can be tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        final TextView message = (TextView)screen(activity);
        assertTrue(message.getText().toString().startsWith("O Mau-OT não conseguiu reabrir."));
        ShadowProcess.clearKilledProcesses();
        // Tapping retries, and the kill comes again within 1500 ms.
        message.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertTrue(ShadowProcess.wasKilled(4242));
        // Once the process is gone, the screen finishes within 100 ms and starts MainActivity in a
        // new, cleared task.
        shadowOf(manager).setProcesses(List.of());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.isFinishing());
        final Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
    }
}
