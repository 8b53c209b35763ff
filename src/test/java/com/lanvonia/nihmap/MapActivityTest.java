/*
 * Drives the map app end to end under Robolectric. Each test launches MapActivity from the
 * manifest's launcher intent, then works the activity through shadowed location, sensor, dialog,
 * toast and WebView services. It inspects MapView's fields, reading the private ones by
 * reflection. Tracking acts as a state machine: the location button starts GPS and sensor
 * listening with a progress dialog and a timeout, and a good fix on campus shows the person. Every
 * way out of tracking must leave the state that assertStopped checks. Main-looper work is run
 * explicitly with idle before its effects are asserted.
 */
package com.lanvonia.nihmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ImageButton;
import android.widget.Spinner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    /**
     * The controller is kept so that tests can drive lifecycle steps such as pause.
     */
    private ActivityController<MapActivity> controller;
    private MapActivity activity;
    private MapView mapView;
    /**
     * The shadow of the system LocationManager, used both to switch the GPS provider on and off
     * and to feed fixes.
     */
    private ShadowLocationManager gps;

    /** Starts the launcher activity that the manifest names, as Android does. */
    @Before
    public void startFromLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MapActivity.class.getName(), launch.getComponent().getClassName());
        // setup() runs create, start and resume and makes the activity visible, so the views are
        // laid out with a size.
        controller = Robolectric.buildActivity(MapActivity.class, launch).setup();
        activity = controller.get();
        mapView = activity.findViewById(R.id.viewMap);
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        // Registers an accelerometer and a magnetometer so the compass has sensors to listen to.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
    }

    @After
    public void cancelTimer() {
        // The guard is needed because timeoutTimer may never have been created. Cancelling the
        // real Timer stops its thread and any pending timeout from outliving the test.
        if (activity.timeoutTimer != null)
            activity.timeoutTimer.cancel();
    }

    @Test
    public void launcherStartsMapScreen() {
        // 1800 is the map bitmap's size in pixels, and the edge and fit checks below rely on it.
        assertEquals(1800, (int) ReflectionHelpers.getField(mapView, "mapWidth"));
        Adapter destinations = ((Spinner) activity.findViewById(R.id.spinnerDest)).getAdapter();
        // The list has 57 entries: the prompt at index 0, then the destinations.
        assertEquals(57, destinations.getCount());
        assertEquals("Choose destination", destinations.getItem(0));
        assertEquals("Gateway Center", destinations.getItem(3));
        assertEquals("Building 1", destinations.getItem(7));
        assertEquals("Building T39", destinations.getItem(39));
        // The plain arrow icon means tracking is off.
        assertEquals(R.drawable.location_arrow, shadowOf(locationButton().getDrawable()).getCreatedFromResId());
        assertNotNull(activity.findViewById(R.id.adView));

        // Street and building labels are drawn at scale * pixel - offset, turned by their angle.
        Map<String, float[]> drawn = drawnTexts();
        float[] street = drawn.get("Memorial Dr");
        // 992 and 683 are Memorial Dr's map pixel. The bare subtraction holds because scale is 1
        // at launch.
        assertEquals(992 - mapView.offsetX, street[0], 0.01f);
        assertEquals(683 - mapView.offsetY, street[1], 0.01f);
        assertEquals(90f, street[2], 0.01f);
        float[] building = drawn.get("29A");
        assertEquals(580 - mapView.offsetX, building[0], 0.01f);
        assertEquals(0f, building[2], 0.01f);
    }

    @Test
    public void dragPansAndStopsAtEdges() {
        // An offset of 500 leaves room to pan both ways.
        mapView.offsetX = 500;
        mapView.offsetY = 500;
        touch(MotionEvent.ACTION_DOWN, 100, 100);
        // A 3-pixel move leaves the offset at 500, so a move this small does not pan.
        touch(MotionEvent.ACTION_MOVE, 103, 103);
        assertEquals(500f, mapView.offsetX, 0f);
        // The pan is measured from the down point (100, 100), not from the ignored move to (103,
        // 103). The finger travels 40 and 20 to the left and up, so the offset grows to 540 and
        // 520.
        touch(MotionEvent.ACTION_MOVE, 60, 80);
        assertEquals(540f, mapView.offsetX, 0f);
        assertEquals(520f, mapView.offsetY, 0f);

        // A huge move clamps the offset to 0 at the top-left edge.
        touch(MotionEvent.ACTION_MOVE, 3000, 3000);
        assertEquals(0f, mapView.offsetX, 0f);
        assertEquals(0f, mapView.offsetY, 0f);
        touch(MotionEvent.ACTION_MOVE, -3000, -3000);
        // A huge move the other way clamps the offset to map size minus view size, so the view
        // never shows past the bitmap.
        assertEquals(1800 - mapView.getWidth(), mapView.offsetX, 0f);
        assertEquals(1800 - mapView.getHeight(), mapView.offsetY, 0f);
    }

    @Test
    public void pinchAndDoubleTapZoom() {
        long t = SystemClock.uptimeMillis();
        // The first finger goes down at y 100. The second y value is ignored because the pointer
        // count is 1.
        pinch(t, MotionEvent.ACTION_DOWN, 100, 300);
        // The second pointer goes down at index 1, so the fingers start 200 px apart.
        pinch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300);
        pinch(t + 10, MotionEvent.ACTION_MOVE, 50, 350);
        // The spans go 200, 300, 600. The expected 2 is the factor from 300 to 600, the step after
        // the detector begins scaling.
        pinch(t + 20, MotionEvent.ACTION_MOVE, -100, 500);
        assertEquals(2f, mapView.scale, 0.001f);

        float before = mapView.scale;
        long d = t + 1000;
        // A down, an up 50 ms later, and a second down 150 ms after the first make a double tap.
        mapView.dispatchTouchEvent(MotionEvent.obtain(d, d, MotionEvent.ACTION_DOWN, 150, 150, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(d, d + 50, MotionEvent.ACTION_UP, 150, 150, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(d + 150, d + 150, MotionEvent.ACTION_DOWN, 150, 150, 0));
        assertEquals(2 * before, mapView.scale, 0.001f);

        // Zooming out below the view's size fits the whole map to the view.
        mapView.setScale(0.01f);
        // The fit scale is the larger of (view size + 1) / 1800 on each axis. For a 480 by 800
        // view that is 801 / 1800, about 0.445.
        float fit = Math.max((mapView.getWidth() + 1f) / 1800, (mapView.getHeight() + 1f) / 1800);
        assertEquals(fit, mapView.scale, 0.0001f);
        // Fitting also resets the pan to the left edge.
        assertEquals(0f, mapView.offsetX, 0f);
    }

    @Test
    public void destinationPinsAndCentres() {
        Spinner spinner = activity.findViewById(R.id.spinnerDest);
        // Index 7 is "Building 1", whose pixel is (1124, 663).
        spinner.setSelection(7);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((Boolean) ReflectionHelpers.getField(mapView, "showTarget"));
        assertEquals(1124, (int) ReflectionHelpers.getField(mapView, "targetX"));
        assertEquals(663, (int) ReflectionHelpers.getField(mapView, "targetY"));
        // Centring puts the target in the middle of the view: offset = pixel minus half the view
        // size, with integer division.
        float centredX = 1124 - mapView.getWidth() / 2;
        float centredY = 663 - mapView.getHeight() / 2;
        assertEquals(centredX, mapView.offsetX, 0f);
        assertEquals(centredY, mapView.offsetY, 0f);

        mapView.offsetX = 0;
        // The Target button centres the map on the pin again after the map was panned away.
        clickText("Target");
        assertEquals(centredX, mapView.offsetX, 0f);

        // Choosing index 0, the prompt, hides the pin.
        spinner.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse((Boolean) ReflectionHelpers.getField(mapView, "showTarget"));
    }

    @Test
    public void locationButtonWithGpsOffAsksAndStopsTracking() {
        // With GPS off, the press only shows a toast: no listener is added and no progress dialog
        // opens.
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationButton().performClick();
        assertEquals("Please enable GPS location", ShadowToast.getTextOfLatestToast());
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        assertNull(ShadowDialog.getLatestDialog());

        // GPS turned off while tracking: the press still stops tracking.
        startTracking();
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locationButton().performClick();
        assertEquals("Please enable GPS location", ShadowToast.getTextOfLatestToast());
        assertStopped();
    }

    @Test
    public void trackingShowsPersonOnGoodFixInCampus() {
        startTracking();
        // The activity itself is the location listener and the sensor listener.
        assertTrue(gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(activity));
        assertTrue(sensors().hasListener(activity));
        // The "on" arrow icon marks that tracking is running.
        assertEquals(R.drawable.location_arrow_on, shadowOf(locationButton().getDrawable()).getCreatedFromResId());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        // An 80 m fix is rejected, while the 20 m fix below is accepted, so the accuracy limit
        // lies between the two.
        fix(39.0, -77.1, 80);
        assertTrue(activity.awaitingFix);
        assertTrue(progress.isShowing());
        assertFalse((Boolean) ReflectionHelpers.getField(mapView, "showPerson"));

        fix(39.0, -77.1, 20);
        assertFalse(activity.awaitingFix);
        assertFalse(progress.isShowing());
        assertTrue((Boolean) ReflectionHelpers.getField(mapView, "showPerson"));
        int personX = ReflectionHelpers.getField(mapView, "personX");
        int personY = ReflectionHelpers.getField(mapView, "personY");
        // The person is centred the same way as a destination: offset = person pixel minus half
        // the view size.
        assertEquals(personX - mapView.getWidth() / 2, mapView.offsetX, 0f);
        assertEquals(personY - mapView.getHeight() / 2, mapView.offsetY, 0f);

        // Pressing again stops tracking.
        locationButton().performClick();
        assertStopped();
    }

    @Test
    public void fixOutsideCampusStopsTracking() {
        startTracking();
        // Latitude 40.0 is off campus, while 39.0 is on campus. Even with 10 m accuracy, this fix
        // stops tracking and opens the outside dialog.
        fix(40.0, -77.1, 10);
        assertStopped();
        AlertDialog outside = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("It appears that you are outside NIH Bethesda campus.", shadowOf(outside).getMessage());
        // Pressing the neutral button closes the dialog.
        click(outside, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(outside.isShowing());
    }

    @Test
    public void leavingOrCancellingStopsTracking() {
        startTracking();
        // Cancelling the progress dialog stops tracking once the looper runs the cancel callback.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertStopped();

        startTracking();
        // Pausing the activity must stop tracking too.
        controller.pause();
        assertStopped();
    }

    @Test
    public void slowFixDialogRetriesOrStops() {
        startTracking();
        // The real timer is cancelled and replaced with one whose schedule only records the delay.
        // No timeout then fires on its own, and each retry's delay can be checked.
        activity.timeoutTimer.cancel();
        final ArrayList<Long> delays = new ArrayList<Long>();
        activity.timeoutTimer = new Timer() {
            @Override
            public void schedule(TimerTask task, long delay) {
                delays.add(delay);
            }
        };
        // Runs the timeout task directly, as the timer would.
        new AcquireTimeoutTask(activity).run();
        AlertDialog slow = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(slow.isShowing());
        // The positive button retries: a new 40 s timeout is scheduled, and the activity is still
        // awaiting a fix.
        click(slow, DialogInterface.BUTTON_POSITIVE);
        assertEquals(40000L, (long) delays.get(0));
        assertTrue(activity.awaitingFix);

        // The same dialog object is shown again.
        new AcquireTimeoutTask(activity).run();
        assertTrue(slow.isShowing());
        // The negative button stops tracking.
        click(slow, DialogInterface.BUTTON_NEGATIVE);
        assertStopped();

        startTracking();
        new AcquireTimeoutTask(activity).run();
        // Cancelling the slow fix dialog also stops tracking once the looper runs the callback.
        slow.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertStopped();

        // Once the fix is in, the timeout shows nothing.
        startTracking();
        fix(39.0, -77.1, 20);
        // Forgets earlier dialogs, so getLatestDialog shows whether the timeout opened a new one.
        ShadowDialog.reset();
        new AcquireTimeoutTask(activity).run();
        assertFalse(slow.isShowing());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void compassTurnsPerson() {
        startTracking();
        Sensor accelerometer = activity.accelerometer;
        Sensor magnetometer = activity.magnetometer;
        Matrix person = ReflectionHelpers.getField(mapView, "personMatrix");
        // Gravity alone gives no heading, so the matrix stays the identity until both readings
        // exist.
        sensors().sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {0f, 0f, 9.81f}).build());
        assertTrue(person.isIdentity());
        // With the device flat, the field's horizontal part lies along the device's x axis. That
        // is a quarter turn from the y axis that azimuth is measured against.
        sensors().sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(magnetometer, new float[] {20f, 0f, -40f}).build());
        float[] values = new float[9];
        person.getValues(values);
        // Turned by a quarter: cos is 0 and sin is 1 or -1.
        assertEquals(0f, values[Matrix.MSCALE_X], 0.001f);
        assertEquals(1f, Math.abs(values[Matrix.MSKEW_X]), 0.001f);
    }

    @Test
    public void legendButtonOpensLegend() {
        clickText("Legend");
        // Robolectric records the started intent without launching the activity, so the test
        // builds the activity itself.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapLegendActivity.class.getName(), next.getComponent().getClassName());
        // Builds the legend from that intent and looks for its "Building number" text.
        MapLegendActivity legend = Robolectric.buildActivity(MapLegendActivity.class, next).setup().get();
        ArrayList<View> found = new ArrayList<View>();
        legend.getWindow().getDecorView().findViewsWithText(found, "Building number", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    @Test
    public void visitorInfoButtonsFollowHistory() throws Exception {
        clickText("Visitor info");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(VisitorInfoActivity.class.getName(), next.getComponent().getClassName());
        VisitorInfoActivity info = Robolectric.buildActivity(VisitorInfoActivity.class, next).setup().get();
        WebView webView = info.findViewById(R.id.webView);
        ShadowWebView page = shadowOf(webView);
        // The page loads from the app's assets.
        assertEquals("file:///android_asset/visitor_info.html", page.getLastLoadedUrl());
        // Opening and closing the asset throws, failing the test, if the file is missing from the
        // assets.
        info.getAssets().open("visitor_info.html").close();

        // At the first page neither button moves.
        page.pushEntryToHistory("file:///android_asset/visitor_info.html");
        updateHistory(page, webView);
        assertFalse(info.backButton.isEnabled());
        // The handlers are called directly, not through performClick, so the zero count shows that
        // the handlers themselves refuse to move.
        info.backButtonClicked(info.backButton);
        info.forwardButtonClicked(info.forwardButton);
        assertEquals(0, page.getGoBackInvocations() + page.getGoForwardInvocations());

        page.pushEntryToHistory("file:///android_asset/visitor_info.html#parking");
        updateHistory(page, webView);
        assertTrue(info.backButton.isEnabled());
        assertFalse(info.forwardButton.isEnabled());
        // After going back, the history sits at the first entry with one entry ahead: back is
        // disabled and forward is enabled.
        info.findViewById(R.id.buttonBack).performClick();
        updateHistory(page, webView);
        assertEquals(1, page.getGoBackInvocations());
        assertFalse(info.backButton.isEnabled());
        assertTrue(info.forwardButton.isEnabled());
        info.findViewById(R.id.buttonForward).performClick();
        assertEquals(1, page.getGoForwardInvocations());
    }

    /**
     * The test calls doUpdateVisitedHistory by hand after each history change, as WebView would
     * call it.
     */
    private void updateHistory(ShadowWebView page, WebView webView) {
        page.getWebViewClient().doUpdateVisitedHistory(webView, webView.getUrl(), false);
    }

    private ImageButton locationButton() {
        return activity.findViewById(R.id.buttonLocation);
    }

    private ShadowSensorManager sensors() {
        return shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
    }

    /**
     * Turns GPS on first, so the press starts tracking instead of showing the toast.
     */
    private void startTracking() {
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationButton().performClick();
        assertTrue(activity.awaitingFix);
    }

    /**
     * Every way tracking ends must leave this state: no GPS or sensor listener, no fix awaited, no
     * person shown, and the plain arrow icon.
     */
    private void assertStopped() {
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        assertFalse(sensors().hasListener(activity));
        assertFalse(activity.awaitingFix);
        assertFalse((Boolean) ReflectionHelpers.getField(mapView, "showPerson"));
        assertEquals(R.drawable.location_arrow, shadowOf(locationButton().getDrawable()).getCreatedFromResId());
    }

    private void fix(double latitude, double longitude, float accuracy) {
        // Fixes come no faster than the 3 s the activity asks for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(location);
        // Runs whatever the location listener posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickText(String text) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first view with that text. The assertion fails when no click listener ran,
        // because performClick then returns false.
        assertTrue(found.get(0).performClick());
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at (x, y), with both downTime and eventTime set to now.
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Both fingers share x 150 and differ only in y, so the span is the y distance.
     */
    private void pinch(long time, int action, float first, float second) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        float[] ys = {first, second};
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 150;
            coords[i].y = ys[i];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // An ACTION_DOWN event carries only the first pointer; every later event carries both.
        int count = action == MotionEvent.ACTION_DOWN ? 1 : 2;
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, action, count, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** Draws the map onto a canvas that records each text with its place and turn about it. */
    private Map<String, float[]> drawnTexts() {
        final Map<String, float[]> drawn = new HashMap<String, float[]>();
        // A 10 by 10 bitmap is enough because the texts are recorded, not rendered.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)) {
            float turn;

            // Canvas.rotate(degrees, x, y) is final and calls this one-argument rotate between two
            // translates, so overriding this form records MapLabels' angle. For 0 degrees it
            // returns early, so turn keeps the 0 that restore left.
            @Override
            public void rotate(float degrees) {
                turn = degrees;
            }

            @Override
            public void restore() {
                turn = 0;
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                // A text drawn twice keeps only its last place.
                drawn.put(text, new float[] {x, y, turn});
            }
        };
        mapView.draw(canvas);
        return drawn;
    }
}
