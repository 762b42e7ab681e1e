package com.brinorio.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.IOException;
import java.io.InputStream;

/**
 * The host's part of starting the app, which Robolectric picks up by this name: the installed
 * package is signed, here with a debug certificate, as it is on a device.
 */
public class TestAndroidApplication extends AndroidApplication {
    @Override
    public void onCreate() {
        // The certificate comes from the test classpath.
        try (InputStream in = getClass().getResourceAsStream("/host/debug.cer")) {
            PackageInfo info = shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
            info.signatures = new Signature[] {new Signature(in.readAllBytes())};
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The signature is set before super.onCreate(), so the app's startup already sees a signed
        // package.
        super.onCreate();
    }
}
