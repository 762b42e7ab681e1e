/*
 * Renders the widgets app's main view and drives each widget as a user would. It then checks the
 * bound value in the view's script scope, the validation errors, or what was launched or shown.
 * open() enrolls and keeps the resulting activity in screen, which scope() and widget() read.
 * widget(index) maps the main view's item at that index to its Android view by an id derived from
 * the item's cid, and find() walks that view's tree for the control to touch. settle() runs the
 * device 300 ms after an input so bindings and refreshes land before the asserts, and a test that
 * recreates the activity must reassign screen.
 */
package com.brinorio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.brinorio.UUID;
import com.brinorio.android.ui.InputField;
import com.brinorio.android.ui.SignatureView;
import com.brinorio.data.Day;
import com.brinorio.data.Item;
import com.brinorio.rhino.ui.ViewInstance;
import com.brinorio.rhino.ui.ViewItem;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Each widget type rendered from the view XML of src/test/resources/apps/widgets, and what the
 * user enters written back to its binding.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest extends AppHost {
    /**
     * Set by open() and reassigned after a recreate; every helper reads the activity from here.
     */
    private ViewActivity screen;

    @Override
    protected File appFolder() {
        return new File("src/test/resources/apps/widgets");
    }

    private ViewInstance scope() {
        return screen.getViewInstance();
    }

    private ViewActivity open() {
        screen = enrollToMainView();
        return screen;
    }

    /**
     * The view of the main view's item at this index: widgets get ids from their item.
     */
    private View widget(int index) {
        // The widget's id is cid * 10, or cid * 10 + 1 when no view has the first; for example,
        // cid 4 is looked up as 40 and then 41. Returns null when neither is found.
        ViewItem item = screen.getView().getContent().getChildren().get(index);
        View view = screen.findViewById(item.getCid() * 10);
        return view != null ? view : screen.findViewById(item.getCid() * 10 + 1);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type, String text) {
        // With a null text only the type has to match. Otherwise the view must also be a TextView
        // whose text equals it exactly, and the cast below relies on the isInstance check.
        if (type.isInstance(view) && (text == null || view instanceof TextView
                && ((TextView) view).getText().toString().equals(text))) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void settle() {
        // A fixed 300 ms run so that input handlers, bindings and refreshes finish before anything
        // is read.
        device.run(300);
    }

    private static String error(View input) {
        // Throws ClassCastException unless the widget's view is an InputField.
        return ((InputField) input).getValidationError();
    }

    @Test
    public void textInputsWriteTheirValuesByFormatAndShowFormatErrors() {
        open();
        EditText count = find(widget(2), EditText.class, null);
        // The integer field is a number input with the signed flag.
        assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED, count.getInputType());
        count.setText("42");
        settle();
        // The integer 42 reaches the binding, not the string, and the info text bound to it
        // updates.
        assertEquals(42, scope().get("count"));
        assertTrue(device.describe(), device.describe().contains("Count is 42"));

        EditText email = find(widget(3), EditText.class, null);
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, email.getInputType());
        EditText phone = find(widget(4), EditText.class, null);
        assertEquals(InputType.TYPE_CLASS_PHONE, phone.getInputType());
        // Three malformed values are set at once, so a single Save shows all three format errors.
        email.setText("ann@");
        phone.setText("08x");
        find(widget(5), EditText.class, null).setText("8001015009088");
        clickButton("Save");
        settle();
        // Format errors block the action and show on their fields.
        assertEquals("", scope().get("log"));
        assertEquals("Not a valid email address", error(widget(3)));
        assertEquals("Not a valid phone number", error(widget(4)));
        assertEquals("Not a valid ID number", error(widget(5)));

        // Correcting the email writes it to its binding and clears its error.
        email.setText("ann@example.com");
        settle();
        assertEquals("ann@example.com", scope().get("email"));
        assertEquals(null, error(widget(3)));
        find(widget(6), EditText.class, null).setText("2.5");
        settle();
        // The decimal field binds "2.5" as the double 2.5, while "4.5" in the integer count field
        // is a format error.
        assertEquals(2.5, scope().get("amount"));
        count.setText("4.5");
        settle();
        assertEquals("Not a valid number", error(widget(2)));

        // Each field shows its own value again when the activity is made again.
        device.recreateTop();
        // Waits for a new activity with its view built, then reassigns screen so the helpers read
        // the new instance.
        waitFor(() -> device.top() != screen && ((ViewActivity) device.top()).getView() != null);
        screen = (ViewActivity) device.top();
        settle();
        assertEquals("ann@example.com", find(widget(3), EditText.class, null).getText().toString());
        assertEquals("ann@example.com", scope().get("email"));
        // count is still 42, because the invalid "4.5" was never written to the binding.
        assertEquals(42, scope().get("count"));
    }

    @Test
    public void singleAndMultipleChoicesWriteTheirValues() {
        open();
        Spinner size = find(widget(7), Spinner.class, null);
        // Position 2 is the third option, bound as "l".
        size.setSelection(2);
        settle();
        assertEquals("l", scope().get("size"));

        // The radio labelled Two binds the integer 2.
        find(widget(8), RadioButton.class, "Two").performClick();
        settle();
        assertEquals(2, scope().get("level"));

        // Checking only Beta gives a set that holds just 2.
        find(widget(9), CheckBox.class, "Beta").performClick();
        settle();
        assertEquals(new HashSet<Integer>(Arrays.asList(2)), scope().get("checks"));
    }

    @Test
    public void objectListsSelectObjectsAndRunRowActions() {
        open();
        Spinner dropdown = find(widget(10), Spinner.class, null);
        // The dropdown binds the whole Item at position 2, which is Bob.
        dropdown.setSelection(2);
        settle();
        assertEquals("Bob", ((Item) scope().get("customer")).get("name"));

        find(widget(11), TextView.class, "Ann").performClick();
        settle();
        assertEquals("Ann", ((Item) scope().get("picked")).get("name"));

        // Two actions: a tap on a row asks which one.
        ((View) find(widget(12), TextView.class, "Bob").getParent()).performClick();
        settle();
        ListView actions = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class, null);
        actions.performItemClick(actions.getChildAt(1), 1, 1);
        settle();
        assertEquals("dropped Bob ", scope().get("log"));
    }

    @Test
    public void datePickersWriteADayAndADateTime() {
        open();
        find(widget(13), View.class, null).findViewById(R.id.form_date_button).performClick();
        DatePicker date = find(device.dialog().getWindow().getDecorView(), DatePicker.class, null);
        // DatePicker months count from zero, so (2024, 2, 15) is 15 March 2024; Day is compared
        // using the same three numbers.
        date.updateDate(2024, 2, 15);
        clickDialogButton("OK");
        settle();
        assertEquals(new Day(2024, 2, 15), scope().get("due"));

        View dateTime = widget(14);
        dateTime.findViewById(R.id.form_date_button).performClick();
        find(device.dialog().getWindow().getDecorView(), DatePicker.class, null).updateDate(2024, 5, 1);
        clickDialogButton("OK");
        dateTime.findViewById(R.id.form_time_button).performClick();
        TimePicker time = find(device.dialog().getWindow().getDecorView(), TimePicker.class, null);
        time.setHour(9);
        time.setMinute(30);
        clickDialogButton("OK");
        settle();
        // clear() zeroes seconds and milliseconds, and the time is set in the default time zone;
        // month 5 is June.
        Calendar expected = Calendar.getInstance();
        expected.clear();
        expected.set(2024, 5, 1, 9, 30);
        assertEquals(expected.getTime(), scope().get("at"));
    }

    @Test
    public void buttonsValidateTheFormBeforeTheirAction() {
        open();
        // With the required count empty, Save does not run its action: log stays empty, the field
        // shows its error and a toast appears.
        clickButton("Save");
        settle();
        assertEquals("", scope().get("log"));
        assertEquals("This field is required", error(widget(2)));
        assertNotNull(ShadowToast.getTextOfLatestToast());

        find(widget(2), EditText.class, null).setText("3");
        settle();
        clickButton("Save");
        settle();
        assertEquals("saved ", scope().get("log"));

        // The MenuOption is found by type; clicking it runs its action, which logs "first", and
        // "the first one" then shows on screen.
        find(widget(16), MenuOption.class, null).performClick();
        settle();
        assertEquals("saved first ", scope().get("log"));
        assertTrue(device.describe().contains("the first one"));
    }

    @Test
    public void headingInfoColumnsTablesHtmlAndImagesShowTheirContent() {
        open();
        // Typing 7 feeds both the info text and the widget at index 18, which shows 7.
        find(widget(2), EditText.class, null).setText("7");
        settle();
        String text = device.describe();
        for (String shown : new String[] {"Widgets", "Heading text", "Info", "Count is 7", "Left", "left side",
                "Right", "right side", "Key", "Value", "Row one"}) {
            assertTrue(shown + " in " + text, text.contains(shown));
        }
        assertEquals("7", find(widget(18), TextView.class, "7").getText().toString());
        WebView html = (WebView) widget(19);
        // The HTML widget's last loaded data is base64; flag 0 is DEFAULT decoding, done before
        // searching the page for its text.
        String page = new String(android.util.Base64.decode(shadowOf(html).getLastLoadData().data, 0));
        assertTrue(page, page.contains("Page text"));
        assertNotNull(((ImageView) widget(20)).getDrawable());
    }

    @Test
    public void aPhotoFromTheCameraIsBoundQueuedAndShown() throws Exception {
        open();
        // A capture that is no picture leaves nothing in the attachment cache.
        widget(21).findViewById(R.id.form_picture_primary_button).performClick();
        device.step();
        Intent camera = device.getExternalIntents().remove(0);
        try (java.io.OutputStream out = screen.getContentResolver().openOutputStream(
                (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write("not a picture".getBytes("UTF-8"));
        }
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        settle();
        assertEquals("Unable to save picture", ShadowToast.getTextOfLatestToast());
        // The bytes are not an image, so saving fails with a toast and the attachment cache stays
        // empty.
        assertEquals(0, new AndroidAttachmentCache(screen).getCachePath().list().length);

        widget(21).findViewById(R.id.form_picture_primary_button).performClick();
        device.step();
        camera = device.getExternalIntents().remove(0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 64 by 48 bitmap compressed as JPEG at quality 90 is a real picture, so this time the
        // photo id is bound and its jpg is cached.
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF3366CC);
        try (java.io.OutputStream out = screen.getContentResolver().openOutputStream(output)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        settle();
        UUID photo = (UUID) scope().get("photo");
        assertNotNull(photo);
        assertTrue(new AndroidAttachmentCache(screen).getCachedAttachment(photo, "jpg").exists());
        // The preview at index 22 gets its drawable only after the picture loads, so it is polled.
        waitFor(() -> find(widget(22), ImageView.class, null).getDrawable() != null);
    }

    @Test
    public void aSignatureFromSignatureActivityIsBoundAndQueued() throws Exception {
        open();
        // Sync is held, so the queued signature upload does not run before the final hasNext
        // check.
        holdSync();
        widget(23).findViewById(R.id.form_signature_button).performClick();

        waitFor(() -> device.top() instanceof SignatureActivity);
        SignatureView pad = (SignatureView) device.top().findViewById(R.id.signature_area);
        long now = SystemClock.uptimeMillis();
        // A first, larger try is cleared; the signature is sized by the second alone.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 150, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 300, 180, 0));
        clickButton("Clear");
        // Only this three-point stroke is kept: its start at (10,10) appears as "M33 33" in the
        // saved path, so the cleared stroke at 200 to 300 plays no part in its size or offset.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 90, 20, 0));
        clickButton("Sign");
        // Sign returns to the form, and the wait ends once the signature id is bound.
        waitFor(() -> device.top() == screen && scope().get("signature") != null);
        UUID signature = (UUID) scope().get("signature");
        File svg = new AndroidAttachmentCache(screen).getCachedAttachment(signature, "svg");
        assertTrue(org.apache.commons.io.FileUtils.readFileToString(svg, "UTF-8").contains("d=\"M33 33 L241 158 L366 75\""));
        assertTrue(new AttachmentQueue(screen).hasNext());
    }

    @Test
    public void aScannedBarcodeIsBoundAndReported() {
        open();
        widget(25).findViewById(R.id.form_barcode_button).performClick();
        device.step();
        Intent scan = device.getExternalIntents().remove(0);
        // The scan intent lists its accepted formats separated by commas; they are compared as
        // sets, so order does not matter.
        assertEquals(new HashSet<String>(Arrays.asList("QR_CODE", "CODE_39", "CODE_128")),
                new HashSet<String>(Arrays.asList(scan.getStringExtra("SCAN_FORMATS").split(","))));
        // The code comes back in the SCAN_RESULT extra; the script binds it and logs it.
        shadowOf(screen).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "ABC-123"));
        settle();
        assertEquals("ABC-123", scope().get("code"));
        assertEquals("scanned ABC-123 ", scope().get("log"));
    }

    @Test
    public void theGpsWidgetTakesALocationFix() {
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled before the view opens.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        open();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.92);
        fix.setLongitude(18.42);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        settle();
        // The simulated fix is bound as the app's own Location type; each coordinate is checked to
        // within 1e-9.
        com.brinorio.data.Location position = (com.brinorio.data.Location) scope().get("position");
        assertEquals(-33.92, position.getLatitude(), 1e-9);
        assertEquals(18.42, position.getLongitude(), 1e-9);
    }

    @Test
    @Config(qualifiers = "sw600dp-w960dp-h600dp")
    public void theSidebarShowsItsStepsBesideATabletView() throws Exception {
        // A tablet-size screen with three sidebar steps: Details active, Photos plain, and Finish
        // disabled and hidden once done is set.
        writeApp("main.view.xml", "<view title='Steps'><var name='done' type='integer'/>"
                + "<sidebar><item state='active'>Details</item><item>Photos</item>"
                + "<item state='disabled' hide-if='done'>Finish</item></sidebar>"
                + "<heading>Step one</heading></view>");
        writeApp("main.js", "");
        open();
        ListView steps = (ListView) screen.findViewById(R.id.list_sidebar);
        settle();
        // All three steps are listed while done is unset.
        assertEquals(3, steps.getAdapter().getCount());
        View active = steps.getAdapter().getView(0, null, steps);
        assertEquals("Details", ((TextView) active.findViewById(R.id.sidebar_item_text)).getText().toString());
        // The active step looks active at once.
        assertTrue(Arrays.toString(active.getDrawableState()),
                Arrays.stream(active.getDrawableState()).anyMatch(state -> state == R.attr.state_sidebar_active));
        assertFalse(Arrays.stream(steps.getAdapter().getView(1, null, steps).getDrawableState())
                .anyMatch(state -> state == R.attr.state_sidebar_active));
        // Setting done to 1 and refreshing hides Finish, so the adapter count falls from 3 to 2.
        scope().set("done", 1);
        screen.refreshAll();
        assertEquals(2, steps.getAdapter().getCount());
        // The list hears of the change with the new count.
        assertEquals(2, steps.getCount());
    }
}
