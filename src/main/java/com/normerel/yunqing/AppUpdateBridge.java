/*
 * Lets a web page in a WebView start an APK update download, follow its progress in a
 * notification, and install it only if the downloaded package carries this app's package name and
 * signers. A JavaScript call to startUpdateDownload hops to the UI thread, where doStartDownload
 * shows a notification, deletes any old file, enqueues the download and then starts both a
 * completion receiver and a one-second progress poll on a main-looper handler. Polling and the
 * receiver share downloadId, progressRunnable and notificationBuilder, and either can end the
 * other. The owner must call onDestroy, or the poll keeps reposting and the receiver stays
 * registered.
 */
package com.normerel.yunqing;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class AppUpdateBridge {
    private static final String CHANNEL_ID = "yunlan_update_channel";
    private static final String APK_FILE_NAME = "yunlan_update.apk";
    private static final int NOTIFICATION_ID = 1001;

    private final Activity activity;
    private final Handler handler;
    private DownloadManager downloadManager;
    /**
     * The value -1 means nothing has been enqueued yet, and updateProgress returns early while it
     * holds. A later enqueue overwrites it, so completion broadcasts for earlier downloads stop
     * matching.
     */
    private long downloadId = -1;
    private Runnable progressRunnable;
    private BroadcastReceiver downloadCompleteReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    public AppUpdateBridge(Activity activity) {
        this.activity = activity;
        // Bound to the main looper, so poll ticks run on the same thread as doStartDownload and
        // the receiver's onReceive, and the shared fields are only touched from that thread.
        this.handler = new Handler(Looper.getMainLooper());
    }

    @JavascriptInterface
    public void startUpdateDownload(final String apkUrl) {
        // WebView runs JavaScript interface calls off the UI thread, so the work is posted to it.
        // A null or empty URL is dropped without telling the page.
        if (activity == null || apkUrl == null || apkUrl.isEmpty()) return;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                doStartDownload(apkUrl);
            }
        });
    }

    private void doStartDownload(String apkUrl) {
        // On API 26 and later a notification posted to a channel that does not exist is not shown,
        // so the channel is created first.
        createNotificationChannel();

        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(activity, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("云岚更新")
                .setContentText("准备下载...")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setProgress(100, 0, false);

        if (notificationManager != null) {
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }

        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        if (downloadManager == null) return;

        // An old copy is removed so that a file found after completion comes from this download.
        File apkFile = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), APK_FILE_NAME);
        if (apkFile.exists()) {
            apkFile.delete();
        }

        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
        request.setTitle("云岚APP更新");
        request.setDescription("正在下载新版本");
        request.setMimeType("application/vnd.android.package-archive");
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(true);
        // The system's own download notification is hidden because this class posts its own under
        // NOTIFICATION_ID.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

        // Set destination to app-specific directory
        request.setDestinationUri(Uri.fromFile(apkFile));

        // downloadId is assigned before the receiver is registered, so any broadcast the receiver
        // sees is compared against this download's id.
        downloadId = downloadManager.enqueue(request);

        registerDownloadCompleteReceiver();
        startProgressPolling();
    }

    private void createNotificationChannel() {
        // Channels only exist from API 26. On older versions the builder's priority controls how
        // the notification is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        NotificationChannel channel = manager.getNotificationChannel(CHANNEL_ID);
        // An existing channel is left as it is, so repeated downloads do not recreate it.
        if (channel != null) return;

        channel = new NotificationChannel(CHANNEL_ID, "APP更新下载", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("显示云岚APP更新下载进度");
        channel.enableVibration(false);
        manager.createNotificationChannel(channel);
    }

    private void registerDownloadCompleteReceiver() {
        // Drops a receiver left over from an earlier download, so at most one receiver is
        // registered.
        unregisterReceiverSafely();
        downloadCompleteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Broadcasts for any other id are ignored, and this receiver stays registered
                // until its own id arrives.
                if (completedId == downloadId) {
                    // Polling stops first, so a late tick cannot overwrite the final notification
                    // that handleDownloadComplete posts.
                    stopProgressPolling();
                    unregisterReceiverSafely();
                    handleDownloadComplete();
                }
            }
        };

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // The three-argument overload that takes an export flag exists from API 33. Older versions
        // use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(downloadCompleteReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(downloadCompleteReceiver, filter);
        }
    }

    /**
     * Unregistering twice throws, so the exception is swallowed and the field is cleared.
     * Completion, failure, a new download and onDestroy can then all call this.
     */
    private void unregisterReceiverSafely() {
        if (downloadCompleteReceiver != null) {
            try {
                activity.unregisterReceiver(downloadCompleteReceiver);
            } catch (Exception ignored) {}
            downloadCompleteReceiver = null;
        }
    }

    private void startProgressPolling() {
        progressRunnable = new Runnable() {
            @Override
            public void run() {
                updateProgress();
                // Reposts itself every second while it is still the current poll, so that
                // stopProgressPolling, also from within updateProgress, or a newer download ends it.
                if (progressRunnable == this) handler.postDelayed(this, 1000);
            }
        };
        // The first query runs one second after the enqueue.
        handler.postDelayed(progressRunnable, 1000);
    }

    private void stopProgressPolling() {
        if (progressRunnable != null) {
            handler.removeCallbacks(progressRunnable);
            progressRunnable = null;
        }
    }

    private void updateProgress() {
        // This guard covers the case where no download has been enqueued or DownloadManager was
        // unavailable.
        if (downloadManager == null || downloadId == -1) return;

        DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
        Cursor cursor = null;
        try {
            cursor = downloadManager.query(query);
            // If the row is missing, the notification is left unchanged and the next tick queries
            // again.
            if (cursor == null || !cursor.moveToFirst()) return;

            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            int bytesDownloaded = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            int totalBytes = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

            // Pending and paused count as in progress. A successful status matches neither branch,
            // because success is handled by the receiver.
            if (status == DownloadManager.STATUS_RUNNING || status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_PENDING) {
                int progress = 0;
                if (totalBytes > 0) {
                    // The product is computed in long arithmetic so it cannot overflow int. For
                    // 30,000,000 of 50,000,000 bytes, 3,000,000,000 / 50,000,000 gives 60. If the
                    // total is unknown (zero or negative), the bar stays at 0.
                    progress = (int) ((long) bytesDownloaded * 100L / totalBytes);
                }

                notificationBuilder.setProgress(100, progress, false)
                        .setContentText(progress + "%");
                if (notificationManager != null) {
                    notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                }
            } else if (status == DownloadManager.STATUS_FAILED) {
                // On failure both polling and the receiver are ended, so neither reports on this
                // download again.
                stopProgressPolling();
                if (notificationManager != null) {
                    notificationBuilder.setProgress(0, 0, false)
                            .setOngoing(false)
                            .setSmallIcon(android.R.drawable.stat_notify_error)
                            .setContentText("下载失败");
                    notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
                }
                unregisterReceiverSafely();
            }
        } catch (Exception ignored) {
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    private void handleDownloadComplete() {
        // This is the same path doStartDownload wrote to, so the file being checked is the one
        // just downloaded.
        File apkFile = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), APK_FILE_NAME);
        // A failed download leaves no file, which the signer check rejects like any other APK.
        if (!isSignedLikeInstalledApp(apkFile)) {
            // The rejected file is deleted, so it cannot be installed later from the same path.
            apkFile.delete();
            if (notificationManager != null) {
                notificationBuilder.setProgress(0, 0, false)
                        .setOngoing(false)
                        .setSmallIcon(android.R.drawable.stat_notify_error)
                        .setContentText("下载失败");
                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            }
            return;
        }

        if (notificationManager != null) {
            notificationBuilder.setProgress(0, 0, false)
                    .setOngoing(false)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setContentText("下载完成，点击安装");
            Intent installIntent = buildInstallIntent(apkFile);
            PendingIntent pendingIntent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // FLAG_IMMUTABLE is available from API 23. With request code 0 and
                // FLAG_UPDATE_CURRENT, a later completion replaces the earlier intent instead of
                // adding a second one.
                pendingIntent = PendingIntent.getActivity(activity, 0, installIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(activity, 0, installIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
            }
            notificationBuilder.setContentIntent(pendingIntent);
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }

        // The installer is also opened directly. If that start throws, the error is ignored and
        // tapping the notification, when one is shown, is the remaining way to install.
        Intent installIntent = buildInstallIntent(apkFile);
        try {
            activity.startActivity(installIntent);
        } catch (Exception ignored) {
        }
    }

    private boolean isSignedLikeInstalledApp(File apkFile) {
        try {
            PackageManager pm = activity.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            // An archive that cannot be parsed, has no signatures, or declares a different package
            // name is rejected before the installed app is queried.
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !activity.getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            // Signers are compared as sets, so order and duplicates do not matter. One identical
            // certificate on each side gives true. A missing file or any lookup error ends in the
            // catch and returns false.
            return installed.signatures != null
                    && new HashSet<>(Arrays.asList(installed.signatures))
                            .equals(new HashSet<>(Arrays.asList(archive.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    private Intent buildInstallIntent(File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(activity,
                    activity.getPackageName() + ".fileprovider",
                    apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        return intent;
    }

    /**
     * Call this when the owning activity is destroyed. Both helpers are no-ops when nothing is
     * running.
     */
    public void onDestroy() {
        stopProgressPolling();
        unregisterReceiverSafely();
    }

    @JavascriptInterface
    public String getAppVersion() {
        return BuildConfig.VERSION_NAME;
    }

    @JavascriptInterface
    public boolean isUpdateAvailable() {
        // Always reports false, so the page learns nothing about availability from this bridge.
        return false;
    }
}
