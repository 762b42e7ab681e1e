package com.brinorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;

import com.brinorio.UUID;
import com.brinorio.android.impl.AndroidSyncImplementation;
import com.brinorio.data.DatabaseHelper;
import com.brinorio.data.Item;
import com.brinorio.data.SQLiteStore;
import com.brinorio.remote.SyncImplementation;
import com.brinorio.remote.SyncResult;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

public class SyncTest extends AppHost {

    @Override
    protected File appFolder() {
        // Points the host at the fieldwork test app.
        return new File("src/test/resources/apps/fieldwork");
    }

    /**
     * Asks for a full sync and runs the device until a sync pass has finished with nothing left.
     */
    private void syncNow() {
        // The previous result is kept by reference. The wait ends only once a different result
        // object has been recorded and the state is complete, so a result from an earlier pass
        // cannot end it.
        SyncResult before = AndroidSyncImplementation.getState().getLatestSuccessfulResult();
        Env.getSyncInterface(context).fullSync();
        waitFor(() -> AndroidSyncImplementation.getState().getLatestSuccessfulResult() != before
                && AndroidSyncImplementation.getState().isComplete());
    }

    /**
     * The app on a second device of the account: a fresh install, in a fresh process.
     */
    private void installOnAnotherDevice() throws Exception {
        // commit() writes the cleared preferences synchronously, before the databases and app
        // files are deleted.
        Env.getSettings(context).getPreferences().edit().clear().commit();
        DatabaseHelper.purgeAll(context);
        FileUtils.deleteDirectory(ApplicationSync.getAppsDir(context));
        SyncImplementation.clearTemporaryData();
    }

    private Item customer(String name) throws Exception {
        // A linear search over every customer by exact name that returns the first match, or null
        // when no customer has that name.
        for (Item item : store().getAll("customer")) {
            if (name.equals(item.get("name"))) {
                return item;
            }
        }
        return null;
    }

    /**
     * Types the name and presses Add; the script clears the input once its action is done.
     */
    private void addCustomer(String name) {
        // Takes the first EditText found depth-first in the window, so the name input must come
        // before any other text field.
        EditText input = (EditText) find(device.top().getWindow().getDecorView(), EditText.class);
        input.setText(name);
        clickButton("Add");
        // Waiting for the cleared input means the Add action has finished before the caller syncs.
        waitFor(() -> input.getText().length() == 0);
    }

    /**
     * Searches depth-first with children in order: it returns the view itself if it matches,
     * otherwise the first match below it, otherwise null.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void anObjectSavedOnOneDeviceReachesAnotherDeviceOfTheAccount() throws Exception {
        enrollToMainView();
        addCustomer("Ann");
        syncNow();
        Item ann = customer("Ann");
        // Kept with the server's update id, not cleared as a local-only object.
        assertTrue(ann.getUpdateId() > 0);

        installOnAnotherDevice();
        // A new Device replaces the host's one after the wipe, so the second enrollment starts
        // like a fresh install.
        device = new Device();
        enrollToMainView();
        syncNow();
        // The same id shows that the object came from the server rather than being created again.
        assertEquals(ann.getId(), customer("Ann").getId());
        assertTrue(device.describe(), device.describe().contains("Ann"));
    }

    @Test
    public void updatesRelationshipsAndDeletesTravelBothWays() throws Exception {
        enrollToMainView();
        SQLiteStore store = store();
        Item ann = store.create("customer", null);
        ann.set("name", "Ann");
        ann.save();
        Item bob = store.create("customer", null);
        bob.set("name", "Bob");
        bob.save();
        Item job = store.create("job", null);
        job.set("description", "Fence");
        job.setLeft("customer", ann);
        job.save();
        // Hands the store's pending changes to the sync interface before the pass that sends them.
        store.storeAndForward(Env.getSyncInterface(context));
        syncNow();

        // Reloaded before editing: the job is renamed and moved from Ann to Bob, and Ann is
        // deleted, all in one pass.
        job = store.get("job", job.getId());
        job.set("description", "Gate");
        job.setLeft("customer", bob);
        job.save();
        store.get("customer", ann.getId()).delete();
        store.storeAndForward(Env.getSyncInterface(context));
        syncNow();

        installOnAnotherDevice();
        device = new Device();
        enrollToMainView();
        syncNow();
        Item received = store().get("job", job.getId());
        assertEquals("Gate", received.get("description"));
        assertEquals("Bob", received.getLeft("customer").get("name"));
        // The delete travelled too, so the fresh install has no Ann.
        assertNull(store().get("customer", ann.getId()));
    }

    @Test
    public void aRangeWhoseHashDiffersIsRepaired() throws Exception {
        enrollToMainView();
        addCustomer("Ann");
        syncNow();
        UUID id = customer("Ann").getId();
        // Lost on the device, but not as a change of its own.
        store().delete("customer", id);
        assertNull(store().get("customer", id));
        // A full sync must notice that the range now differs from the server's and fetch the row
        // again. Store exceptions are rethrown unchecked because the wait's condition cannot throw
        // checked ones.
        Env.getSyncInterface(context).fullSync();
        waitFor(() -> {
            try {
                return store().get("customer", id) != null;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void attachmentsAreUploadedAndDownloadedAndTheCacheKeepsItsLimit() throws Exception {
        enrollToMainView();
        UUID photo = UUID.create();
        File file = folder.newFile("photo.jpg");
        // Three bytes are enough to check the size of the downloaded copy, which must be 3.
        FileUtils.writeByteArrayToFile(file, new byte[] {1, 2, 3});
        AttachmentQueue queue = new AttachmentQueue(context);
        queue.enqueueAttachment(photo, file, "jpg");
        Env.getSyncInterface(context).uploadData();
        // The upload counts as done once the queue has no next entry.
        waitFor(() -> !queue.hasNext());

        AndroidAttachmentCache cache = new AndroidAttachmentCache(context);
        File cached = cache.downloadIfNeeded(photo, "jpg");
        assertEquals(3, cached.length());

        // Adds 55 files, jpg for even i and svg for odd i, dated 1,000,000 ms times (i + 1): from
        // 1,000,000 for i = 0 to 55,000,000 for i = 54. The downloaded photo is then dated 1 ms,
        // the oldest of the 56 files. Cleaning leaves 50, so six go, the photo among them.
        for (int i = 0; i < 55; i++) {
            File extra = cache.getCachedAttachment(UUID.create(), i % 2 == 0 ? "jpg" : "svg");
            FileUtils.writeByteArrayToFile(extra, new byte[] {(byte) i});
            extra.setLastModified(1000000L * (i + 1));
        }
        cached.setLastModified(1L);
        cache.cleanCache();
        assertEquals(50, FileUtils.listFiles(cache.getCachePath(), new String[] {"jpg", "svg"}, true).size());
        // The oldest went first.
        assertFalse(cached.exists());
    }

    @Test
    public void pushMessagesStartSyncsAndThePushIdIsRegisteredOnce() throws Exception {
        enrollToMainView();
        syncNow();
        String pushId = Env.getSettings(context).getGcmId();
        assertNotNull(pushId);
        // The server keys push ids by enrollment id, so the app's UUID is converted to
        // java.util.UUID through its string form.
        assertEquals(pushId, server.getPushId(java.util.UUID.fromString(Env.getSettings(context).getEnrollmentId().toString())));
        // A second pass keeps the same push id, so it was not registered anew.
        syncNow();
        assertEquals(pushId, Env.getSettings(context).getGcmId());

        // Sync is held, so each push broadcast shows up as a counted sync request rather than a
        // pass that runs.
        holdSync();
        for (String type : new String[] {"PUSH_OBJECT", "APP_UPDATE"}) {
            // Mimics a push message of the given type addressed to this package.
            context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                    .addCategory(context.getPackageName()).putExtra("type", type));
            awaitSyncRequest(type.equals("PUSH_OBJECT") ? 3 : 1);
        }
    }

    @Test
    public void aFailedPassIsRetriedWithBackOffAndA401Unenrolls() throws Exception {
        enrollToMainView();
        // With the server stopped the pass fails, and its retry is scheduled as an alarm.
        server.stop();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadow = shadowOf(alarms);
        Env.getSyncInterface(context).incrementalSync();
        waitFor(() -> shadow.peekNextScheduledAlarm() != null);
        ShadowAlarmManager.ScheduledAlarm first = shadow.getNextScheduledAlarm();
        // The first retry is due about 1000 ms from now and the second about 10000 ms, each within
        // 100 ms. Firing the first alarm runs the failing pass again, which schedules the second.
        assertEquals(1000, first.getTriggerAtMs() - SystemClock.elapsedRealtime(), 100);
        first.operation.send();
        waitFor(() -> shadow.peekNextScheduledAlarm() != null);
        assertEquals(10000, shadow.getNextScheduledAlarm().getTriggerAtMs() - SystemClock.elapsedRealtime(), 100);

        // A server that does not know the device answers 401.
        server = new com.brinorio.server.StandInServer(0, app);
        server.start();
        Env.getSettings(context).setBaseURL(server.getBaseUrl());
        Env.getSyncInterface(context).incrementalSync();
        // The sync to a server that does not know the device gets a 401, after which the app is no
        // longer enrolled.
        waitFor(() -> !Env.isEnrolled(context));
    }

    @Test
    public void menuAndScriptSynchronizeAndScriptsReachServerEndpoints() throws Exception {
        // Replaces the app's main view and script before enrolling, so the main view shows an
        // Answer field and the Call and Sync buttons.
        writeApp("main.view.xml", "<view title='Calls'><var name='answer' type='text'/>"
                + "<info label='Answer' bind='answer'/>"
                + "<button label='Call' on-press='call' validate='false'/>"
                + "<button label='Sync' on-press='sync' validate='false'/></view>");
        // Call posts to /jobs/7 and writes the method, path and note of the response body into
        // answer. The server echoes them, giving "post /jobs/7 hi".
        writeApp("main.js", "function call() { return http.post('/jobs/7', {note: 'hi'}).success(function(body) {"
                + " view.answer = body.method + ' ' + body.path + ' ' + body.body.note; }); }\n"
                + "function sync() { journey.synchronize(); }");
        ViewActivity main = enrollToMainView();
        shadowOf(main).clickMenuItem(R.id.menu_synchronize);
        waitFor(() -> "Data synchronized".equals(ShadowToast.getTextOfLatestToast()));

        clickButton("Call");
        waitFor(() -> device.describe().contains("post /jobs/7 hi"));

        holdSync();
        clickButton("Sync");
        awaitSyncRequest(1);

        // The toast tells of the pass the user asked for, once the whole pass is over.
        server.stop();
        // The held services are cleared so this pass is not held, and ShadowToast is reset so the
        // wait below sees only a new toast.
        device.heldServices.clear();
        ShadowToast.reset();
        shadowOf(main).clickMenuItem(R.id.menu_synchronize);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Failed to synchronize data", ShadowToast.getTextOfLatestToast());
    }
}
