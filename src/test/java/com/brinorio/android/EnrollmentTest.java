/*
 * Drives enrollment end to end under Robolectric. Each test launches screens on the Device, feeds
 * in a scanned code or a link, and reads the dialog that answers. It then checks the stored
 * settings, the upload queue or the screen that follows. The server fixture issues codes as a key
 * and a base URL joined by '|'; links carry the same two parts in the k and u query parameters.
 */
package com.brinorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.brinorio.Message;
import com.brinorio.android.impl.SQLiteStfQueue;
import com.brinorio.android.impl.SharedPreferenceSettings;
import com.brinorio.remote.StfImplementation;

import java.io.File;
import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class EnrollmentTest extends AppHost {

    private SharedPreferenceSettings settings() {
        return Env.getSettings(context);
    }

    private void openEnrollScreen() {
        device.launch(EnrollActivity.class, new Intent());
    }

    /**
     * Opens a new enroll screen on top of whatever is still on the device, scans the code and
     * returns the text of the dialog that answers it.
     */
    private String enrollWith(String code) {
        openEnrollScreen();
        scan(code);
        return awaitDialog();
    }

    @Test
    public void scannedKeyAndUrlEnrollsDownloadsTheApplicationAndOpensItsMainView() throws Exception {
        ViewActivity main = enrollToMainView();
        SharedPreferenceSettings settings = settings();
        assertTrue(settings.isEnrolled());
        assertEquals("demo", settings.getAccountId());
        assertEquals(server.getBaseUrl(), settings.getBaseURL());
        assertEquals("Demo User", settings.getUserName(null));
        // The sample's main view names no native layout, so it opens in the sidebar activity.
        assertTrue(main instanceof SidebarActivity);
        assertTrue(device.describe(), device.describe().contains("No visits yet"));

        // The path of the first download is kept so the test can show that a later, changed
        // download is stored elsewhere.
        File zip = ApplicationSync.getLatestApplicationPath(context);
        // The next download sends the kept ETag and the server answers 304: nothing new.
        ApplicationSync sync = new ApplicationSync(Env.getRemote(context));
        assertFalse(sync.downloadApplication());
        // Once main.js changes on the server, the next download reports true and stores a new
        // latest path.
        writeApp("main.js", "function init() {}");
        assertTrue(sync.downloadApplication());
        assertFalse(zip.equals(ApplicationSync.getLatestApplicationPath(context)));
    }

    @Test
    public void enrollmentLinksEnrollWhetherScannedOrOpenedFromAnotherApp() throws Exception {
        // Splits into the key and the base URL; the URL is encoded because it sits inside a query
        // parameter.
        String[] code = server.issueEnrollmentCode("demo", "Demo account", "Ann").split("\\|");
        String link = "https://enrollment.example/enroll?k=" + code[0] + "&u=" + URLEncoder.encode(code[1], "UTF-8");
        assertTrue(enrollWith(link).contains("This device is registered to Ann."));
        assertEquals("Ann", settings().getUserName(null));
        clickDialogButton("OK");
        // Whichever way the enroll screen closes, it must be gone or going before the second link
        // opens.
        waitFor(() -> device.top() == null || device.top().isFinishing() || !(device.top() instanceof EnrollActivity));

        code = server.issueEnrollmentCode("demo", "Demo account", "Bea").split("\\|");
        link = "https://enrollment.example/enroll?k=" + code[0] + "&u=" + URLEncoder.encode(code[1], "UTF-8");
        device.launch(EnrollActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // Opened from another app, the link waits for the user's word.
        assertTrue(awaitDialog().contains("Enroll this device with the link that another app opened?"));
        // Nothing changes before the user agrees: the earlier enrollment's user name is still
        // stored.
        assertEquals("Ann", settings().getUserName(null));
        clickDialogButton("Yes");
        assertTrue(awaitDialog().contains("This device is registered to Bea."));
        clickDialogButton("OK");
        // Opened from outside, the app restarts from its launcher activity.
        waitFor(() -> device.top() instanceof MainActivity || device.top() instanceof ViewActivity);
    }

    @Test
    public void refusedEnrollmentsSayWhy() throws Exception {
        // Issued up front and used twice: the first use enrolls, and the second is refused as
        // already used.
        String code = server.issueEnrollmentCode("demo", "Demo account", "Ann");
        assertTrue(enrollWith("999999|" + server.getBaseUrl()).contains("Invalid enrollment barcode."));
        clickDialogButton("OK");
        assertTrue(enrollWith("12ab|" + server.getBaseUrl()).contains("Invalid enrollment barcode."));
        clickDialogButton("OK");
        assertTrue(enrollWith(code).contains("registered to Ann"));
        clickDialogButton("OK");
        assertTrue(enrollWith(code).contains("This enrollment code has already been used."));
        clickDialogButton("OK");
        // With the server stopped, the next enrollment ends in a connection error.
        server.stop();
        assertTrue(enrollWith(server.issueEnrollmentCode("demo", "Demo account", "Bea"))
                .contains("Could not connect to the server."));
        openEnrollScreen();
        // Text that is no code at all gets only a toast, not a dialog, so the toast text is
        // checked instead.
        scan("not a code");
        assertEquals("Invalid enrollment barcode.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reEnrollingIntoAnotherAccountAsksBeforeQueuedDataIsLost() throws Exception {
        // Sync never runs, so changes stay queued.
        device.heldServices.add(com.brinorio.android.impl.AndroidSyncImplementation.class);
        // Holding the sync service keeps the queued change below from being sent, so switching
        // accounts has something to lose.
        assertTrue(enrollWith(server.issueEnrollmentCode("demo", "Demo account", "Ann")).contains("Ann"));
        clickDialogButton("OK");
        SQLiteStfQueue queue = new SQLiteStfQueue(context);
        StfImplementation.enqueue(queue, Message.StfMessage.Type.CRUD, Message.CRUD.newBuilder()
                .addDelete(Message.Item.newBuilder().setType("visit")
                .setId(com.google.protobuf.ByteString.copyFrom(com.brinorio.UUID.create().getBytes()))).build());
        queue.close();

        String other = server.issueEnrollmentCode("other", "Other account", "Oli");
        assertTrue(enrollWith(other).contains("will be lost if you enroll with a different account"));
        // Declining keeps the old account and the question returns on the next try; only "Yes"
        // switches the account.
        clickDialogButton("No");
        assertEquals("demo", settings().getAccountId());
        assertTrue(enrollWith(other).contains("will be lost"));
        clickDialogButton("Yes");
        assertTrue(awaitDialog().contains("registered to Oli"));
        assertEquals("other", settings().getAccountId());
        // A new queue reads the stored data, which the switch must have emptied.
        assertEquals(0, new SQLiteStfQueue(context).size());
    }

    @Test
    public void developerEnrollmentGoesThroughTheDeveloperServer() throws Exception {
        // A developer token in a debug-enroll link puts the device in development mode against the
        // developer server, under the developer account.
        String link = "https://enrollment.example/debug-enroll?k=" + server.issueDeveloperToken() + "&u="
                + URLEncoder.encode(server.getDeveloperUrl(), "UTF-8");
        assertTrue(enrollWith(link).contains("registered to Developer"));
        assertTrue(settings().isDevelopmentMode());
        assertEquals(server.getDeveloperUrl(), settings().getDevelopmentServer());
        assertEquals("developer", settings().getAccountId());
        // A wrong token gets only the generic failure message.
        assertTrue(enrollWith("https://enrollment.example/debug-enroll?k=wrong&u="
                + URLEncoder.encode(server.getDeveloperUrl(), "UTF-8")).contains("Enrollment failed."));
    }

    @Test
    public void mainActivityWaitsForTheDownloadThenOpensTheViewsNativeActivity() throws Exception {
        // The native attribute picks the activity: noscroll must open in NoScrollActivity, where
        // the sample's view opens in the sidebar activity.
        writeApp("main.view.xml", "<view title='Plain' native='noscroll'><heading>Hello</heading></view>");
        writeApp("main.js", "");
        // While sync is held, the download waits, so its progress dialog stays on screen long
        // enough to check; clearing heldServices below lets it run.
        device.heldServices.add(com.brinorio.android.impl.AndroidSyncImplementation.class);
        device.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        waitFor(() -> device.top() instanceof EnrollActivity);
        scan(server.issueEnrollmentCode("demo", "Demo account", "Ann"));
        awaitDialog();
        clickDialogButton("OK");
        waitFor(() -> device.dialog() instanceof org.holoeverywhere.app.ProgressDialog);
        assertTrue(device.describe(), device.describe().contains("Downloading application..."));
        device.heldServices.clear();
        assertTrue(awaitView() instanceof NoScrollActivity);
        assertTrue(device.describe(), device.describe().contains("Hello"));
    }

    @Test
    public void tooOldALauncherAsksForAnUpdate() throws Exception {
        // The required Android version is set far above this launcher's, so the app must ask for
        // an update.
        writeApp("application.xml", "<application><name>visits</name><api>3.1</api>"
                + "<minimum-version-android>99.0</minimum-version-android></application>");
        device.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        waitFor(() -> device.top() instanceof EnrollActivity);
        scan(server.issueEnrollmentCode("demo", "Demo account", "Ann"));
        awaitDialog();
        clickDialogButton("OK");
        waitFor(() -> device.describe().contains("requires a newer version of Brinorio"));
        // No store or browser is installed to open the update.
        clickDialogButton("Update");
        waitFor(() -> device.describe().contains("The update could not be opened."));
    }

    @Test
    public void anApplicationUpdateReloadsTheOpenMainView() throws Exception {
        enrollToMainView();
        writeApp("main.view.xml", "<view title='Visits today'><heading>New version</heading></view>");
        writeApp("main.js", "");
        // A full sync fetches the changed application while the main view is open. The view must
        // reload with the new heading, show a toast and leave no dialog open.
        Env.getSyncInterface(context).fullSync();
        waitFor(() -> device.describe().contains("New version"));
        assertEquals("Application updated", ShadowToast.getTextOfLatestToast());
        assertNull(device.dialog());
    }
}
