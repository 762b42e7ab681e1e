/*
 * Drives the screens app through whole user journeys on the Robolectric host. Each test enrolls to
 * the main view, then clicks menu items, buttons and dialog buttons. It then waits on the device
 * until the screen text, the top activity or a view variable shows the expected result. The
 * helpers read the top activity as a ViewActivity and its script variables, and write PNG
 * screenshots under target. Tests share the host's device, server and context. Some swap the
 * server or shadowed system services mid-test, so later steps depend on the state that earlier
 * steps left.
 */
package com.brinorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;

import com.brinorio.data.Item;
import com.brinorio.data.SQLiteStore;
import com.brinorio.rhino.DevLog;

import java.io.File;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's screens, run as a user would: options menu, diagnostics, notifications, script
 * dialogs and flows, and the view layouts (src/test/resources/apps/screens).
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest extends AppHost {

    /**
     * Points the host at the screens test app, whose views and scripts these tests click through.
     */
    @Override
    protected File appFolder() {
        return new File("src/test/resources/apps/screens");
    }

    /**
     * Casts whatever activity is on top, so callers use it only while a ViewActivity is shown; any
     * other activity makes the cast throw ClassCastException.
     */
    private ViewActivity main() {
        return (ViewActivity) device.top();
    }

    /**
     * Looks the variable up on the current top activity at each call, so after the activity is
     * recreated it reads the new instance's scope.
     */
    private Object variable(String name) {
        return main().getViewInstance().get(name);
    }

    /**
     * The name only picks the file, for example "view" is written to target/screens-view.png.
     */
    private void screenshot(String name) throws Exception {
        device.screenshot(new File("target/screens-" + name + ".png"));
    }

    /**
     * The error item is shown in the action bar as its title.
     */
    private static boolean errorItemShown(android.app.Activity activity) {
        // Matches by text or by content description, so the item is found however the action bar
        // renders its title.
        java.util.ArrayList<View> found = new java.util.ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, "Problems detected",
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION | View.FIND_VIEWS_WITH_TEXT);
        // A match counts only if isShown is true, meaning the view and all its ancestors are
        // visible; a matching view that exists but is hidden gives false.
        for (View view : found) {
            if (view.isShown()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the options menu in order: the about and help dialogs, then the error item, which
     * appears only when a diagnostic fails, then the diagnostics screen and re-enrollment.
     */
    @Test
    public void theOptionsMenuOpensAboutHelpDiagnosticsAndEnrollment() throws Exception {
        ViewActivity main = enrollToMainView();
        shadowOf(main).clickMenuItem(R.id.menu_about);
        assertTrue(awaitDialog().contains("This device is registered to Demo User."));
        clickDialogButton("OK");
        shadowOf(main).clickMenuItem(R.id.menu_help);
        assertTrue(awaitDialog().contains("Use the menu to synchronize your data"));
        clickDialogButton("OK");
        // Every diagnostic passes (the device has GPS on), so the error item stays hidden.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        com.brinorio.android.diagnostics.Diagnostic.refreshAll(context);
        // Absence cannot be polled for, so the device runs a fixed 500 ms to let any refresh reach
        // the action bar before the test asserts that the item is hidden.
        device.run(500);
        assertFalse(errorItemShown(main));
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With GPS off the GPS diagnostic no longer passes, so after the refresh the error item
        // must appear.
        com.brinorio.android.diagnostics.Diagnostic.refreshAll(context);
        waitFor(() -> errorItemShown(main));
        screenshot("view");

        // The error item opens the diagnostics screen, and Back must return to the same main
        // activity instance, which is checked by identity.
        shadowOf(main).clickMenuItem(R.id.menu_error);
        waitFor(() -> device.top() instanceof DiagnosticsActivity);
        device.pressBack();
        waitFor(() -> device.top() == main);
        // Re-enrolling from the menu shows the enroll screen in its already-enrolled state.
        shadowOf(main).clickMenuItem(R.id.menu_re_enroll);
        waitFor(() -> device.top() instanceof EnrollActivity);
        assertTrue(device.describe().contains("This device is already enrolled."));
    }

    /**
     * The tall 480 by 1400 dp screen gives room for the six expanded groups, which the text checks
     * and the screenshot read.
     */
    @Test
    @Config(qualifiers = "w480dp-h1400dp")
    public void diagnosticsRunTheirChecksAndOfferTheirActions() throws Exception {
        ViewActivity main = enrollToMainView();
        // Logs an error first so that the Logs group has an unread entry; the test later checks
        // that showing the group marks it read.
        DevLog.getInstance().error("Script failed", new RuntimeException("boom"));
        assertTrue(DevLog.getInstance().hasUnreadErrors());
        shadowOf(main).clickMenuItem(R.id.menu_diagnostics);
        waitFor(() -> device.top() instanceof DiagnosticsActivity);
        DiagnosticsActivity diagnostics = (DiagnosticsActivity) device.top();
        // The user opens every group.
        waitFor(() -> {
            // The six groups are expanded again on every poll, so groups filled in after the first
            // poll are opened too; polling ends once "(No errors)" is on screen.
            for (int group = 0; group < 6; group++) {
                diagnostics.getExpandableListView().expandGroup(group);
            }
            return device.describe().contains("(No errors)");
        });
        // The log group opened itself for its error, which is now read.
        assertFalse(DevLog.getInstance().hasUnreadErrors());
        String screen = device.describe();
        for (String shown : new String[] {"Application info", "Server: " + server.getBaseUrl(), "1. Network",
                "2. Storage", "Upload queue: empty", "3. GPS", "GPS is enabled.", "4. Application", "Logs",
                "Script failed"}) {
            assertTrue(shown + " in " + screen, screen.contains(shown));
        }
        screenshot("diagnostics");

        // Clear empties the log group, which then reads "(empty)".
        clickButton("Clear");
        waitFor(() -> device.describe().contains("(empty)"));

        // On Wi-Fi with mobile data off, the connection is still tested.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        // The connection state is set to connected Wi-Fi with mobile data disabled, so the network
        // check has to test the connection over Wi-Fi.
        TelephonyManager phone = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDataEnabled(false);
        // Registers the same manager for the default data subscription, so a lookup by
        // subscription id also sees data disabled.
        shadowOf(phone).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), phone);
        // Moves the server clock 2 * 3600 * 1000 = 7,200,000 ms, two hours, away from the device,
        // which the restarted checks report as a wrong date or time.
        server.setClockOffset(2 * 3600 * 1000);
        shadowOf(diagnostics).clickMenuItem(R.id.menu_restart_tests);
        waitFor(() -> device.describe().contains("The device date or time is wrong"));

        // The replacement server takes a free port (0), and the settings are pointed at its URL.
        // It holds no record of this enrollment, so the restarted checks fail with an
        // authentication error.
        server.stop();
        server = new com.brinorio.server.StandInServer(0, app);
        server.start();
        Env.getSettings(context).setBaseURL(server.getBaseUrl());
        shadowOf(diagnostics).clickMenuItem(R.id.menu_restart_tests);
        waitFor(() -> device.describe().contains("Authentication failed."));

        shadowOf(diagnostics).clickMenuItem(R.id.menu_email_diagnostics);
        // One step lets the menu action post its intent. The chooser is the last external intent,
        // and it is removed so that the list holds only later intents.
        device.step();
        Intent chooser = device.getExternalIntents().remove(device.getExternalIntents().size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("## 1. Network"));

        // Clearing the cache asks for confirmation first. With sync held, the test expects the
        // toast and one sync request after Yes.
        shadowOf(diagnostics).clickMenuItem(R.id.menu_clear_cache);
        assertTrue(awaitDialog().contains("Delete all locally cached data?"));
        holdSync();
        clickDialogButton("Yes");
        assertEquals("Cache cleared", ShadowToast.getTextOfLatestToast());
        awaitSyncRequest(1);
    }

    /**
     * Saving a message to the enrolled user posts one notification. Tapping it opens the app,
     * clears the notification and asks for a sync, while a later message notifies again until it
     * is deleted.
     */
    @Test
    public void aMatchingObjectPostsANotificationThatOpensTheApp() throws Exception {
        enrollToMainView();
        SQLiteStore store = store();
        // The user item takes the enrolled user's id, so the message's recipient is this device's
        // user.
        Item user = store.create("user", Env.getSettings(context).getUserId());
        user.set("name", "Demo User");
        user.save();
        Item message = store.create("message", null);
        message.set("text", "hi");
        message.setLeft("recipient", user);
        message.save();

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        Notification posted = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("New message: hi", shadowOf(posted).getContentText().toString());
        // Marked as received, so saving again posts nothing new.
        assertNotNull(store.get("message", message.getId()).get("received"));

        holdSync();
        // Sending the content intent stands in for the user tapping the notification.
        posted.contentIntent.send();
        waitFor(() -> shadowOf(notifications).getAllNotifications().isEmpty());
        awaitSyncRequest(1);

        // A second message posts a notification again, and deleting it removes it: the count goes
        // from 1 to 0.
        Item again = store.create("message", null);
        again.set("text", "bye");
        again.setLeft("recipient", user);
        again.save();
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        store.get("message", again.getId()).delete();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void scriptDialogsWaitForTheAnswerAndExternalFlowsStartTheirApps() throws Exception {
        enrollToMainView();
        clickButton("Ask");
        assertTrue(awaitDialog().contains("Go on?"));
        // While the script waits on the dialog, JavaScriptFragment's progress dialog fragment is
        // present under this tag.
        assertNotNull(main().getSupportFragmentManager()
                .findFragmentByTag("com.brinorio.android.JavaScriptFragment.PROGRESS_DIALOG"));
        clickDialogButton("Stop");
        // Stop makes the script set answer to "no" and Go makes it set "yes"; each answer is seen
        // by polling the view variable.
        waitFor(() -> "no".equals(variable("answer")));
        clickButton("Ask");
        awaitDialog();
        clickDialogButton("Go");
        waitFor(() -> "yes".equals(variable("answer")));
        clickButton("Tell");
        assertTrue(awaitDialog().contains("Hello there"));
        clickDialogButton("OK");
        waitFor(() -> "told true".equals(variable("answer")));
        // Once no script is waiting any more, the progress dialog fragment is gone.
        waitFor(() -> main().getSupportFragmentManager()
                .findFragmentByTag("com.brinorio.android.JavaScriptFragment.PROGRESS_DIALOG") == null);

        // Each row holds the button label, the expected intent action and the expected data URI.
        String[][] flows = {{"Browse", Intent.ACTION_VIEW, "https://example.com/page"},
                {"Phone", Intent.ACTION_VIEW, "tel:0123456789"}, {"Text", Intent.ACTION_VIEW, "sms:0123456789"}};
        for (String[] flow : flows) {
            clickButton(flow[0]);
            waitFor(() -> !device.getExternalIntents().isEmpty());
            // The intent is taken and removed, so the next flow sees only its own intent.
            Intent started = device.getExternalIntents().remove(0);
            assertEquals(flow[1], started.getAction());
            assertEquals(flow[2], started.getDataString());
            // Brings the app back to the front before the next button is clicked.
            device.returnFromOtherApp();
        }
    }

    @Test
    public void viewsOpenInTheirLayoutAndReturnToTheirCaller() throws Exception {
        ViewActivity main = enrollToMainView();
        // On this screen size the main view opens in the sidebar layout.
        assertTrue(main instanceof SidebarActivity);
        clickButton("Count");
        waitFor(() -> device.describe().contains("Home 1"));
        // The view's variables survive the activity being made again.
        device.recreateTop();
        // The old instance is held in main, so the wait ends only when a new activity has built
        // its view and shows "Home 1" again.
        waitFor(() -> main() != main && main().getView() != null && device.describe().contains("Home 1"));
        assertEquals(1, variable("count"));

        clickButton("Details");
        waitFor(() -> device.top() instanceof TabletActivity && ((ViewActivity) device.top()).getView() != null);
        // A fixed 300 ms run lets the layout settle before the proceed button is read and the
        // screenshot is taken.
        device.run(300);
        Button proceed = (Button) device.top().findViewById(R.id.button_proceed);
        assertEquals(View.VISIBLE, proceed.getVisibility());
        assertEquals("Done", proceed.getText().toString());
        assertTrue(device.describe().contains("Details"));
        screenshot("tablet");
        // Done closes the tablet view and returns to the sidebar caller, whose script sets answer
        // to "details done".
        proceed.performClick();
        waitFor(() -> device.top() instanceof SidebarActivity && "details done".equals(variable("answer")));

        clickButton("Plain");
        waitFor(() -> device.top() instanceof NoScrollActivity && ((ViewActivity) device.top()).getView() != null);
        device.run(300);
        assertTrue(device.describe().contains("Plain page"));
        screenshot("noscroll");
        // Back from the plain page resumes the caller, and its script records "resumed plain back
        // true".
        device.pressBack();
        waitFor(() -> device.top() instanceof SidebarActivity && "resumed plain back true".equals(variable("answer")));
    }
}
