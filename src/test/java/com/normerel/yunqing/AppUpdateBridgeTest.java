/*
 * Robolectric tests that drive the bridge the way the page does: each call comes from a background
 * thread, and then the main looper is idled so any work it posted runs. Progress is faked by
 * editing the newest shadow download request and advancing the clock. Completion is faked by
 * sending the download-complete broadcast. Results are read from notification 1001, the registered
 * receivers and the next started activity. Signature checks rely on signApk presetting both the
 * archive info and the installed app's signatures in the shadow package manager.
 */
package com.normerel.yunqing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppUpdateBridgeTest.DeviceDownloadManager.class)
public class AppUpdateBridgeTest {
    private static final String APK_URL = "http://localhost:8080/yunlan.apk";

    /**
     * A device's download cursor answers getInt for the size columns too; Robolectric's answers
     * them only through getLong.
     */
    @Implements(DownloadManager.class)
    public static class DeviceDownloadManager extends ShadowDownloadManager {
        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            // Wraps the stock shadow cursor so that only getInt changes and every other call
            // passes through.
            return new CursorWrapper(super.query(query)) {
                @Override
                public int getInt(int column) {
                    // Column indexes are looked up on each call, and any other column keeps the
                    // stock getInt behaviour.
                    if (column == getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                            || column == getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)) {
                        // The narrowing cast is exact here because the largest size the tests use,
                        // 80,000,000, is below Integer.MAX_VALUE.
                        return (int) getLong(column);
                    }
                    return super.getInt(column);
                }
            };
        }
    }

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private AppUpdateBridge bridge;
    private ShadowDownloadManager downloads;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        // setup() runs create, start and resume, so onCreate has already built the WebView and the
        // bridge.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // MainActivity passes the WebView to setContentView, so it is the only child of the
        // content frame.
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // This is the same instance onCreate registered, so the test sees the bridge's own state.
        bridge = (AppUpdateBridge) shadowOf(webView).getJavascriptInterface("AppUpdateBridge");
        downloads = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Calls the bridge from another thread, as the page's JavaScript does, then runs the UI thread. */
    private void startUpdateDownload(String apkUrl) throws InterruptedException {
        // join makes sure the call has returned before idling, so anything it posted to the main
        // thread is already queued when idle() runs.
        Thread page = new Thread(() -> bridge.startUpdateDownload(apkUrl));
        page.start();
        page.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowDownloadManager.ShadowRequest request() {
        // Always returns the newest request, so after two enqueues the helpers act on the second.
        return shadowOf(downloads.getRequest(downloads.getRequestCount() - 1));
    }

    private void setProgress(int status, long bytes, long total, int seconds) {
        ShadowDownloadManager.ShadowRequest request = request();
        request.setStatus(status);
        request.setBytesSoFar(bytes);
        request.setTotalSize(total);
        // Advancing the clock lets the bridge's scheduled polling read the new values, and the
        // tests expect a change within one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private String notificationText() {
        return shadowOf(notifications).getNotification(1001).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private boolean receiverRegistered() {
        return shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    private File apkFile() {
        // Must match the destination the bridge passes to the request, as the enqueue test
        // asserts.
        return new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "yunlan_update.apk");
    }

    /** Gives the downloaded APK this package's name and signer, and the installed app its own signer. */
    private void signApk(String archiveSigner) throws Exception {
        try (FileOutputStream out = new FileOutputStream(apkFile())) {
            // Only the file's existence matters, because the package manager answers for this path
            // with the info preset below.
            out.write(new byte[] {'P', 'K'});
        }
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.signatures = new Signature[] {new Signature(archiveSigner)};
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(apkFile().getAbsolutePath(), archive);
        // The installed app's signer is fixed at this value, so signApk("c0ffee") matches and any
        // other argument does not.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures =
                new Signature[] {new Signature("c0ffee")};
    }

    private void completeDownload(long id) {
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling delivers the broadcast to the bridge's receiver before the caller checks the
        // results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadEnqueuesTheApkAndNotifies() throws Exception {
        // An empty URL must be ignored, with no request and no notification.
        startUpdateDownload("");
        assertEquals(0, downloads.getRequestCount());
        assertNull(shadowOf(notifications).getNotification(1001));

        startUpdateDownload(APK_URL);
        assertEquals(1, downloads.getRequestCount());
        assertEquals(Uri.parse(APK_URL), request().getUri());
        assertEquals(Uri.fromFile(apkFile()), request().getDestination());
        assertEquals("application/vnd.android.package-archive", request().getMimeType());
        assertEquals("yunlan_update_channel", shadowOf(notifications).getNotification(1001).getChannelId());
        assertEquals("准备下载...", notificationText());
        assertTrue(receiverRegistered());
    }

    @Test
    public void progressShowsPercentUntilFailureStopsPolling() throws Exception {
        startUpdateDownload(APK_URL);
        setProgress(DownloadManager.STATUS_RUNNING, 50_000_000L, 80_000_000L, 1);
        // 50,000,000 of 80,000,000 is 62.5 percent, and the expected "62%" shows that the fraction
        // is truncated, not rounded.
        assertEquals("62%", notificationText());
        setProgress(DownloadManager.STATUS_PAUSED, 50_000_000L, -1L, 1);
        // A total of -1 means the size is unknown, and the expected text is then 0%.
        assertEquals("0%", notificationText());

        setProgress(DownloadManager.STATUS_FAILED, 0L, 80_000_000L, 1);
        assertEquals("下载失败", notificationText());
        // Failure unregisters the completion receiver.
        assertFalse(receiverRegistered());
        // Five more seconds of running progress leave the failure text unchanged, which shows that
        // polling stopped.
        setProgress(DownloadManager.STATUS_RUNNING, 50_000_000L, 80_000_000L, 5);
        assertEquals("下载失败", notificationText());
    }

    @Test
    public void completionOfThisDownloadInstallsAnApkSignedLikeTheApp() throws Exception {
        startUpdateDownload(APK_URL);
        startUpdateDownload(APK_URL);
        signApk("c0ffee");
        // The id one past the newest request belongs to no enqueued download, so the broadcast
        // must be ignored: the text keeps its initial value and nothing is started.
        completeDownload(request().getId() + 1);
        assertEquals("准备下载...", notificationText());
        assertNull(shadowOf(activity).getNextStartedActivity());

        completeDownload(request().getId());
        assertEquals("下载完成，点击安装", notificationText());
        assertNotNull(shadowOf(notifications).getNotification(1001).contentIntent);
        // The install goes through a FileProvider content URI with a read grant, so the installer
        // can read the APK.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.normerel.yunqing.fileprovider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Exactly one activity is started per completion.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void completionDeletesAnApkWithOtherSigners() throws Exception {
        startUpdateDownload(APK_URL);
        // No file was written, so a completion without an APK counts as a failure.
        completeDownload(request().getId());
        assertEquals("下载失败", notificationText());

        startUpdateDownload(APK_URL);
        signApk("badbad");
        completeDownload(request().getId());
        // An APK whose signer differs from the installed app's is deleted, not installed.
        assertFalse(apkFile().exists());
        assertEquals("下载失败", notificationText());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void destroyStopsPollingAndRemovesTheReceiver() throws Exception {
        startUpdateDownload(APK_URL);
        // Destroying the activity runs the bridge's onDestroy.
        controller.pause().stop().destroy();
        assertFalse(receiverRegistered());
        // Two seconds of progress after destroy leave the initial text in place, so polling ended
        // with the activity.
        setProgress(DownloadManager.STATUS_RUNNING, 50_000_000L, 80_000_000L, 2);
        assertEquals("准备下载...", notificationText());
    }
}
