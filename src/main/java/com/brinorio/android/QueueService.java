package com.brinorio.android;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * A service that handles the intents it is started with one at a time, in order, on one worker
 * thread. onQueueEmpty runs on that thread once the last queued intent is handled and no start
 * that the service made of itself is still on its way; then the service stops.
 */
public abstract class QueueService extends Service {
    /**
     * What a start intent asks for: 0 a sync request, 1 a diagnostics refresh. Subclasses give it
     * their own meaning in the broadcasts they send.
     */
    public static final String EXTRA_ACTION = "com.brinorio.android.QueueService.action";

    private static final int HANDLE = 1;
    private static final String OWN_START = "com.brinorio.android.QueueService.ownStart";
    /**
     * Starts that the service made of itself and has not handled yet; only the worker thread
     * counts them.
     */
    private int startsOnTheirWay;
    private final String name;
    private HandlerThread thread;
    private Handler handler;

    protected QueueService(String name) {
        this.name = name;
    }

    protected abstract void onHandleIntent(Intent intent);

    protected void onQueueEmpty() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                Intent intent = (Intent) message.obj;
                if (intent.getBooleanExtra(OWN_START, false)) {
                    // Counted down before handling, so a self-start made while handling this
                    // intent counts up afresh.
                    startsOnTheirWay--;
                }
                onHandleIntent(intent);
                // hasMessages alone misses a self-start that has not yet reached onStartCommand;
                // the count covers it.
                if (startsOnTheirWay == 0 && !hasMessages(HANDLE)) {
                    onQueueEmpty();
                }
                // stopSelf with a start id stops only if no later start has arrived, so newer work
                // keeps the service running.
                stopSelf(message.arg1);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.sendMessage(handler.obtainMessage(HANDLE, startId, 0, intent));
        // Intents are not redelivered if the process is killed.
        return START_NOT_STICKY;
    }

    /**
     * A start of this service by itself, from onHandleIntent, reaches onStartCommand only later;
     * it is counted until its intent is handled.
     */
    @Override
    public ComponentName startService(Intent service) {
        if (new ComponentName(this, getClass()).equals(service.getComponent())) {
            startsOnTheirWay++;
            service.putExtra(OWN_START, true);
        }
        return super.startService(service);
    }

    @Override
    public void onDestroy() {
        Looper looper = thread.getLooper();
        if (looper != null) {
            // Quitting drops any intents still queued.
            looper.quit();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
