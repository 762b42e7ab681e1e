package com.brinorio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/**
 * The device's part in running the app under Robolectric, which does none of it by itself:
 * activities the app starts are launched on a task stack and get their results back when they
 * finish, started services run, time passes for the main looper. Intents for other apps (the
 * scanner, the camera) are kept for the test to answer.
 */
public class Device {
    /**
     * The last task on the stack is the top activity.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final LinkedList<Task> stack = new LinkedList<Task>();
    /**
     * One instance per service class, created on its first start and reused for every later one.
     */
    private final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
    private final List<Intent> external = new ArrayList<Intent>();
    private int startId;
    /**
     * Services of these classes wait when the app starts them, as when the device is busy.
     */
    public final java.util.Set<Class<?>> heldServices = new java.util.HashSet<Class<?>>();
    private final List<Intent> waitingServices = new ArrayList<Intent>();

    public Device() {
        // The list is static and shared by every test, so starts left over from an earlier test
        // would otherwise be launched in this one.
        DeviceActivity.starts.clear();
        Robolectric.setupContentProvider(DeviceMediaStore.class, "media");
        // Storage with room to spare: 2 GB free of 4 GB.
        ShadowStatFs.registerStats("/", 1000000, 500000, 500000);
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    }

    /**
     * One activity on the stack. caller is the task that started it, or null. requestCode is -1
     * when no result is wanted. paused records whether pause has run, so it is never run twice.
     */
    private static class Task {
        final ActivityController<? extends Activity> controller;
        final Task caller;
        final int requestCode;
        boolean paused;

        Task(ActivityController<? extends Activity> controller, Task caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    /**
     * Starts an activity of the app, as the launcher or another app would.
     */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T launch(Class<T> activity, Intent intent) {
        // No caller and request code -1, so no result is delivered when the activity finishes.
        start(null, intent.setClassName(app, activity.getName()), -1);
        return (T) top();
    }

    private Task taskOf(Activity activity) {
        for (Task task : stack) {
            if (task.controller.get() == activity) {
                return task;
            }
        }
        return null;
    }

    /**
     * The top activity is destroyed and made again, as on a configuration change.
     */
    public void recreateTop() {
        stack.getLast().controller.recreate();
    }

    /**
     * The user leaves the app for the one an external intent opened, and comes back.
     */
    public void returnFromOtherApp() {
        // The step that follows handles whatever was queued while the activity was away, such as a
        // result sent to it.
        stack.getLast().controller.pause().resume();
        step();
    }

    public void pressBack() {
        top().onBackPressed();
        step();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.getLast().controller.get();
    }

    /**
     * Start intents of held services, oldest first.
     */
    public List<Intent> getWaitingServices() {
        return waitingServices;
    }

    /**
     * Intents for other apps, oldest first; the test answers them.
     */
    public List<Intent> getExternalIntents() {
        return external;
    }

    @SuppressWarnings("unchecked")
    private void start(Task caller, Intent intent, int requestCode) {
        // Intents without a component, or for another package, are only recorded, for the test to
        // answer.
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            external.add(intent);
            return;
        }
        // FLAG_ACTIVITY_CLEAR_TOP empties the whole stack here, whichever activity it names.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            while (!stack.isEmpty()) {
                Task old = stack.removeLast();
                // Pause comes before stop, and an already paused activity is not paused again.
                if (!old.paused) {
                    old.controller.pause();
                }
                old.controller.stop().destroy();
            }
        }
        // The activity underneath is paused but stays created, as on a device.
        if (!stack.isEmpty() && !stack.getLast().paused) {
            stack.getLast().controller.pause();
            stack.getLast().paused = true;
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Task task = new Task(Robolectric.buildActivity(type, intent), caller, requestCode);
            stack.add(task);
            task.controller.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * One round of the device's work.
     */
    public void step() {
        // Advances the main looper's clock by 10 ms and runs what falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        // Robolectric lists every start at the application; those by an activity are launched
        // from the device's own record, which knows the caller, and skipped there.
        List<Intent> byActivities = new ArrayList<Intent>();
        while (!DeviceActivity.starts.isEmpty()) {
            DeviceActivity.Start start = DeviceActivity.starts.remove(0);
            byActivities.add(start.intent);
            start(taskOf(start.caller), start.intent, start.requestCode);
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            Intent same = null;
            for (Intent intent : byActivities) {
                // filterEquals compares action, data, type, class and categories but not extras.
                // Each application start cancels at most one recorded start.
                if (intent.filterEquals(started)) {
                    same = intent;
                }
            }
            if (!byActivities.remove(same)) {
                start(null, started, -1);
            }
        }
        // Finished activities are removed and results delivered before services run, so a result
        // does not wait a round.
        finishActivities();
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            waitingServices.add(started);
        }
        // Works on a copy, since intents are removed while the loop runs. A held class's intents
        // stay queued in order until it leaves heldServices.
        for (Intent service : new ArrayList<Intent>(waitingServices)) {
            if (!heldServices.contains(serviceClass(service))) {
                waitingServices.remove(service);
                runService(service);
            }
        }
    }

    private void finishActivities() {
        // Works on a copy, because finished tasks are removed from the stack inside the loop.
        for (Task task : new ArrayList<Task>(stack)) {
            Activity activity = task.controller.get();
            if (activity.isFinishing()) {
                stack.remove(task);
                if (!task.paused) {
                    task.controller.pause();
                }
                task.controller.stop().destroy();
                // A result goes back only to a caller that asked for one (request code 0 or above)
                // and is still on the stack.
                if (task.caller != null && task.requestCode >= 0 && stack.contains(task.caller)) {
                    ShadowActivity shadow = shadowOf(activity);
                    shadowOf(task.caller.controller.get()).receiveResult(task.controller.getIntent(),
                            shadow.getResultCode(), shadow.getResultIntent());
                }
                // Only the new top is resumed, and only if it had been paused.
                if (!stack.isEmpty() && stack.getLast().paused) {
                    stack.getLast().paused = false;
                    stack.getLast().controller.resume();
                }
            }
        }
    }

    private static Class<?> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void runService(Intent intent) {
        {
            Class<?> type = serviceClass(intent);
            Service service = services.get(type);
            if (service == null) {
                service = (Service) Robolectric.buildService(type.asSubclass(Service.class), intent).create().get();
                services.put(type, service);
            }
            // Flags are 0. startId counts up from 1 across all services, not per class.
            service.onStartCommand(intent, 0, ++startId);
        }
    }

    /**
     * Runs the device until the condition holds.
     */
    public void runUntil(BooleanSupplier condition, long timeoutMillis) {
        // Uses wall-clock time, not looper time. The 10 ms sleep between steps gives background
        // threads time to work.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out; the screen shows:\n" + describe());
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Runs the device for a while, for work nothing can be seen waiting on.
     */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        // The condition itself is elapsed time. The extra 60 s keeps the timeout from firing
        // before it, since each step can take a while.
        runUntil(() -> System.currentTimeMillis() > end, millis + 60000);
    }

    public Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is considered, and only while it is showing.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /**
     * The title and the texts of the visible views of the top activity, then of a dialog over it.
     */
    public String describe() {
        StringBuilder text = new StringBuilder();
        for (Task task : stack) {
            // The first line lists the stack from bottom to top, marking paused activities.
            text.append(task.controller.get().getClass().getSimpleName()).append(task.paused ? " (paused) " : " ");
        }
        text.append('\n');
        Activity top = top();
        if (top != null) {
            text.append("[").append(top.getClass().getSimpleName()).append("] ").append(top.getTitle()).append('\n');
            texts(top.getWindow().getDecorView(), text);
        }
        Dialog dialog = dialog();
        if (dialog != null) {
            text.append("[Dialog]\n");
            texts(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void texts(View view, StringBuilder out) {
        // A hidden view's whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /**
     * Draws the top activity, and a dialog over it, into a PNG file.
     */
    public void screenshot(File file) throws IOException {
        View screen = top().getWindow().getDecorView();
        // Bitmap.createBitmap rejects a zero width or height, which an unlaid-out view would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        screen.draw(canvas);
        Dialog dialog = dialog();
        if (dialog != null) {
            View window = dialog.getWindow().getDecorView();
            // Alpha 96 of 255, about 38% black, dims the screen behind the dialog.
            canvas.drawARGB(96, 0, 0, 0);
            canvas.save();
            // Centres the dialog. For example, a 1080 px wide screen and an 800 px dialog give an
            // x offset of 140.
            canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
