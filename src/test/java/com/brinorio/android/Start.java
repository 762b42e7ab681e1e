package com.brinorio.android;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host, Robolectric, the way a device would, against the stand-in server:
 * enrolls with the server's code as the scanner app hands it back, lets the app sync and open
 * its main view, then prints the screen and writes target/screen.png.
 * Run: mvn -q test -Dtest=Start
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppHost {
    @Test
    public void start() throws Exception {
        // The code is issued for the demo account and printed so it can also be entered by hand.
        String code = server.issueEnrollmentCode("demo", "Demo account", "Demo User");
        System.out.println("Server: " + server.getBaseUrl() + "\nEnrollment code: " + code + "\n");
        // Without an enrollment the app opens the enrollment screen first.
        device.launch(MainActivity.class, new Intent(Intent.ACTION_MAIN));
        waitFor(() -> device.top() instanceof EnrollActivity);
        System.out.println(device.describe());
        scan(code);
        // The app confirms the enrollment in a dialog before it syncs and opens its main view.
        awaitDialog();
        System.out.println(device.describe());
        clickDialogButton("OK");
        awaitView();
        System.out.println(device.describe());
        device.screenshot(new File("target/screen.png"));
        System.out.println("Screen written to target/screen.png");
    }
}
