/*
 * Exercises MainActivity's startup checks using configs built by StartupJobsTest's helpers. It
 * covers the ban check, answered by a MockWebServer, and the app update dialog in its forced and
 * optional forms. Each test starts an activity with a config, waits for or reads the latest
 * AlertDialog and clicks its buttons. It then checks what was started, toasted or requested. The
 * last test sends a download-complete broadcast and checks that the APK is installed only when its
 * archive signature matches the installed package's.
 */
package com.pelmezo.skplayerzone;

import static com.pelmezo.skplayerzone.StartupJobsTest.click;
import static com.pelmezo.skplayerzone.StartupJobsTest.config;
import static com.pelmezo.skplayerzone.StartupJobsTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BanCheckAndUpdateTest {

    /** Stands in for the app's servers; started before each test and shut down after it. */
    @Rule
    public final MockWebServer server = new MockWebServer();

    /**
     * The required minimum version 5 means every answer that lets startup continue ends at an
     * Update Required dialog, which the second test relies on.
     */
    private JSONObject banConfig(String banUrl) throws Exception {
        return config("https://portal.test/index.php").put("bancheck_url", banUrl)
                .put("app_update", new JSONObject().put("min_required_version_code", 5));
    }

    /**
     * The latest-dialog slot keeps the dialog from an earlier pass, so the wait is for a different
     * instance. runUntil keeps the main looper turning while the ban-check answer is posted back
     * to it.
     */
    private static AlertDialog awaitDialogAfter(AlertDialog previous) {
        AppHost.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != previous, 5000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(previous, dialog);
        return dialog;
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    @Test
    public void bannedDeviceGetsTheSuspensionDialogAndNoSite() throws Exception {
        // The queued answer bans the device with its own message, which the dialog must show
        // instead of the default suspension text.
        server.enqueue(new MockResponse().setBody("{\"banned\":true,\"message\":\"Cheating detected\"}"));
        MainActivity main = start(banConfig(server.url("/ban.php?v=1").toString()));
        AlertDialog dialog = awaitDialogAfter(null);

        // The request keeps the ban URL's own v=1 parameter and adds device_id with the id the
        // device was given at start.
        HttpUrl requested = server.takeRequest(1, TimeUnit.SECONDS).getRequestUrl();
        assertEquals("device-1", requested.queryParameter("device_id"));
        assertEquals("1", requested.queryParameter("v"));
        assertTrue(main.deviceBanned);
        assertEquals("Account Suspended", title(dialog));
        assertEquals("Cheating detected", shadowOf(dialog).getMessage().toString());
        assertFalse(shadowOf(dialog).isCancelable());
        // No permission request and nothing loaded by loadWebsite show that the ban halts startup
        // and keeps the site from loading while deviceBanned is set.
        assertNull(shadowOf(main).getLastRequestedPermission());
        main.loadWebsite();
        assertNull(AppHost.loadedUrl(main));

        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("https://portal.test/help.php", view.getDataString());
    }

    @Test
    public void notBannedFailedOrUnreadableAnswersGoOnToTheUpdateCheck() throws Exception {
        // These are four answers that do not ban: an explicit false, a 503, a non-JSON body, and
        // null. The null case points at port 1 on localhost so the connection fails. Each of them
        // must still lead to the update check.
        MockResponse[] answers = {
                new MockResponse().setBody("{\"banned\":false}"),
                new MockResponse().setResponseCode(503),
                new MockResponse().setBody("<html>maintenance</html>"),
                null,
        };
        AlertDialog previous = null;
        for (MockResponse answer : answers) {
            String banUrl = "http://127.0.0.1:1/ban.php";
            // Only real answers are queued, so the null case never touches the server.
            if (answer != null) {
                server.enqueue(answer);
                banUrl = server.url("/ban.php").toString();
            }
            MainActivity main = start(banConfig(banUrl));
            // Each pass starts a new activity, so its dialog must differ from the one the previous
            // pass saw.
            AlertDialog dialog = awaitDialogAfter(previous);
            assertEquals("Update Required", title(dialog));
            assertFalse(main.deviceBanned);
            previous = dialog;
        }
    }

    @Test
    public void forcedUpdateHasNoLaterButtonAndStopsStartUp() throws Exception {
        // Required minimum version 2 forces the update. The Later button is hidden, the dialog
        // cannot be cancelled, and no permission request follows.
        MainActivity main = start(config("https://portal.test/index.php").put("app_update",
                new JSONObject().put("min_required_version_code", 2).put("update_url", "https://store.test/app")));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update Required", title(dialog));
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(dialog).isCancelable());
        assertNull(shadowOf(main).getLastRequestedPermission());

        // The positive button opens update_url as the data of the started activity.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://store.test/app", shadowOf(main).getNextStartedActivity().getDataString());

        // Only latest_version_code and force_update true are given, and this also yields the
        // forced dialog, so the flag alone makes an available update required.
        MainActivity flagged = start(config("https://portal.test/index.php").put("app_update",
                new JSONObject().put("latest_version_code", 2).put("force_update", true)));
        AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(dialog, forced);
        assertEquals("Update Required", title(forced));
        assertNull(shadowOf(flagged).getLastRequestedPermission());
    }

    @Test
    public void optionalUpdateOffersDownloadAndWebsiteWhileStartUpGoesOn() throws Exception {
        // A newer latest version without a minimum gives the optional form: a Later button, with
        // startup going on to the permission request.
        MainActivity main = start(config("https://portal.test/index.php").put("app_update", new JSONObject()
                .put("latest_version_code", 2)
                .put("download_url", "https://files.test/app.apk")
                .put("website_url", "https://site.test/get")));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Update Available", title(dialog));
        assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        assertNotNull(shadowOf(main).getLastRequestedPermission());

        // The neutral button opens website_url, and the positive button then starts a
        // DownloadManager request for download_url whose id the activity keeps in downloadId.
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("https://site.test/get", shadowOf(main).getNextStartedActivity().getDataString());

        click(dialog, AlertDialog.BUTTON_POSITIVE);
        DownloadManager downloads = main.getSystemService(DownloadManager.class);
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(downloads).getRequest(main.downloadId));
        assertEquals("https://files.test/app.apk", request.getUri().toString());
    }

    @Test
    public void missingUpdateUrlGivesTheNotConfiguredToast() throws Exception {
        // The config has only a minimum version and no URL to open, so the positive button can
        // only show a toast.
        start(config("https://portal.test/index.php").put("app_update",
                new JSONObject().put("min_required_version_code", 2)));
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Update URL not configured", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateUrlThatNoAppOpensGivesTheUnableToOpenToast() throws Exception {
        MainActivity main = start(config("https://portal.test/index.php").put("app_update", new JSONObject()
                .put("min_required_version_code", 9).put("update_url", "nothing-opens-this://update")));
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, so
        // the unopenable scheme reaches the activity's error toast.
        shadowOf(main.getApplication()).checkActivities(true);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("Unable to open the update", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void completedDownloadIsInstalledOnlyWhenSignedLikeTheApp() throws Exception {
        MainActivity main = start(config("https://portal.test/index.php"));
        // Starting the download directly gives a downloadId. The test marks it successful and
        // writes three bytes to the file name where the app looks for the update APK.
        main.startApkDownload("https://files.test/app.apk");
        DownloadManager downloads = main.getSystemService(DownloadManager.class);
        ShadowDownloadManager.ShadowRequest request = Shadow.extract(shadowOf(downloads).getRequest(main.downloadId));
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        File apk = new File(main.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "skplayerzone_update.apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(new byte[]{1, 2, 3});
        }
        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, main.downloadId);
        // Clearing earlier starts means the null check below sees only what the first broadcast
        // starts.
        shadowOf(main).clearNextStartedActivities();

        // With no signatures set on the package or the archive, verification fails: a toast
        // appears and no install activity starts.
        main.sendBroadcast(complete);
        ShadowLooper.idleMainLooper();
        assertEquals("Downloaded file could not be verified", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // The installed package and the archive at the APK's path get the same signature. An
        // installer activity is registered for the APK MIME type so the VIEW intent can resolve.
        PackageManager pm = main.getPackageManager();
        Signature appSignature = new Signature("0a0b0c");
        shadowOf(pm).getInternalMutablePackageInfo(main.getPackageName()).signatures = new Signature[]{appSignature};
        PackageInfo archive = new PackageInfo();
        archive.packageName = main.getPackageName();
        archive.signatures = new Signature[]{appSignature};
        shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
        ComponentName installer = new ComponentName("com.android.packageinstaller", "InstallActivity");
        shadowOf(pm).addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataType("application/vnd.android.package-archive");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addIntentFilterForActivity(installer, filter);

        // With matching signatures the broadcast starts a VIEW intent with the APK MIME type and a
        // content URI under the app's FileProvider authority.
        main.sendBroadcast(complete);
        ShadowLooper.idleMainLooper();
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.pelmezo.skplayerzone.fileprovider", install.getData().getAuthority());
    }
}
