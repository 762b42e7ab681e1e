/*
 * Runs the app's background sync as a chain of numbered states, where each handled intent does one
 * step and then queues the next through startService. onStartCommand folds every incoming state
 * into currentState by taking the minimum, and onHandleIntent takes and resets that value, so a
 * lower state absorbs higher ones queued alongside it. A full sync goes from 1 (GCM check and
 * application update) to 2 (sync passes) to 4 (attachment uploads), and waiting queue messages are
 * always uploaded first; 3 is an incremental sync that joins the same path. Most failures schedule
 * an alarm retry with growing delays. Progress goes out as PROGRESS_BROADCAST intents, and the
 * static SyncState lets other code poll the outcome.
 */
package com.brinorio.android.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.brinorio.CodeError;
import com.brinorio.Message;
import com.brinorio.UserError;
import com.brinorio.android.ApplicationSync;
import com.brinorio.android.AttachmentQueue;
import com.brinorio.android.Env;
import com.brinorio.android.QueueService;
import com.brinorio.android.diagnostics.Diagnostic;
import com.brinorio.data.SQLiteStore;
import com.brinorio.log.Logger;
import com.brinorio.remote.HttpException;
import com.brinorio.remote.RemoteService;
import com.brinorio.remote.StfImplementation;
import com.brinorio.remote.SyncImplementation;
import com.brinorio.remote.SyncInterface;
import com.brinorio.remote.SyncResult;
import com.brinorio.rhino.Application;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.protobuf.MessageLite;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidSyncImplementation extends QueueService {

    private static final Logger log = Logger
            .get("AndroidSyncImplementation");

    /**
     * Action of the intents sent by broadcastBusy and broadcastProgress. Receivers read
     * EXTRA_ACTION for the step, EXTRA_STATE for busy (1) or complete (2), and EXTRA_RESULT for
     * the progress value, which every shown call sets to -1.
     */
    public static String PROGRESS_BROADCAST = "com.brinorio.AndroidSyncImplementation.PROGRESS";

    public static final String EXTRA_ACTION = QueueService.EXTRA_ACTION;

    public static String EXTRA_RESULT = "com.brinorio.AndroidSyncImplementation.result";

    public static String EXTRA_SYNCED = "com.brinorio.AndroidSyncImplementation.synced";

    /**
     * The same key also carries the queued state number on intents sent to this service by
     * queueState and to SyncReceiver by queueRetry, so its meaning depends on which component
     * receives the intent.
     */
    public static String EXTRA_STATE = "com.brinorio.AndroidSyncImplementation.state";
    public static String EXTRA_PROGRESS = "com.brinorio.AndroidSyncImplementation.progress";

    // Whether we have already checked that the GCM ID is valid this session.
    private static boolean checkedGcm = false;

    /**
     * Static, so every service instance and every getState caller sees the same object; busy is
     * set when an intent is handled and cleared in onQueueEmpty.
     */
    private static SyncState currentSyncState = new SyncState();

    /**
     * The current state of the incoming intent queue. 100 means nothing is queued;
     * lower values take precedence.
     */
    private int currentState = 100;

    /**
     * Length of time to wait between MQ retries Will use the last value in the array once it runs out
     */
    private static final long[] RETRY_INTERVALS = new long[]{0,
            1 * 1000, 10 * 1000, 30 * 1000, 60 * 1000, 5 * 60 * 1000,
            10 * 60 * 1000, 30 * 60 * 1000};

    public static class SyncState {
        private boolean busy;
        private SyncResult latestSuccessfulResult;
        private boolean successful;

        /**
         * @return the latestSuccessfulResult
         */
        public SyncResult getLatestSuccessfulResult() {
            return latestSuccessfulResult;
        }

        /**
         * @return true if currently busy syncing, uploading messages etc.
         */
        public boolean isBusy() {
            return busy;
        }

        /**
         * 
         * @return true if sync has successfully completed with no sync still needed
         */
        public boolean isComplete() {
            // Before any sync pass succeeds the result is null, so this returns false; a result
            // that asks for another pass also keeps it false.
            return !busy && successful && latestSuccessfulResult != null
                    && latestSuccessfulResult.isComplete()
                    && !latestSuccessfulResult.isShouldSyncAgain();
        }
    }

    public AndroidSyncImplementation() {
        super("AndroidSyncImplementation");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A retry alarm still pending is removed first, so a sync started by other means replaces
        // the scheduled retry instead of running alongside it.
        cancelRetries();
        currentSyncState.busy = true;
        int state;
        // Read and reset together, before the work runs, so a state queued meanwhile on the main
        // thread is picked up by the next intent rather than overwritten.
        synchronized (this) {
            state = currentState;
            currentState = 100;
        }
        // 100 means an earlier intent already took the state. For example, if states 3 and then 1
        // were queued, the first intent runs 1 and the second finds 100 and does nothing.
        if (state != 100) {
            // Present only on intents coming back through the retry alarm; normal starts read 0,
            // so the first retry uses index 1 of RETRY_INTERVALS.
            int retryNum = intent.getIntExtra("com.brinorio.RETRY_NUM", 0);
            AndroidRemoteService remote = Env.getRemote(this);
            // With no remote service no step runs and no retry is scheduled.
            if (remote == null) {
                Diagnostic.autoRefresh(this);
            }
            else {
                try {
                    boolean syncAgain;
                    broadcastBusy(3);
                    // Local changes go up before every state; each pass processes the queue once
                    // and requeues the same state until no messages wait. A state of 0 matches
                    // none of the branches below, so it only does this upload.
                    boolean upload = uploadData(remote);
                    if (upload) {
                        // Pending data was uploaded; run this state again afterwards
                        queueState(this, state);
                    }
                    else if (state == 1) {
                        // Full sync: check GCM and application updates first
                        broadcastBusy(4);
                        // checkGcmRegistration catches its own errors, so a GCM failure does not
                        // stop the chain; an exception from updateApplication goes to the handlers
                        // below instead.
                        checkGcmRegistration(remote);
                        updateApplication(remote);
                        queueState(this, 2);
                    } else if (state == 3
                            || state == 2) {
                        broadcastBusy(1);
                        // State 2 passes initialStart true and state 3 passes false. While the
                        // result asks for another pass the same state is queued again; once it
                        // doesn't, state 4 starts the attachment uploads.
                        syncAgain = sync(remote, state == 2);
                        if (syncAgain) {
                            queueState(this, state);
                        }
                        else {
                        	queueState(this, 4);
                        }
                    }
                    else if(state == 4) {
                    	broadcastBusy(3);
                        // One attachment per intent, requeueing state 4 while more remain, so a
                        // lower state queued meanwhile runs before the next attachment.
                        boolean toUpload = uploadAttachments(remote);
                    	if(toUpload) {
                    		// upload the next one 
                    		queueState(this, state);
                    	}
                    }
                } catch (HttpException e) {
                    currentSyncState.successful = false;
                    log.error("Sync Failed", e);
                    // A 401 means the credentials were rejected, so the device is unenrolled and
                    // no retry is queued.
                    if (e.getCode() == 401) {
                        // Unauthorised error. Device may have been unenrolled.
                        // So reset the app
                        log.info("Device has been unenrolled remotely. Resetting app.");
                        Env.unenroll(this);
                        Diagnostic.refreshAll(this);
                    } else {
                        // retryNum grows by one per failure, so successive retries of the same
                        // state wait longer.
                        queueRetry(state, retryNum + 1);
                        Diagnostic.autoRefresh(this);
                    }
                } catch (Exception e) {
                    currentSyncState.successful = false;
                    log.error("Sync Failed", e);
                    Diagnostic.autoRefresh(this);
                    queueRetry(state, retryNum + 1);
                }
            }
        } 
    }

    @Override
    protected void onQueueEmpty() {
        // Clearing busy lets SyncState.isComplete become true; action 0 is then broadcast as
        // complete.
        currentSyncState.busy = false;
        broadcastProgress(0, -1, null);
    }

    private void registerGcm(RemoteService remote,
            SharedPreferenceSettings settings) throws IOException,
            JSONException {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String regid = gcm.register("YOUR_GCM_SENDER_ID");
        log.info("Registered GCM: " + regid);
        JSONObject gcmData = new JSONObject();
        gcmData.put("gcm_id", regid);

        remote.callJSON("gcm/register.json", gcmData);

        // Saved only after the server call succeeds, so a failed report leaves the stored ID
        // unchanged and a later check registers again.
        settings.setGcmId(regid);
    }

    private void checkGcmRegistration(RemoteService remote) {
        try {
            SharedPreferenceSettings settings = Env.getSettings(this);
            String currentGcmId = settings.getGcmId();
            if (currentGcmId == null) {
                registerGcm(remote, settings);
            } else {
                // checkedGcm is static and set only after a check that doesn't throw, so a failed
                // check is repeated on the next full sync.
                if (checkedGcm) {
                    // Only check once per session
                    return;
                }
                log.debug("GCM already registered: " + currentGcmId);
                // Check if current ID matches one on server
                JSONObject serverGcmData = remote.callJSON("gcm/status.json", null);
                // optString returns an empty string rather than null when the key is missing, so a
                // missing server ID fails the equals test and triggers re-registration.
                String serverGcmId = serverGcmData.optString("gcm_id");
                if (serverGcmId == null || !serverGcmId.equals(currentGcmId)) {
                    log.debug("GCM Server ID does not match: "
                            + serverGcmData);
                    registerGcm(remote, settings);
                }
            }
            checkedGcm = true;
        } catch (Exception e) {
            // Not rethrown, so GCM problems never fail the sync or schedule a retry.
            log.error("Failed to register for GCM", e);
        }
    }

    private boolean uploadData(RemoteService remote) throws IOException {
        SQLiteStfQueue queue = new SQLiteStfQueue(this);
        try {
            // The queue is closed even when processQueue throws, and the exception still reaches
            // onHandleIntent.
            if (queue.haveWaitingMessages()) {
                StfImplementation stf = new StfImplementation(queue, remote);
                stf.processQueue();
                return true;
            }
        } finally {
            queue.close();
        }
        return false;
    }

    private boolean uploadAttachments(RemoteService remote)
            throws IOException {
        AttachmentQueue attachmentQueue = new AttachmentQueue(this);
        attachmentQueue.uploadNext(remote);
        return attachmentQueue.hasNext();
    }

    private boolean sync(RemoteService remote, boolean initialStart)
            throws IOException, CodeError, UserError {

        SyncImplementation sync = new SyncImplementation(remote);
        Application application = Env.getApplication(this, null);
        // Thrown as IOException so the generic handler in onHandleIntent schedules a retry of the
        // same state.
        if (application == null) {
            throw new IOException("Unable to load application");
        }
        SQLiteStore store = Env.getStore(this, application);
        sync.setDataStorage(store);
        SyncResult result = sync.synchronize(initialStart);
        // Reached only when synchronize returns normally, so a failed pass keeps the earlier
        // result while the handlers set successful to false.
        currentSyncState.latestSuccessfulResult = result;
        currentSyncState.successful = true;
        broadcastProgress(1, -1, null);
        // True means another sync pass is needed.
        return result.isShouldSyncAgain();
    }

    private void updateApplication(AndroidRemoteService remote) {
        ApplicationSync appSync = new ApplicationSync(remote);
        boolean synced = appSync.syncApplication();
        Bundle extras = new Bundle();
        extras.putBoolean(EXTRA_SYNCED, synced);
        // Sent as action 4 complete, carrying the return value of syncApplication in EXTRA_SYNCED.
        broadcastProgress(4, -1, extras);
    }

    private void broadcastBusy(int serviceState) {
        Intent intent = new Intent();
        intent.setAction(PROGRESS_BROADCAST);
        intent.putExtra(EXTRA_ACTION, serviceState);
        // 1: busy
        intent.putExtra(EXTRA_STATE, 1);
        sendBroadcast(intent);
    }

    private void broadcastProgress(int action, int progress,
            Bundle extras) {
        Intent intent = new Intent();
        intent.setAction(PROGRESS_BROADCAST);
        intent.putExtra(EXTRA_ACTION, action);
        intent.putExtra(EXTRA_RESULT, progress);
        // 2: complete
        intent.putExtra(EXTRA_STATE, 2);
        if (extras != null) {
            intent.putExtras(extras);
        }
        sendBroadcast(intent);
    }

    private static void queueState(Context context, int state) {
        queueState(context, state, null);
    }

    private static void queueState(Context context, int state, Bundle extras) {
        // onStartCommand merges this EXTRA_STATE with the minimum rule, so queueing the same or a
        // higher state again does not displace a lower one already pending.
        Intent intent = new Intent(context, AndroidSyncImplementation.class);
        intent.putExtra(EXTRA_ACTION, 0);
        intent.putExtra(EXTRA_STATE, state);
        if (extras != null) {
            intent.putExtras(extras);
        }
        context.startService(intent);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A missing EXTRA_STATE counts as 0, the lowest state. Example: with currentState 3,
            // an intent carrying 1 leaves 1, and one carrying 4 leaves 3.
            int state = intent.getIntExtra(EXTRA_STATE, 0);
            synchronized (this) {
                currentState = Math.min(currentState, state);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public static SyncState getState() {
        return currentSyncState;
    }

    private void queueRetry(int state, int retryNum) {
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        long retryDelay = getRetryDelay(retryNum);
        // Elapsed realtime with wakeup fires after the delay even if the device is asleep or the
        // wall clock changes.
        long triggerAtTime = SystemClock.elapsedRealtime() + retryDelay;
        Intent intent = new Intent(this, SyncReceiver.class);
        intent.putExtra(EXTRA_STATE, state);
        intent.putExtra("com.brinorio.RETRY_NUM", retryNum);
        // Request code 1 and the SyncReceiver component match what cancelRetries builds. Extras
        // don't count when PendingIntents are matched, so at most one retry alarm exists, and
        // FLAG_CANCEL_CURRENT replaces an older one.
        PendingIntent pending = PendingIntent.getBroadcast(this, 1, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        manager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, pending);
    }

    private void cancelRetries() {
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, SyncReceiver.class);
        PendingIntent pending = PendingIntent.getBroadcast(this, 1, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        manager.cancel(pending);
    }

    private static long getRetryDelay(int retryNum) {
        // Example: retryNum 1 waits 1 s, 3 waits 30 s, and 7 or any higher number waits 30
        // minutes.
        if (retryNum < RETRY_INTERVALS.length) {
            return RETRY_INTERVALS[retryNum];
        } else {
            return RETRY_INTERVALS[RETRY_INTERVALS.length - 1];
        }
    }

    public static class AndroidSyncInterface implements SyncInterface {
        private Context context;

        /**
         * Private, so instances come only from getSyncInterface; the Context is used for every
         * startService call.
         */
        private AndroidSyncInterface(Context context) {
            this.context = context;
        }

        @Override
        public void incrementalSync() {
            AndroidSyncImplementation.queueState(context,
                    3);
        }

        @Override
	public void fullSync() {
            AndroidSyncImplementation.queueState(context, 1);
        }
        
        protected void retry(Bundle saveState) {
            // State 0 takes precedence over any queued state, and the handler then runs only the
            // data upload.
            AndroidSyncImplementation.queueState(context, 0, saveState);
        }

        @Override
        public long enqueue(Message.StfMessage.Type type, MessageLite message, boolean upload) {
            long messageId = -1;
            SQLiteStfQueue queue = new SQLiteStfQueue(context);
            try {
                // The message is stored first, and the queue is closed even if enqueue throws.
                messageId = StfImplementation.enqueue(queue, type, message);
                if (upload) {
                    uploadData();
                }
            } finally {
                queue.close();
            }
            return messageId;
        }

        /**
         * Queue up intent to start upload
         */
        @Override
        public void uploadData() {
            // State 4 uploads waiting messages first and then attachments, one per intent.
            AndroidSyncImplementation.queueState(context, 4);
        }
    }

    public static AndroidSyncInterface getSyncInterface(Context context) {
        return new AndroidSyncInterface(context);
    }
}
