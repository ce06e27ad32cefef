package com.brasania.flashme.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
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

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
    }

    @After
    public void tearDown() {
        if (controller != null && !activity.isDestroyed()) {
            activity.setFlashOn(false);
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void startShowsTheModeTitleAndTheOffPicture() {
        start();
        assertEquals("Torch", text(R.id.tv_appbar_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_off).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.iv_on).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.SettingsLayout).getVisibility());
        Menu menu = ((Toolbar) activity.findViewById(R.id.main_toolbar)).getMenu();
        assertEquals("Info", menu.findItem(R.id.menu_action_info).getTitle());
        assertEquals("Settings", menu.findItem(R.id.menu_action_settings).getTitle());
    }

    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // FlashObject creates its handler inside run().
        waitFor(() -> flashObject().getThreadHandler() != null);
    }

    private FlashObject flashObject() {
        return (FlashObject) field(activity, "mFm");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Polls the condition, running what the worker thread posted to the main looper. */
    private static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
