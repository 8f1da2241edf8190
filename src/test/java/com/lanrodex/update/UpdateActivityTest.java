/*
 * Drives UpdateActivity end to end under Robolectric against the UpdateServer on the loopback
 * port, reading each screen through Launch.describe. serve restarts that server with a file, a
 * version code and a minimum version; launch builds a new activity from the launcher intent; until
 * and await pump the main looper while background work answers; sign makes the package manager
 * report signers for the downloaded file and the installed app. The tests follow the check, the
 * optional and mandatory offers, failures with retry, a resumed or refused download and the
 * installer's result.
 */
package com.lanrodex.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest
{
    /**
     * The release file the server hands out in most tests; sign also reuses its real parse as the
     * package info of the download.
     */
    private static final File APK = new File("target/update.apk");
    private final Context context = RuntimeEnvironment.getApplication();
    private final PackageManager packages = context.getPackageManager();
    /**
     * Where the tests expect UpdateActivity to keep the download: they seed it, compare it with
     * the release and register package info under its path.
     */
    private final File partial = new File(context.getCacheDir(), "apk-update/update.part");
    private UpdateServer server;
    private ActivityController<UpdateActivity> controller;

    /**
     * gameStarted is a private static field, so it keeps its value between launches in the same
     * JVM; setting it to false makes the next launch behave as in a new process. The first test
     * also calls this in the middle to restart.
     */
    @Before public void newProcess() throws Exception
    {
        Field started = UpdateActivity.class.getDeclaredField("gameStarted");
        started.setAccessible(true);
        started.setBoolean(null, false);
    }

    @After public void stopServer() { if (server != null) server.close(); }

    private void serve(File apk, long version, long minimum) throws IOException
    {
        // The server binds a fixed port, so the previous one must be stopped before a new one can
        // bind.
        stopServer();
        server = new UpdateServer(apk, version, minimum);
    }

    /**
     * Each call makes a new activity and replaces controller, so screen and click always work on
     * the latest launch.
     */
    private UpdateActivity launch()
    {
        Intent launcher = packages.getLaunchIntentForPackage(context.getPackageName());
        controller = Robolectric.buildActivity(UpdateActivity.class, launcher).setup();
        return controller.get();
    }

    /**
     * Checks before each wait, then sleeps 20 ms and runs the main looper so that results posted
     * by background threads are handled; 1000 steps give about twenty seconds. The last check is
     * the result, so a condition met on the final step still counts.
     */
    private static boolean until(BooleanSupplier done) throws InterruptedException
    {
        for (int step = 0; step < 1000 && !done.getAsBoolean(); step++)
        {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return done.getAsBoolean();
    }

    private String screen() { return Launch.describe(controller.get().getWindow().getDecorView()); }

    private String await(String text) throws InterruptedException
    {
        // The failure message carries the whole screen text to show what was there instead.
        assertTrue(text + " not in" + screen(), until(() -> screen().contains(text)));
        return screen();
    }

    private void click(String label)
    {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches views whose text contains the label, ignoring case; the
        // first match is clicked, and get(0) throws when nothing matched.
        controller.get().getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        assertTrue(label, found.get(0).performClick());
    }

    private static void assertGameOpened(Activity activity) throws InterruptedException
    {
        assertTrue("finished", until(activity::isFinishing));
        assertEquals("com.valbezo.MainActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Plays Android's package parser, which reads no signatures on the JVM: the real parse of the
     * release with signer 1 stands for the downloaded file; the installed app gets the given one.
     */
    private void sign(int installedSigner) throws Exception
    {
        // The signer is set on the release's real parse, and that parse is returned for the
        // partial file's path, so the activity sees the download signed with signer 1.
        PackageInfo release = packages.getPackageArchiveInfo(APK.getPath(), 0);
        release.signingInfo = signer(1);
        shadowOf(packages).setPackageArchiveInfo(partial.getPath(), release);
        // The installed app gets the signer passed in: 1 makes the signatures match, 2 makes them
        // differ.
        shadowOf(packages).getInternalMutablePackageInfo(context.getPackageName()).signingInfo = signer(installedSigner);
    }

    private static SigningInfo signer(int certificate)
    {
        SigningInfo info = new SigningInfo();
        // The first byte is the signer number, so signers 1 and 2 give different signatures.
        shadowOf(info).setSignatures(new Signature[] {new Signature(new byte[] {(byte) certificate, 7, 7})});
        return info;
    }

    private File served() throws IOException
    {
        // A copy the tests can grow, corrupt or restore while the server reads it, without
        // changing the shared release file.
        File copy = new File(context.getFilesDir(), "served.apk");
        Files.copy(APK.toPath(), copy.toPath());
        return copy;
    }

    /**
     * The launcher offering release 2 from the given file, with the installed app's signer.
     */
    private UpdateActivity offer(File apk, int installedSigner) throws Exception
    {
        sign(installedSigner);
        // Minimum 0 makes the offer optional.
        serve(apk, 2, 0);
        UpdateActivity activity = launch();
        await("Nova versão 2");
        return activity;
    }

    @Test public void checkOpensGameWhenNothingNewerAndRelaunchGoesStraightBack() throws Exception
    {
        serve(APK, 1, 0);
        // A served version code of 1 is not newer, so the check ends by opening the game.
        assertGameOpened(launch());
        newProcess();
        // After the restart the server has nothing available, which also opens the game.
        serve(null, 0, 0);
        assertGameOpened(launch());
        // The game has started in this process, so the third launch finishes at once without
        // waiting for a check.
        UpdateActivity relaunched = launch();
        assertTrue(relaunched.isFinishing());
        assertEquals("com.valbezo.MainActivity", shadowOf(relaunched).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void newerReleaseIsOfferedAndBackOpensGameWhenOptional() throws Exception
    {
        UpdateActivity activity = offer(APK, 1);
        String shown = screen();
        assertTrue(shown, shown.contains("Nova versão 2 disponível (0 MB)."));
        assertTrue(shown, shown.contains("[Baixar atualização] [Agora não — abrir jogo]"));
        // On an optional offer back means going on with the installed version, that is, opening
        // the game.
        activity.onBackPressed();
        assertGameOpened(activity);
    }

    @Test public void minimumAboveInstalledIsMandatoryAndRemembered() throws Exception
    {
        // A minimum of 2 makes the update mandatory: the "Agora não" choice is missing and back
        // leaves the screen open.
        serve(APK, 2, 2);
        UpdateActivity activity = launch();
        assertFalse(await("Nova versão 2").contains("Agora não"));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // The server now has nothing, yet the later launch still treats the update as mandatory:
        // it shows the unavailable message with only a retry and does not open the game.
        serve(null, 0, 0);
        UpdateActivity later = launch();
        String shown = await("Atualização obrigatória indisponível");
        assertTrue(shown, shown.contains("[Tentar novamente]") && !shown.contains("Continuar"));
        assertFalse(later.isFinishing());
    }

    @Test public void badAnswersShowFailureWithRetryAndContinue() throws Exception
    {
        // No server is listening here, so the check fails and both retry and continue are offered.
        UpdateActivity activity = launch();
        String shown = await("Não foi possível consultar a atualização.");
        assertTrue(shown, shown.contains("[Tentar novamente] [Continuar com a versão instalada]"));
        File small = new File(context.getFilesDir(), "small.apk");
        // A 100-byte file: the retry gets an answer, and the screen shows "Dados inválidos".
        Files.write(small.toPath(), new byte[100]);
        serve(small, 2, 0);
        click("Tentar novamente");
        await("Dados inválidos");
        click("Continuar com a versão instalada");
        assertGameOpened(activity);
    }

    @Test public void downloadIsVerifiedAndOffersInstall() throws Exception
    {
        // With install permission already granted, the verified download offers install at once
        // instead of asking for the permission, unlike the last test.
        shadowOf(packages).setCanRequestPackageInstalls(true);
        offer(APK, 1);
        click("Baixar atualização");
        assertTrue(await("Download verificado").contains("[Instalar atualização] [Instalar depois — abrir jogo]"));
        assertArrayEquals(Files.readAllBytes(APK.toPath()), Files.readAllBytes(partial.toPath()));
    }

    @Test public void partialDownloadResumesOnlyWithMatchingRange() throws Exception
    {
        byte[] release = Files.readAllBytes(APK.toPath());
        partial.getParentFile().mkdirs();
        // Seeds 1000 bytes of the release plus a sha256 file holding the release's hash; %064x
        // left-pads the digest to 64 hex digits.
        Files.write(partial.toPath(), Arrays.copyOf(release, 1000));
        String sha = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(release)));
        Files.write(new File(partial.getParentFile(), "sha256").toPath(), sha.getBytes("UTF-8"));
        File served = served();
        offer(served, 1);
        // The file on the server grows after the check, so the range it answers no longer lines up.
        Files.write(served.toPath(), new byte[10], StandardOpenOption.APPEND);
        click("Baixar atualização");
        await("Retomada inválida");
        // An invalid resume keeps the partial file as it was.
        assertEquals(1000, partial.length());
        // With the served file restored, the retry resumes from byte 1000 and the result equals
        // the release.
        Files.write(served.toPath(), release);
        click("Retomar / tentar novamente");
        await("Download verificado");
        assertArrayEquals(release, Files.readAllBytes(partial.toPath()));
    }

    @Test public void corruptOrForeignDownloadIsRefused() throws Exception
    {
        byte[] release = Files.readAllBytes(APK.toPath());
        File served = served();
        // Installed signer 2 against the download's signer 1.
        offer(served, 2);
        byte[] changed = release.clone();
        // Flipping one bit of the last byte is enough for the hash check to refuse the file, and
        // the partial is deleted.
        changed[changed.length - 1] ^= 1;
        Files.write(served.toPath(), changed);
        click("Baixar atualização");
        await("Arquivo corrompido");
        assertFalse(partial.exists());
        // The intact file passes the hash and fails only on the signature.
        Files.write(served.toPath(), release);
        click("Retomar / tentar novamente");
        await("Assinatura do APK não corresponde");
    }

    @Test public void backCancelsDownload() throws Exception
    {
        UpdateActivity activity = offer(APK, 1);
        click("Baixar atualização");
        // Back during a download cancels it and keeps the screen open with a resume choice.
        activity.onBackPressed();
        assertTrue(await("Download cancelado").contains("[Retomar / tentar novamente]"));
        assertFalse(activity.isFinishing());
    }

    private void report(int session, Intent status) throws Exception
    {
        // The action and the request code (the session id) have to match the PendingIntent the
        // activity made; FLAG_NO_CREATE returns null otherwise, so send would throw.
        Intent callback = new Intent(context, InstallReceiver.class).setAction(context.getPackageName() + ".INSTALL_RESULT");
        // send fills the status extras into that broadcast, which reaches InstallReceiver as the
        // installer's answer would.
        PendingIntent.getBroadcast(context, session, callback, PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE)
            .send(context, 0, status);
    }

    @Test public void installAsksPermissionThenReportsInstallerResult() throws Exception
    {
        UpdateActivity activity = offer(APK, 1);
        click("Baixar atualização");
        await("[Autorizar instalação]");
        click("Autorizar instalação");
        // Without the permission the first step opens the system screen for unknown app sources.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(packages).setCanRequestPackageInstalls(true);
        // Granting it and coming back through pause and resume lets the activity go on to the
        // install.
        controller.pause().resume();
        // Robolectric's installer answers the commit at once without a status: a refusal.
        assertTrue(await("Instalação cancelada ou recusada").contains("[Instalar atualização]"));
        int session = packages.getPackageInstaller().getAllSessions().get(0).getSessionId();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        report(session, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm));
        // The broadcast is handled through the main looper, so the test waits until the
        // confirmation screen has been started.
        assertTrue("confirmation", until(() -> shadowOf(activity).peekNextStartedActivity() != null));
        assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
        // A success status after confirmation ends the flow with the installed message.
        report(session, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        await("Atualização instalada");
    }
}
