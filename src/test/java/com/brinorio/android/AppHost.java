package com.brinorio.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.brinorio.data.SQLiteStore;
import com.brinorio.server.StandInServer;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A device running the app against a fresh stand-in server, and what its user does on it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Robolectric's application context, which is the same for every test.
     */
    protected final Context context = RuntimeEnvironment.getApplication();
    protected StandInServer server;
    protected Device device;
    /**
     * The application folder the server serves: a copy, so tests may change it.
     */
    protected File app;

    protected File appFolder() {
        return new File(System.getProperty("app", "stubs/sample-app"));
    }

    @Before
    public void startServer() throws Exception {
        // A fresh folder per test, so one test's changes never reach the next.
        app = folder.newFolder("app");
        // Copied, so writeApp changes only this test's copy.
        FileUtils.copyDirectory(appFolder(), app);
        server = new StandInServer(0, app);
        server.start();
        device = new Device();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void writeApp(String name, String content) throws IOException {
        FileUtils.writeStringToFile(new File(app, name), content, "UTF-8");
    }

    /**
     * Lets a sync pass in progress finish, then keeps the sync service from running: the requests
     * the app makes wait, for awaitSyncRequest to find.
     */
    protected void holdSync() {
        // The hold starts only after the running pass ends, so any request found later is a new
        // one.
        waitFor(() -> !com.brinorio.android.impl.AndroidSyncImplementation.getState().isBusy());
        device.heldServices.add(com.brinorio.android.impl.AndroidSyncImplementation.class);
    }

    /**
     * Waits until the app has asked the held sync service for this state (1 full sync, 3
     * incremental) and takes the request.
     */
    protected void awaitSyncRequest(int state) {
        waitFor(() -> {
            for (Intent request : device.getWaitingServices()) {
                if (request.getIntExtra(com.brinorio.android.impl.AndroidSyncImplementation.EXTRA_STATE, -1) == state) {
                    // Removed so the request is not matched twice. Returning at once avoids
                    // iterating the list after changing it.
                    device.getWaitingServices().remove(request);
                    return true;
                }
            }
            return false;
        });
    }

    protected void waitFor(BooleanSupplier condition) {
        device.runUntil(condition, 30000);
    }

    /**
     * Hands the code to the enrollment screen the way the scanner app hands back a scan.
     */
    protected void scan(String code) {
        device.top().findViewById(R.id.ButtonScanEnrollment).performClick();
        device.step();
        // The click produces the scan request as the first external intent.
        Intent scan = device.getExternalIntents().remove(0);
        // The assertion message shows the whole intent when the action differs.
        assertTrue(scan.toString(), scan.getAction().equals("com.google.zxing.client.android.SCAN"));
        // The code comes back in the SCAN_RESULT extra, as the scanner sends it.
        shadowOf(device.top()).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
    }

    /**
     * Waits for a dialog that asks something (not the progress dialog) and returns its text.
     */
    protected String awaitDialog() {
        waitFor(() -> device.dialog() != null && !(device.dialog() instanceof org.holoeverywhere.app.ProgressDialog));
        // Keeps the text from "[Dialog]" onwards. If that marker is missing, indexOf gives -1 and
        // substring throws.
        return device.describe().substring(device.describe().indexOf("[Dialog]"));
    }

    protected void clickDialogButton(String label) {
        click(device.dialog().getWindow().getDecorView(), label);
    }

    /**
     * Clicks the button with this label on the screen, once a view screen can take it (it
     * ignores presses while an action runs).
     */
    protected void clickButton(String label) {
        if (device.top() instanceof ViewActivity) {
            // Waits for canNavigate, since the view ignores presses while an action runs.
            waitFor(() -> ((ViewActivity) device.top()).canNavigate());
        }
        click(device.top().getWindow().getDecorView(), label);
    }

    private void click(View screen, String label) {
        ArrayList<View> buttons = new ArrayList<View>();
        screen.findViewsWithText(buttons, label, View.FIND_VIEWS_WITH_TEXT);
        for (View button : buttons) {
            // findViewsWithText matches any text that contains the label, ignoring case, so the
            // text is checked exactly. Every button that matches is clicked.
            if (button instanceof android.widget.Button && ((android.widget.Button) button).getText().toString().equals(label)) {
                button.performClick();
            }
        }
        // Lets the click handlers run.
        device.step();
    }

    protected ViewActivity awaitView() {
        waitFor(() -> device.top() instanceof ViewActivity && ((ViewActivity) device.top()).getView() != null
                && device.dialog() == null);
        // Gives the view a short extra run after it first appears.
        device.run(300);
        return (ViewActivity) device.top();
    }

    protected SQLiteStore store() throws Exception {
        return Env.getStore(context, Env.getApplication(context, null));
    }

    /**
     * Launches the app, enrolls it with a fresh code of the server's demo account, and waits for
     * the application's main view.
     */
    protected ViewActivity enrollToMainView() {
        device.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        waitFor(() -> device.top() instanceof EnrollActivity);
        scan(server.issueEnrollmentCode("demo", "Demo account", "Demo User"));
        // Enrolling shows a confirmation dialog, which OK dismisses before the main view appears.
        awaitDialog();
        clickDialogButton("OK");
        return awaitView();
    }
}
