/*
 * Wraps the legacy android.hardware.Camera to drive the flash LED. The constructor opens the
 * camera and caches its parameters. setParametersMode switches the flash to torch (or on) or to
 * off, and releaseCamera turns it off and frees the device. getCamera acts only while no handle is
 * held, so it can open the camera again after a release.
 */
package com.brasania.flashme.models;

import android.hardware.Camera;

import java.util.List;

/**
 * A {@link Camera} handler. Wrapper class.
 */
public class CameraObject {

    private Camera mCamera;
    private Camera.Parameters mParameters;

    public CameraObject() {

        getCamera();

    }

    public void getCamera() {

        // If Camera.open throws, for example when another app holds the camera, the trace is
        // printed and both fields stay null. setParametersMode then returns without doing
        // anything.
        if(mCamera == null) {
            try {
                mCamera = Camera.open();
                mParameters = mCamera.getParameters();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Release the camera.
     */
    public void releaseCamera() {

        if(mCamera != null) {
            // The flash is switched off before release so the LED is not left lit.
            setParametersMode(false);
            mCamera.release();
            mCamera = null;
        }

    }

    /**
     * Sets the camera parameters according to desired mode
     * @param pFlag if true -> turns light on, if false -> turns light off
     */
    public void setParametersMode(boolean pFlag) {

        if(mParameters == null) {
            return;
        }

        if(pFlag) {
            List<String> flashModes = mParameters.getSupportedFlashModes();
            // Torch is preferred over on. If neither mode is listed, or the list is null, the
            // method returns without touching the camera.
            if(flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
                mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            } else {
                return;
            }

        } else {
            mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
        // Changes to mParameters reach the hardware only when they are pushed back here.
        mCamera.setParameters(mParameters);

    }

}
