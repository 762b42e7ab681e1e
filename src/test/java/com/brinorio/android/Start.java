package com.brinorio.android;

import android.app.Activity;
import android.content.Intent;

import com.brinorio.server.StandInServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, the way a device would, against the stand-in server:
 * enrolls with the server's code as the scanner app hands it back, lets the app sync and open
 * its main view, then prints the screen and writes target/screen.png.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        StandInServer server = new StandInServer(0, new File(System.getProperty("app", "stubs/sample-app")));
        server.start();
        try {
            String code = server.issueEnrollmentCode("demo", "Demo account", "Demo User");
            System.out.println("Enrollment code: " + code);
            Device device = new Device();
            device.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
            device.runUntil(() -> device.top() instanceof EnrollActivity, 10000);
            print(device);
            device.top().findViewById(R.id.ButtonScanEnrollment).performClick();
            device.step();
            Intent scan = device.getExternalIntents().remove(0);
            org.robolectric.Shadows.shadowOf(device.top()).receiveResult(scan, Activity.RESULT_OK,
                    new Intent().putExtra("SCAN_RESULT", code));
            device.runUntil(() -> device.dialog() != null && !(device.dialog() instanceof org.holoeverywhere.app.ProgressDialog), 20000);
            print(device);
            device.dialog().findViewById(android.R.id.button3);
            clickButton(device);
            device.runUntil(() -> device.top() instanceof ViewActivity && ((ViewActivity) device.top()).getView() != null, 30000);
            device.run(1000);
            print(device);
        } finally {
            server.stop();
        }
    }

    private static void clickButton(Device device) {
        android.view.View decor = device.dialog().getWindow().getDecorView();
        java.util.ArrayList<android.view.View> buttons = new java.util.ArrayList<android.view.View>();
        decor.findViewsWithText(buttons, "OK", android.view.View.FIND_VIEWS_WITH_TEXT);
        buttons.get(0).performClick();
    }

    private static void print(Device device) throws Exception {
        System.out.println(device.describe());
        device.screenshot(new File("target/screen.png"));
    }
}
