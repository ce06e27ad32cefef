/*
 * Runs flash patterns on a background thread that has its own Looper. run installs a Handler that
 * reads a taskCode from each message's Bundle and calls powerOn (0), switchMode (1), reload (2) or
 * swanSong (3). The pattern methods block this thread while MainActivity.getFlashState is true, so
 * any later message is handled only after the activity clears that flag and the pattern returns.
 * The mode (0 torch, 1 blink, 2 SOS) is shared with the UI thread. The camera wrapper is a field
 * initializer, so the camera opens on whichever thread constructs this object.
 */
package com.brasania.flashme.models;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.brasania.flashme.R;
import com.brasania.flashme.ui.MainActivity;

/**
 * A {@link Thread} with Looper
 */
public class FlashObject extends Thread {

    /**
     * Written on this thread by switchMode and read from the UI thread through getMode; volatile
     * makes each write visible there.
     */
    private volatile int mFlashMode;
    private MainActivity mMa;

    private String mToastMsg;
    private CameraObject mCameraObject = new CameraObject();

    /**
     * Assigned only inside run, so it stays null until the started thread reaches that point.
     */
    private Handler mCurrentThreadHandler;

    public FlashObject(MainActivity pMa, int pMode) {

        mMa = pMa;
        // Initial text only; switchMode replaces it before sendMsg ever shows it.
        mToastMsg = mMa.getResources().getString(R.string.blink_mode);
        mFlashMode = pMode;

    }

    @Override
    public void run() {

        try {
            // Looper.prepare must run before the Handler is created, because a no-argument Handler
            // binds to the current thread's looper.
            Looper.prepare();

            if (!isInterrupted()) {

                mCurrentThreadHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {

                        switch (msg.getData().getInt("taskCode")) {
                            case 0:
                                powerOn();
                                break;
                            case 1:
                                switchMode();
                                break;
                            case 2:
                                reload();
                                break;
                            case 3:
                                swanSong();
                                break;
                            default:
                                break;
                        }

                    }
                };

                // Blocks here and dispatches messages one at a time until the looper quits.
                Looper.loop();

            } else {

                // If the thread was interrupted before the handler was created, it quits the
                // prepared looper and frees the camera without handling any message.
                Looper.myLooper().quit();
                mCameraObject.releaseCamera();

            }
        } catch(Exception e) {
            Log.d("FlashMe", "Catched exception!");
        }

    }

    /**
     * Changes flash mode.
     */
    private void switchMode() {

        // Cycles 0→1→2→0 and picks the name of the new mode; e.g. mode 2 becomes 0 with the torch
        // text. Values outside 0..2 are left as they are, but sendMsg still runs.
        switch (mFlashMode) {
            case 0:
                mFlashMode++;
                mToastMsg = mMa.getResources().getString(R.string.blink_mode);
                break;
            case 1:
                mFlashMode++;
                mToastMsg = mMa.getResources().getString(R.string.sos_mode);
                break;
            case 2:
                mFlashMode = 0;
                mToastMsg = mMa.getResources().getString(R.string.torch_mode);
                break;
            default:
                break;
        }
        sendMsg();

    }

    /**
     * Sets the activity's flag back to true, then starts the pattern for the current mode.
     * MainActivity sends this after a mode switch, or on screen off when the checkbox is checked.
     */
    private void reload() {

        mMa.setFlashOn(true);
        powerOn();

    }

    /**
     * Initializes power on method.
     */
    private void powerOn() {

        switch (getMode()) {
            case 0:
                torchMode();
                break;
            case 1:
                blinkMode();
                break;
            case 2:
                sosMode();
                break;
            default:
                break;
        }

    }

    /**
     * Shuts down flashlight.
     */
    private void powerOff() {

        mCameraObject.setParametersMode(false);

    }

    private void swanSong() {

        mCameraObject.releaseCamera();

    }

    /**
     * Torch mode, simple flashlight ON.
     */
    private void torchMode() {

        mCameraObject.setParametersMode(true);
        // Holds the thread here until the activity clears its flag; no queued message is handled
        // meanwhile.
        while (mMa.getFlashState()) {}
        powerOff();

    }

    private void blinkMode() {

        while (mMa.getFlashState()) {
            // Each pass is one blink: 500 ms on, then 500 ms off.
            if (!loopingBlink(1, 500)) {
                break;
            }
        }
        powerOff();

    }

    private void sosMode() {

        while (mMa.getFlashState()) {
            // One SOS round: three 500 ms blinks, a 500 ms pause, three 1000 ms blinks, three 500
            // ms blinks, and a 500 ms pause. That is 3 + 0.5 + 6 + 3 + 0.5 = 13 s. Short-circuit
            // evaluation stops at the first step that reports a halt.
            if (!loopingBlink(3, 500) || !sleepThread(500) || !loopingBlink(3, 1000) ||
                    !loopingBlink(3, 500) || !sleepThread(500)) {
                break;
            }
        }
        powerOff();

    }

    /**
     * Looping whether through sums of Morse code letters substitution
     * or through whatever you want.
     * @param amountOfIterations variance depending on which letters are needed for prescription.
     * @param timeMillis time-lasting.
     * @return false if signaled halt, true if all amountOfIterations undergone.
     */
    private boolean loopingBlink(int amountOfIterations, int timeMillis) {

        boolean completed = true;
        for (int i=0; i<amountOfIterations; i++) {
            // Checked before every blink, so a stop takes effect within one on/off cycle of 2 ×
            // timeMillis.
            if (Thread.currentThread().isInterrupted() || !mMa.getFlashState()) {
                completed = false;
                break;
            }
            mCameraObject.setParametersMode(true);
            // The sleep results are ignored; a halt during a sleep is noticed at the next
            // iteration's check.
            sleepThread(timeMillis);
            powerOff();
            sleepThread(timeMillis);
        }
        return completed;

    }

    /**
     * Sleep method with catching Interrupted flag.
     * @param sleepingTime Time-lasting.
     * @return false if signaled halt, true if all good.
     */
    private boolean sleepThread(int sleepingTime) {

        boolean isOk;
        // Returns false without sleeping when the thread is interrupted or the flag is off. An
        // InterruptedException during the sleep is printed, and the method still returns true.
        if (!Thread.currentThread().isInterrupted() && mMa.getFlashState()) {
            try {
                Thread.sleep(sleepingTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            isOk = true;
        } else {
            isOk = false;
        }
        return isOk;

    }

    private void sendMsg() {

        // The toast and the title view must be touched on the UI thread. mToastMsg is read when
        // the runnable runs, not when it is posted.
        mMa.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mMa, mToastMsg, Toast.LENGTH_SHORT).show();
                mMa.getCurrentAppBar().setTitle(mToastMsg);
                // Stores the new mode as soon as it changes.
                mMa.savePreferences();
            }
        });

    }

    public int getMode() {

        return mFlashMode;

    }

    public Handler getThreadHandler() {

        return mCurrentThreadHandler;

    }

}
