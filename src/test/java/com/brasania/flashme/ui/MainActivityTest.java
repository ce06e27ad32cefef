/*
 * Robolectric tests drive MainActivity through its lifecycle and through its switch button, menu,
 * spinner, checkbox, back key and screen-off broadcast. They then check its views, toasts, saved
 * preferences and the flash mode of the camera held by the activity's FlashObject worker. Each
 * test begins with start(), which builds and sets up the activity and waits until the worker
 * thread has made its handler. The worker changes the camera off the main thread, so checks poll
 * through waitFor, which idles the main looper between tries. The private fields mFm,
 * mCameraObject and mCamera are read by reflection to reach the worker and the camera.
 */
package com.brasania.flashme.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.brasania.flashme.R;
import com.brasania.flashme.models.FlashObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/**
 * The Robolectric runner supplies shadowed Android classes, so packages, cameras, toasts, dialogs
 * and loopers can be set up and inspected without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * These are the Camera.Parameters flash-mode strings that getFlashMode returns, so assertions
     * compare against the same constants the camera reports.
     */
    private static final String ON = Camera.Parameters.FLASH_MODE_ON;
    private static final String OFF = Camera.Parameters.FLASH_MODE_OFF;

    /**
     * Each call to start() replaces both fields, so after a restart they refer only to the newest
     * activity, and tearDown cleans up only that one.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        // Every test starts on a device that reports a camera flash; noFlashDialogExitsTheApp
        // turns the feature off again before it starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    @After
    public void tearDown() {
        // Tests that destroy the activity themselves leave isDestroyed true, so teardown does not
        // destroy it a second time.
        if (controller != null && !activity.isDestroyed()) {
            activity.setFlashOn(false);
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void startShowsTheModeTitleAndTheOffPicture() {
        start();
        // With nothing saved the screen opens in Torch mode, with the off picture shown and the
        // settings panel hidden.
        assertEquals("Torch", text(R.id.tv_appbar_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_off).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_on).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.SettingsLayout).getVisibility());
        Menu menu = ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu();
        assertEquals("Info", menu.findItem(R.id.menu_action_info).getTitle());
        assertEquals("Settings", menu.findItem(R.id.menu_action_settings).getTitle());
    }

    @Test
    public void clickTogglesTheLightAndBlinkAlternates() {
        start();
        Camera camera = camera();
        Button button = (Button) activity.findViewById(R.id.btnSwitch);
        button.performClick();
        // The worker sets the flash mode asynchronously, so the test polls instead of asserting
        // straight after the click.
        waitFor(() -> ON.equals(camera.getParameters().getFlashMode()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_on).getVisibility());
        button.performClick();
        waitFor(() -> OFF.equals(camera.getParameters().getFlashMode()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_off).getVisibility());

        // A long click moves from Torch to Blink; in Blink one click makes the flash alternate, so
        // the polls see ON, then OFF, then ON again.
        button.performLongClick();
        waitFor(() -> "Blink".equals(text(R.id.tv_appbar_title)));
        button.performClick();
        waitFor(() -> ON.equals(camera.getParameters().getFlashMode()));
        waitFor(() -> OFF.equals(camera.getParameters().getFlashMode()));
        waitFor(() -> ON.equals(camera.getParameters().getFlashMode()));
    }

    @Test
    public void aCameraWithoutTorchOrOnKeepsTheWorkerRunning() {
        start();
        Camera camera = camera();
        FlashObject worker = flashObject();
        Button button = (Button) activity.findViewById(R.id.btnSwitch);
        // A flash that offers only off, then a camera that lists no flash modes at all.
        shadowOf(camera.getParameters()).setSupportedFlashModes(OFF);
        button.performClick();
        button.performClick();
        // Each pair of clicks asks for on and then off; reaching the worker's queued post
        // afterwards shows its thread survived the camera's limited modes.
        waitForTheWorker(worker);
        camera.getParameters().remove("flash-mode-values");
        button.performClick();
        button.performClick();
        waitForTheWorker(worker);
        controller.pause().stop().destroy();
        // Even after those cases, destroying the activity still releases the camera.
        waitFor(() -> shadowOf(camera).isReleased());
    }

    @Test
    public void longClickCyclesTheModesAndRestartsALitLight() {
        start();
        Button button = (Button) activity.findViewById(R.id.btnSwitch);
        // Starting from Torch, each long click advances one step and saves the new index: Blink is
        // 1, SOS is 2, then Torch wraps to 0, which is what (i + 1) % 3 gives for i = 0, 1, 2.
        String[] names = {"Blink", "SOS", "Torch"};
        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            button.performLongClick();
            waitFor(() -> name.equals(text(R.id.tv_appbar_title)));
            assertEquals(name, ShadowToast.getTextOfLatestToast());
            // The default of -1 makes a missing key fail the assertion instead of passing as 0.
            assertEquals((i + 1) % 3, preferences().getInt("FlashMePreferences_mode", -1));
        }

        Camera camera = camera();
        button.performClick();
        waitFor(() -> ON.equals(camera.getParameters().getFlashMode()));
        // Changing mode while lit keeps the light on in the new mode, with the on picture still
        // shown.
        button.performLongClick();
        waitFor(() -> "Blink".equals(text(R.id.tv_appbar_title)));
        waitFor(() -> activity.getFlashState() && ON.equals(camera.getParameters().getFlashMode()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_on).getVisibility());
    }

    @Test
    public void screenOffKeepsTheLightOnOnlyWhenTicked() {
        start();
        Camera camera = camera();
        activity.findViewById(R.id.btnSwitch).performClick();
        waitFor(() -> ON.equals(camera.getParameters().getFlashMode()));

        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Idling the main looper delivers the broadcast to the activity's receiver before the poll
        // starts.
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> activity.getFlashState() && ON.equals(camera.getParameters().getFlashMode()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_on).getVisibility());

        ((CheckBox) activity.findViewById(R.id.cb_screen)).setChecked(false);
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Once cb_screen is unticked, the same broadcast switches the light off and the flash
        // state with it.
        waitFor(() -> OFF.equals(camera.getParameters().getFlashMode()));
        assertFalse(activity.getFlashState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_off).getVisibility());
    }

    @Test
    public void destroyDarkensAndReleasesTheCamera() {
        start();
        Camera camera = camera();
        activity.findViewById(R.id.btnSwitch).performClick();
        waitFor(() -> ON.equals(camera.getParameters().getFlashMode()));
        // Destroying a lit activity both sets the flash mode to off and releases the camera.
        controller.pause().stop().destroy();
        waitFor(() -> shadowOf(camera).isReleased());
        assertEquals(OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void choosingALanguageRestartsTheScreenInIt() {
        // With no saved choice the first start takes the system language.
        Locale.setDefault(new Locale("uk"));
        // Robolectric takes the title from the default locale set just above.
        start();
        assertEquals("Ліхтарик", text(R.id.tv_appbar_title));
        Camera camera = camera();
        FlashObject worker = flashObject();
        ((Spinner) activity.findViewById(R.id.language_spinner)).setSelection(1);
        waitFor(() -> activity.isFinishing());
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        controller.pause().stop().destroy();
        // Task 3 came from the spinner and again from onDestroy: the worker still runs after both.
        waitForTheWorker(worker);
        // The camera is released once the finished activity is destroyed.
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(1, preferences().getInt("FlashMePreferences_language", -1));

        // Starting from the recorded intent shows the strings of the saved choice rather than
        // those of the default locale.
        start(restart);
        assertEquals("Фонарик", text(R.id.tv_appbar_title));
        assertEquals("Язык", text(R.id.tv_language));
    }

    @Test
    public void settingsMenuAndBackOpenAndCloseThePanel() {
        start();
        View panel = activity.findViewById(R.id.SettingsLayout);
        View button = activity.findViewById(R.id.btnSwitch);
        // Opening settings shows the panel, disables the switch, sets the title and expands the
        // app bar to toolbar_expand_height; a second click undoes all of it.
        shadowOf(activity).clickMenuItem(R.id.menu_action_settings);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertFalse(button.isEnabled());
        assertEquals("Settings", text(R.id.tv_appbar_title));
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.toolbar_expand_height),
                activity.findViewById(R.id.main_appbar).getLayoutParams().height);

        shadowOf(activity).clickMenuItem(R.id.menu_action_settings);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertTrue(button.isEnabled());
        assertEquals("Torch", text(R.id.tv_appbar_title));

        shadowOf(activity).clickMenuItem(R.id.menu_action_settings);
        // Back while the panel is open closes it and keeps the activity running.
        activity.onBackPressed();
        assertEquals(View.INVISIBLE, panel.getVisibility());
        assertTrue(button.isEnabled());
        assertEquals("Torch", text(R.id.tv_appbar_title));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void infoMenuShowsTheInfoToast() {
        start();
        shadowOf(activity).clickMenuItem(R.id.menu_action_info);
        assertEquals(activity.getString(R.string.info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secondBackWithinTwoSecondsLeaves() {
        start();
        // First press at time 0 shows the toast; after the looper advances two seconds the next
        // press counts as a first press again, and only the immediate third press finishes.
        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsComeBackOnTheNextStart() {
        start();
        // The Blink mode and the unticked checkbox must survive a destroy and a new activity.
        activity.findViewById(R.id.btnSwitch).performLongClick();
        waitFor(() -> "Blink".equals(text(R.id.tv_appbar_title)));
        ((CheckBox) activity.findViewById(R.id.cb_screen)).setChecked(false);
        controller.pause().stop().destroy();

        // The language comes back in the language test's restarted screen.
        start();
        assertEquals("Blink", text(R.id.tv_appbar_title));
        assertFalse(((CheckBox) activity.findViewById(R.id.cb_screen)).isChecked());
    }

    @Test
    public void noFlashDialogExitsTheApp() {
        // With no flash feature, starting shows an alert whose positive button finishes the
        // activity once the main looper runs.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    private void start() {
        start(null);
    }

    private void start(Intent intent) {
        // setup() takes the activity through create, start and resume so its views and worker
        // exist before the test uses them.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // FlashObject creates its handler inside run().
        waitFor(() -> flashObject().getThreadHandler() != null);
    }

    /** Waits until the worker's looper has run everything posted before, so it is still alive. */
    private static void waitForTheWorker(FlashObject worker) {
        AtomicBoolean alive = new AtomicBoolean();
        // The flag is set only when the worker's looper reaches this post, after everything queued
        // before it, so a dead worker makes waitFor time out.
        worker.getThreadHandler().post(() -> alive.set(true));
        waitFor(alive::get);
    }

    private Camera camera() {
        // Two reflective hops: the activity's mFm gives the FlashObject, whose mCameraObject holds
        // the Camera in its mCamera field.
        return (Camera) field(field(flashObject(), "mCameraObject"), "mCamera");
    }

    private SharedPreferences preferences() {
        // This is the preferences file the tests read back, under the keys FlashMePreferences_mode
        // and FlashMePreferences_language.
        return activity.getSharedPreferences("FlashMePreferences", Context.MODE_PRIVATE);
    }

    private FlashObject flashObject() {
        return (FlashObject) field(activity, "mFm");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Polls the condition, running what the worker thread posted to the main looper. */
    private static void waitFor(BooleanSupplier condition) {
        // Polling gives up after 5000 ms, failing with "timed out"; each round sleeps 5 ms so the
        // worker can progress, then runs whatever it posted to the main looper.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupted sleep fails the test rather than letting the poll continue
                // silently.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField searches only the runtime class, not its superclasses, and
            // setAccessible lets private fields be read; any reflection failure becomes an
            // AssertionError.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
