/*
 * Runs the app's onCreate under Robolectric on a device that is already enrolled and still holds
 * files in the old pictures cache. It then checks three effects of startup: the files move to the
 * account's attachments directory, full dates follow the device's medium date format, and logger
 * output reaches the Android log under one tag.
 */
package com.brinorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import com.brinorio.TimeFormat;
import com.brinorio.UUID;
import com.brinorio.log.Logger;

import java.io.File;
import java.util.Calendar;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startingSetsUpLoggingAndDatesAndMovesOldAttachments() throws Exception {
        // Calling onCreate by hand makes startup run only once the enrollment and the old files
        // below are in place.
        Context context = RuntimeEnvironment.getApplication();
        // An enrolled device, updated from an earlier version.
        Env.getSettings(context).enroll(com.brinorio.Message.UserCredentials.newBuilder()
                .setUserId(com.google.protobuf.ByteString.copyFrom(UUID.create().getBytes())).setPassword(7)
                .setAccountId("demo").setAppName("visits").build());
        Env.getSettings(context).setBaseURL("http://localhost/mobile/");
        // Where that version kept pictures and signatures.
        File old = StoragePath.getExternalCacheDir(context, "pictures", true);
        // Each file is named by a fresh UUID plus its extension, and the later checks look for
        // these same names in the new directory.
        UUID signature = UUID.create();
        UUID picture = UUID.create();
        FileUtils.writeStringToFile(new File(old, signature + ".svg"), "<svg/>", "UTF-8");
        FileUtils.writeStringToFile(new File(old, picture + ".jpg"), "jpeg", "UTF-8");

        ((AndroidApplication) context).onCreate();

        // The old directory must be gone, not merely emptied.
        assertFalse(old.exists());
        File attachments = StoragePath.getExternalAccountCacheDir(context, "attachments");
        // Both kinds of file must arrive under their original names.
        assertTrue(new File(attachments, signature + ".svg").exists());
        assertTrue(new File(attachments, picture + ".jpg").exists());
        // Signatures are queued for upload again; pictures only move.
        assertEquals(1, new AttachmentQueue(context).getQueueDir().list().length);

        Calendar day = TimeFormat.getDate(2024, 2, 15);
        java.text.DateFormat device = android.text.format.DateFormat.getMediumDateFormat(context);
        // The expected text uses the calendar's own time zone, so the comparison does not depend
        // on the JVM's default zone.
        device.setTimeZone(day.getTimeZone());
        assertEquals(device.format(day.getTime()), TimeFormat.getFullDate(day));

        // The warning must appear under the single tag Journey, with the logger's name put before
        // the message as "Start: hello".
        Logger.get("Start").warn("hello");
        assertTrue(ShadowLog.getLogsForTag("Journey").stream()
                .anyMatch(entry -> entry.type == Log.WARN && entry.msg.equals("Start: hello")));
    }
}
