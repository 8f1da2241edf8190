/*
 * Checks a JSON release manifest from one permitted host, downloads the offered APK into the cache
 * with resume support, checks its size, SHA-256 and signing certificates against the installed
 * app, and hands it to PackageInstaller; when no update is needed it opens the game activity
 * instead. Network, file and session-writing work runs on a single-thread executor, and results
 * reach the views through ui(), which drops them once the activity is finishing or destroyed. The
 * flags downloading, installing, required and waitingPermission decide which buttons show and
 * whether back or openGame may leave. The usual path is onCreate, check, download, offerInstall,
 * install, then installResult, with fail offering a retry of check or download.
 */
package com.lanrodex.update;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class UpdateActivity extends Activity
{
    /**
     * Static, so it outlives this activity instance within the process; once set, onCreate
     * forwards straight to the game without showing the updater.
     */
    private static boolean gameStarted;
    /**
     * Holds the live instance so code outside it can reach installResult; onDestroy clears it only
     * while it still points at this instance, so a newer instance is not dropped.
     */
    static WeakReference<UpdateActivity> active = new WeakReference<>(null);
    /**
     * A single thread means check, download and install tasks run one at a time, in the order they
     * were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Volatile because it is written on the UI thread and polled by the worker's copy loops.
     */
    private volatile boolean cancelled;
    /**
     * Set by connect() and cleared after each request; volatile so cancelDownload and onDestroy
     * can disconnect it from the UI thread and unblock a pending read.
     */
    private volatile HttpURLConnection connection;
    private TextView message;
    private ProgressBar progress;
    private Button primary, secondary;
    private String endpoint, allowedHost;
    private boolean localTest;
    /**
     * Cache file filled by download() and read again by install(), which relies on download having
     * set it first.
     */
    private File partial;
    /**
     * Manifest accepted by check(); once non-null, fail's retry button calls download instead of
     * check.
     */
    private JSONObject release;
    private long currentVersion;
    /**
     * required hides every way into the game; foreground follows onResume/onPause and install()
     * does nothing while it is false.
     */
    private boolean required, downloading, installing, foreground, waitingPermission;

    @Override public void onCreate(Bundle state)
    {
        super.onCreate(state);
        // Once the game has been opened in this process, a recreated updater goes straight back to
        // it.
        if (gameStarted) { openGame(); return; }
        active = new WeakReference<>(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        int pad = dp(24);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.rgb(16, 22, 30));
        TextView title = new TextView(this);
        title.setText("MAU-OT • Atualizações");
        title.setTextColor(Color.rgb(238, 196, 93));
        title.setTextSize(24);
        root.addView(title);
        message = new TextView(this);
        message.setTextColor(Color.WHITE);
        message.setTextSize(17);
        message.setGravity(Gravity.CENTER);
        message.setPadding(0, pad, 0, pad);
        root.addView(message);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        root.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(24)));
        primary = new Button(this);
        primary.setVisibility(View.GONE);
        root.addView(primary);
        secondary = new Button(this);
        secondary.setVisibility(View.GONE);
        root.addView(secondary);
        setContentView(root);
        try
        {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // version() picks the long version code on newer platforms, so later comparisons use
            // the same scale as the manifest.
            currentVersion = version(info);
            JSONObject config;
            // The bundled config is capped at 8192 bytes by readAll.
            try(InputStream input = getAssets().open("native-update.json"))
                { config = new JSONObject(new String(readAll(input, 8192), "UTF-8")); }
            endpoint = config.getString("manifest");
            // Local test mode needs both one specific package name and the localTest flag; either
            // alone keeps production rules.
            localTest = getPackageName().equals("com.fazendotibia.client.voicelocal") &&
                config.optBoolean("localTest", false);
            // Every URL later passed to safeUrl must match this host exactly.
            allowedHost = localTest ? "127.0.0.1" : "updates.example";
            // Validating the manifest address here makes a bad config fail before any network
            // access.
            safeUrl(endpoint);
            // A minimum version remembered from an earlier manifest keeps the update mandatory offline
            required = getPreferences(MODE_PRIVATE).getLong("minimumVersion", 0L) > currentVersion;
            check();
        }
        catch(Exception error) { fail("Não foi possível verificar a atualização.", error); }
    }

    @Override public void onResume()
    {
        super.onResume();
        foreground = true;
        // Runs on return from the unknown-sources settings screen opened by offerInstall; the flag
        // is cleared first so a later resume does not repeat it.
        if (waitingPermission)
        {
            waitingPermission = false;
            if (canInstall()) install();
            else offerInstall("A autorização não foi concedida. Nenhum arquivo do jogo foi alterado.");
        }
    }

    @Override public void onPause() { foreground = false; super.onPause(); }

    @Override public void onDestroy()
    {
        // Setting cancelled and disconnecting make a running download loop stop; shutdownNow then
        // interrupts the worker and discards queued tasks.
        cancelled = true;
        HttpURLConnection current = connection;
        if (current != null) current.disconnect();
        worker.shutdownNow();
        if (active.get() == this) active.clear();
        super.onDestroy();
    }

    @Override public void onBackPressed()
    {
        // Back during a download cancels it; with a mandatory update or an install in progress,
        // back does nothing.
        if (downloading) cancelDownload();
        else if (!required && !installing) openGame();
    }

    /**
     * Any thread may call this; the check runs on the UI thread right before the work, so late
     * results after finish are ignored.
     */
    private void ui(Runnable work) { runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) work.run(); }); }

    private void status(String value) { ui(() -> message.setText(value)); }

    private void button(Button view, String label, Runnable action)
    {
        view.setText(label);
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(ignored -> action.run());
    }

    /**
     * Touches views directly, so callers must already be on the UI thread.
     */
    private void busy(String value)
    {
        message.setText(value);
        progress.setIndeterminate(true);
        primary.setVisibility(View.GONE);
        secondary.setVisibility(View.GONE);
    }

    private void check()
    {
        // Clears a cancel left by an earlier attempt so this check can run.
        cancelled = false;
        busy("Verificando a versão do aplicativo…");
        worker.execute(() ->
        {
            try
            {
                HttpURLConnection stream = connect(endpoint);
                // The manifest read gets 8 seconds, overriding the 15 seconds set in connect.
                stream.setReadTimeout(8000);
                JSONObject result;
                // The connection is disconnected and cleared even when the status or body read
                // throws.
                try
                {
                    if (stream.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + stream.getResponseCode());
                    try(InputStream input = stream.getInputStream())
                        { result = new JSONObject(new String(readAll(input, 64 * 1024), "UTF-8")); }
                }
                finally { stream.disconnect(); connection = null; }
                // Only schema 1 is understood; any other value aborts with an error.
                if (result.getInt("schema") != 1) throw new IOException("Formato não suportado");
                if (!result.getBoolean("available"))
                {
                    // With no update offered but a remembered minimum above the installed version,
                    // the game cannot be opened.
                    if (required) throw new IOException("Atualização obrigatória indisponível");
                    ui(this::openGame);
                    return;
                }
                if (!result.getString("package").equals(getPackageName()))
                    throw new IOException("Pacote incompatível");
                long version = result.getLong("versionCode");
                long minimum = result.getLong("minimumVersion");
                long size = result.getLong("size");
                // Example: minimum 12 with versionCode 10 is rejected; size must lie from 1024
                // bytes up to 471859200 bytes (450 MiB).
                if (version <= 0 || version > Integer.MAX_VALUE || minimum < 0 || minimum > version ||
                    size < 1024 || size > 450L * 1024 * 1024)
                    throw new IOException("Dados inválidos");
                // Only lowercase hex of exactly 64 characters passes, matching the format hex()
                // produces.
                if (!result.getString("sha256").matches("[a-f0-9]{64}"))
                    throw new IOException("Hash inválido");
                safeUrl(result.getString("url"));
                // Outside test mode the download path must also start with /downloads/.
                if (!localTest && !new URL(result.getString("url")).getPath().startsWith("/downloads/"))
                    throw new IOException("Caminho inválido");
                release = result;
                // The minimum is stored before the version comparison, so it is kept even when no
                // newer version follows.
                getPreferences(MODE_PRIVATE).edit().putLong("minimumVersion", minimum).apply();
                required = minimum > currentVersion;
                // An offered version not above the installed one is treated as up to date.
                if (version <= currentVersion) { ui(this::openGame); return; }
                ui(() ->
                {
                    progress.setIndeterminate(false);
                    progress.setProgress(0);
                    // Integer division rounds down: 157286400 bytes shows as 150 MB.
                    message.setText("Nova versão " + version + " disponível (" + size / 1024 / 1024
                        + " MB).\nSuas configurações serão mantidas. Não desinstale o jogo.");
                    button(primary, "Baixar atualização", this::download);
                    if (!required) button(secondary, "Agora não — abrir jogo", this::openGame);
                });
            }
            catch(Exception error) { fail("Não foi possível consultar a atualização.", error); }
        });
    }

    /**
     * Rejects any URL whose host differs from allowedHost or that carries user info or a fragment;
     * test mode requires http on port 19390, otherwise https on the default port or 443.
     */
    private URL safeUrl(String value) throws Exception
    {
        URL url = new URL(value);
        if (!url.getHost().equals(allowedHost) || url.getUserInfo() != null || url.getRef() != null)
            throw new IOException("Endereço não autorizado");
        if (localTest)
        {
            if (!url.getProtocol().equals("http") || url.getPort() != 19390)
                throw new IOException("Endereço de teste inválido");
        }
        else if (!url.getProtocol().equals("https") ||
            (url.getPort() != -1 && url.getPort() != 443))
            throw new IOException("HTTPS obrigatório");
        return url;
    }

    private HttpURLConnection connect(String value) throws Exception
    {
        HttpURLConnection stream = (HttpURLConnection) safeUrl(value).openConnection();
        connection = stream;
        // Redirects are not followed, so a response cannot move the request to a host safeUrl
        // never checked.
        stream.setInstanceFollowRedirects(false);
        stream.setConnectTimeout(8000);
        stream.setReadTimeout(15000);
        stream.setRequestProperty("User-Agent", "LanroDex-Native-Updater/1");
        // Identity encoding keeps Content-Length equal to the file bytes, which the range and size
        // checks rely on.
        stream.setRequestProperty("Accept-Encoding", "identity");
        stream.setUseCaches(false);
        return stream;
    }

    private void download()
    {
        cancelled = false;
        downloading = true;
        busy("Preparando o download…");
        // The secondary button becomes the cancel control while the worker runs.
        button(secondary, "Cancelar download", this::cancelDownload);
        worker.execute(() ->
        {
            try
            {
                File cache = new File(getCacheDir(), "apk-update");
                if (!cache.isDirectory() && !cache.mkdirs()) throw new IOException("Cache indisponível");
                partial = new File(cache, "update.part");
                File marker = new File(cache, "sha256");
                String expected = release.getString("sha256");
                long expectedSize = release.getLong("size");
                String saved = "";
                if (marker.isFile()) try(InputStream input = new FileInputStream(marker))
                    { saved = new String(readAll(input, 128), "UTF-8"); }
                // A partial file from another release cannot be resumed
                if (!expected.equals(saved) || partial.length() > expectedSize)
                {
                    if (partial.exists() && !partial.delete()) throw new IOException("Não foi possível renovar o cache");
                }
                // The marker is rewritten before downloading so a later attempt knows which
                // release the partial file belongs to.
                try(FileOutputStream output = new FileOutputStream(marker)) { output.write(expected.getBytes("UTF-8")); }
                long completed = partial.length();
                // Example: a 100 MB release with 40 MB already saved needs 2*100-40+64 = 224 MB
                // free, covering the rest of the file plus room for the installer copy.
                long space = 2 * expectedSize - completed + 64L * 1024 * 1024;
                if (cache.getUsableSpace() < space)
                    throw new IOException("Espaço insuficiente. Libere espaço no celular e tente novamente.");
                // A file already at full length skips the network and goes straight to
                // verification.
                if (completed < expectedSize)
                {
                    HttpURLConnection stream = connect(release.getString("url"));
                    if (completed > 0) stream.setRequestProperty("Range", "bytes=" + completed + "-");
                    try
                    {
                        int result = stream.getResponseCode();
                        if (result == HttpURLConnection.HTTP_PARTIAL)
                        {
                            // Example: 1000 bytes saved of 5000 expects exactly "bytes
                            // 1000-4999/5000"; any other range is refused.
                            String range = "bytes " + completed + "-" + (expectedSize - 1) + "/" + expectedSize;
                            if (!range.equals(stream.getHeaderField("Content-Range")))
                                throw new IOException("Retomada inválida");
                        }
                        else if (result == HttpURLConnection.HTTP_OK) completed = 0;
                        else throw new IOException("HTTP " + result);
                        String rawLength = stream.getHeaderField("Content-Length");
                        long remaining = rawLength == null ? -1 : Long.parseLong(rawLength);
                        // A missing Content-Length is accepted; a present one must equal the bytes
                        // still needed.
                        if (remaining >= 0 && remaining != expectedSize - completed)
                            throw new IOException("Tamanho de download divergente");
                        try(InputStream input = stream.getInputStream();
                            FileOutputStream output = new FileOutputStream(partial, completed > 0))
                        {
                            byte[] buffer = new byte[64 * 1024];
                            long lastUi = 0;
                            int read;
                            while ((read = input.read(buffer)) != -1)
                            {
                                // Checked per chunk so cancelDownload or onDestroy stops the loop
                                // without waiting for the stream to end.
                                if (cancelled) throw new InterruptedIOException("Cancelado");
                                completed += read;
                                // Stops before writing, so the file never grows past the announced
                                // size.
                                if (completed > expectedSize) throw new IOException("Download excedeu o limite");
                                output.write(buffer, 0, read);
                                // UI updates are throttled to one per 250 ms; example: 25 MB of
                                // 100 MB sets progress to 25.
                                if (SystemClock.elapsedRealtime() - lastUi > 250)
                                {
                                    lastUi = SystemClock.elapsedRealtime();
                                    // The lambda needs an effectively final copy of the running
                                    // count.
                                    long completedFinal = completed;
                                    ui(() ->
                                    {
                                        progress.setIndeterminate(false);
                                        progress.setProgress((int)(completedFinal * 100 / expectedSize));
                                        message.setText("Baixando: " + completedFinal / 1024 / 1024
                                            + " / " + expectedSize / 1024 / 1024 + " MB");
                                    });
                                }
                            }
                            // Syncing before the length check makes the bytes durable for a later
                            // resume or install.
                            output.getFD().sync();
                            if (completed != expectedSize) throw new IOException("Download interrompido. Você pode retomar.");
                        }
                    }
                    finally { stream.disconnect(); connection = null; }
                }
                // Catches a cancel that arrived after the loop ended or when the network step was
                // skipped.
                if (cancelled) throw new InterruptedIOException("Cancelado");
                status("Verificando integridade e assinatura…");
                // The whole file is hashed; on a mismatch it is deleted so the next attempt starts
                // from zero.
                if (partial.length() != expectedSize || !digest(partial).equals(expected))
                {
                    partial.delete();
                    throw new IOException("Arquivo corrompido. Baixe novamente.");
                }
                verifyApk(partial);
                // downloading is cleared on the UI thread before the install offer, so back and
                // openGame work again.
                ui(() -> { downloading = false; offerInstall("Download verificado. O Android atualizará o aplicativo sem apagar suas configurações. Depois, reabra o Mau-OT."); });
            }
            catch(Exception error)
            {
                // Failure also clears downloading so the retry buttons can be used.
                ui(() -> downloading = false);
                fail(cancelled ? "Download cancelado. Você pode retomar depois." :
                    "A atualização não foi instalada.", error);
            }
        });
    }

    private void cancelDownload()
    {
        // Only sets the flag and disconnects; the worker's catch reports the cancellation through
        // fail.
        cancelled = true;
        HttpURLConnection stream = connection;
        if (stream != null) stream.disconnect();
        secondary.setEnabled(false);
        message.setText("Cancelando…");
    }

    private void verifyApk(File apk) throws Exception
    {
        PackageManager manager = getPackageManager();
        // API 28 and later read signing certificates, older releases the legacy signatures field;
        // certificates() reads the matching field.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES :
            PackageManager.GET_SIGNATURES;
        PackageInfo downloaded = manager.getPackageArchiveInfo(apk.getPath(), flags);
        PackageInfo installed = manager.getPackageInfo(getPackageName(), flags);
        // The archive must name this package, carry exactly the manifest's versionCode and be
        // newer than what is installed.
        if (downloaded == null || !getPackageName().equals(downloaded.packageName) ||
            version(downloaded) != release.getLong("versionCode") || version(downloaded) <= version(installed))
            throw new IOException("APK incompatível ou antigo");
        // Signer sets must match exactly, compared as sets of certificate hashes.
        if (!certificates(downloaded).equals(certificates(installed)))
            throw new IOException("Assinatura do APK não corresponde ao aplicativo instalado");
    }

    /**
     * Returns the lowercase hex SHA-256 of each signer certificate; no signers throws instead of
     * returning an empty set.
     */
    private static Set<String> certificates(PackageInfo info) throws Exception
    {
        Signature[] signatures;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            signatures = info.signingInfo.getApkContentsSigners();
        else
            signatures = info.signatures;
        Set<String> result = new HashSet<>();
        if (signatures == null || signatures.length == 0) throw new IOException("APK sem assinatura");
        for (Signature signature : signatures)
            result.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        return result;
    }

    /**
     * Before API 26 no per-app install permission exists, so installing is always allowed.
     */
    private boolean canInstall() { return Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls(); }

    private void offerInstall(String value)
    {
        progress.setIndeterminate(false);
        progress.setProgress(100);
        message.setText(value);
        secondary.setEnabled(true);
        // The label reflects permission at offer time, but the click checks again before choosing
        // install or the settings screen.
        button(primary, canInstall() ? "Instalar atualização" : "Autorizar instalação", () ->
        {
            if (canInstall()) install();
            else
            {
                // onResume continues once the user returns from the settings screen
                waitingPermission = true;
                try
                {
                    startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName())));
                }
                catch(Exception error)
                {
                    // The flag is reset so onResume does not react to a settings screen that never
                    // opened.
                    waitingPermission = false;
                    fail("Abra as configurações do Android para autorizar este aplicativo.", error);
                }
            }
        });
        // A mandatory update hides the way into the game entirely.
        if (!required) button(secondary, "Instalar depois — abrir jogo", this::openGame);
        else secondary.setVisibility(View.GONE);
    }

    private void install()
    {
        // Guards against a second session from a repeated click or resume.
        if (!foreground || installing) return;
        installing = true;
        busy("Preparando a instalação segura…");
        worker.execute(() ->
        {
            PackageInstaller installer = getPackageManager().getPackageInstaller();
            int sessionId = -1;
            try
            {
                // The file is hashed and checked again because it sat in the cache between
                // download and install.
                if (!partial.isFile() || !digest(partial).equals(release.getString("sha256")))
                    throw new IOException("Arquivo de instalação alterado");
                verifyApk(partial);
                PackageInstaller.SessionParams params =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
                params.setAppPackageName(getPackageName());
                params.setSize(partial.length());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
                sessionId = installer.createSession(params);
                // The APK is streamed into the session as base.apk, and the session is closed
                // before commit.
                try(PackageInstaller.Session session = installer.openSession(sessionId);
                    InputStream input = new FileInputStream(partial);
                    OutputStream output = session.openWrite("base.apk", 0, partial.length()))
                {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = input.read(buffer)) != -1)
                    {
                        if (cancelled) throw new InterruptedIOException();
                        output.write(buffer, 0, read);
                    }
                    // fsync makes sure the session holds all written bytes before it is committed.
                    session.fsync(output);
                }
                // Copy so the UI lambda can capture the session id.
                int completedSession = sessionId;
                ui(() ->
                {
                    try
                    {
                        // Commit happens only while the activity is visible; otherwise the session
                        // is abandoned below.
                        if (!foreground || isFinishing())
                            throw new IOException("Volte ao aplicativo para instalar");
                        Intent callback = new Intent(this, InstallReceiver.class)
                            .setAction(getPackageName() + ".INSTALL_RESULT");
                        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                        // The installer adds status extras to this intent, which needs a mutable
                        // PendingIntent on API 31 and later.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) flags |= PendingIntent.FLAG_MUTABLE;
                        // Using the session id as request code keeps one PendingIntent per
                        // session.
                        PendingIntent result = PendingIntent.getBroadcast(this, completedSession,
                            callback, flags);
                        try(PackageInstaller.Session session = installer.openSession(completedSession))
                            { session.commit(result.getIntentSender()); }
                    }
                    catch(Exception error)
                    {
                        installer.abandonSession(completedSession);
                        installing = false;
                        fail("Instalação não iniciada.", error);
                    }
                });
            }
            catch(Exception error)
            {
                // A session created before the failure is abandoned so it does not linger.
                if (sessionId >= 0) installer.abandonSession(sessionId);
                ui(() -> installing = false);
                fail("Instalação não iniciada.", error);
            }
        });
    }

    /**
     * Reads the status from a PackageInstaller result intent and moves the UI to confirmation,
     * success or a renewed install offer.
     */
    void installResult(Intent intent)
    {
        // A missing status counts as failure, which leads to the renewed offer.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        Log.i("LanroDexUpdate", "Installer status=" + status);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION)
        {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // The system confirmation screen opens only while visible; otherwise the offer is
            // shown again for a later tap.
            if (confirm != null && foreground)
            {
                try { startActivity(confirm); } catch(Exception error)
                {
                    installing = false;
                    fail("Não foi possível abrir a confirmação.", error);
                }
            }
            else
            {
                installing = false;
                offerInstall("Volte ao aplicativo e confirme a instalação.");
            }
        }
        else if (status == PackageInstaller.STATUS_SUCCESS)
        {
            installing = false;
            // installing is already false, so back and openGame work again.
            status("Atualização instalada. Reabra o Mau-OT.");
        }
        else
        {
            installing = false;
            offerInstall("Instalação cancelada ou recusada pelo Android. A versão atual foi mantida.");
        }
    }

    /**
     * Logs from any thread; the UI part goes through ui(). Retry calls check until a manifest was
     * accepted, download after that.
     */
    private void fail(String prefix, Exception error)
    {
        Log.w("LanroDexUpdate", prefix + " " + error.getMessage());
        ui(() ->
        {
            progress.setIndeterminate(false);
            secondary.setEnabled(true);
            message.setText(prefix + "\n" + (error.getMessage() == null ? "" : error.getMessage()));
            button(primary, release == null ? "Tentar novamente" : "Retomar / tentar novamente",
                release == null ? this::check : this::download);
            if (!required) button(secondary, "Continuar com a versão instalada", this::openGame);
            else secondary.setVisibility(View.GONE);
        });
    }

    private void openGame()
    {
        // Leaving is refused during a download or install so the worker is not abandoned midway.
        if (downloading || installing) return;
        gameStarted = true;
        cancelled = true;
        // The target class is named by string; CLEAR_TOP with SINGLE_TOP reuses an existing
        // instance above which activities are cleared.
        startActivity(new Intent().setClassName(this, "com.valbezo.MainActivity")
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        finish();
    }

    /**
     * Example: 24 at density 2.0 gives 48 pixels; the cast truncates fractions.
     */
    private int dp(int value) { return (int)(value * getResources().getDisplayMetrics().density); }

    private static long version(PackageInfo info)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return info.getLongVersionCode();
        return info.versionCode;
    }

    /**
     * Throws once the total would pass maximum; example: 8000 bytes held and a 4096-byte read give
     * 12096, over a limit of 8192.
     */
    private static byte[] readAll(InputStream input, int maximum) throws IOException
    {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = input.read(buffer)) != -1)
        {
            if (output.size() + read > maximum) throw new IOException("Resposta excedeu o limite");
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    /**
     * Streams the file in 64 KB chunks, so large APKs are not loaded into memory.
     */
    private static String digest(File file) throws Exception
    {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try(InputStream input = new FileInputStream(file))
        {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    private static String hex(byte[] bytes)
    {
        StringBuilder result = new StringBuilder();
        // Masking with 255 turns a signed byte like -1 into 255, giving "ff" instead of a negative
        // value.
        for (byte value : bytes) result.append(String.format(Locale.ROOT, "%02x", value & 255));
        return result.toString();
    }
}
