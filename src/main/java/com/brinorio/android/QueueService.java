package com.brinorio.android;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

/**
 * A service that handles the intents it is started with one at a time, in order, on one worker
 * thread. onQueueEmpty runs on that thread once the last queued intent is handled; then the
 * service stops.
 */
public abstract class QueueService extends Service {
    /**
     * What a start intent asks for: 0 a sync request, 1 a diagnostics refresh. Subclasses give it
     * their own meaning in the broadcasts they send.
     */
    public static final String EXTRA_ACTION = "com.brinorio.android.QueueService.action";

    private static final int HANDLE = 1;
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
                onHandleIntent((Intent) message.obj);
                if (!hasMessages(HANDLE)) {
                    onQueueEmpty();
                }
                stopSelf(message.arg1);
            }
        };
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.sendMessage(handler.obtainMessage(HANDLE, startId, 0, intent));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Looper looper = thread.getLooper();
        if (looper != null) {
            looper.quit();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
