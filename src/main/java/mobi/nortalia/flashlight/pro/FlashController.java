/*
 * Finds the first back-facing and first front-facing camera that report a flash, once, at
 * construction. It then keeps one on/off state for both. switchFlash toggles that state: when off
 * it goes through on(), which narrows the request to the cameras found and lights them; when on it
 * turns off the cameras recorded by the last on(). Every outcome goes to the Actions given at
 * construction, and a failed torch call leaves the state unchanged.
 */
package mobi.nortalia.flashlight.pro;

import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

/**
 * Switches the torches of the back and front cameras that have a flash.
 */
public class FlashController {

    /**
     * onFrontFlashDetected can fire from inside the constructor, before the controller is returned
     * to its creator.
     */
    public interface Actions {
        void onFlashOn(boolean back, boolean front);

        void onFlashOff();

        void onFrontFlashDetected();

        void onFlashError(String message);
    }

    private final Context context;
    private final Actions actions;
    private final CameraManager cameraManager;
    /**
     * Each id stays null when no camera of that facing reports a flash, including when the list
     * can't be read.
     */
    private String backCameraId;
    private String frontCameraId;
    /**
     * These record which torches the last on() chose. setTorches uses them both to light and to
     * unlight, so turning off touches only what was lit.
     */
    private boolean back;
    private boolean front;
    private boolean on;

    /**
     * activityClass, widgetClass and the last argument of on and switchFlash are taken as passed.
     */
    public FlashController(Context context, Class activityClass, Class widgetClass, Actions actions) {
        this.context = context;
        this.actions = actions;
        this.cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        try {
            for (String id : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(id);
                // Boolean.TRUE.equals counts a missing flash key as no flash.
                if (!Boolean.TRUE.equals(characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)))
                    continue;
                int facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // The first match per facing wins: if ids "0" and "2" are both back cameras with a
                // flash, "0" is kept.
                if (facing == CameraCharacteristics.LENS_FACING_BACK && backCameraId == null)
                    backCameraId = id;
                else if (facing == CameraCharacteristics.LENS_FACING_FRONT && frontCameraId == null)
                    frontCameraId = id;
            }
        } catch (CameraAccessException e) {
            // No camera can be read, so none has a flash: on() reports the error.
        }
        if (frontCameraId != null)
            actions.onFrontFlashDetected();
    }

    public void on(boolean back, boolean front, boolean flag) {
        // For example, on(true, true) with only a back camera found gives back=true, front=false,
        // lights "0" and reports onFlashOn(true, false).
        this.back = back && backCameraId != null;
        this.front = front && frontCameraId != null;
        // Neither requested camera is available, so the error is reported and on stays false.
        if (!this.back && !this.front) {
            actions.onFlashError(context.getString(R.string.flash_error));
        } else if (setTorches(true)) {
            this.on = true;
            actions.onFlashOn(this.back, this.front);
        }
    }

    public void switchFlash(boolean back, boolean front, boolean flag) {
        if (!this.on) {
            on(back, front, flag);
        } else if (setTorches(false)) {
            this.on = false;
            actions.onFlashOff();
        }
    }

    public boolean isOn() {
        return this.on;
    }

    public void onDestroy() {
        // A failure here still reaches onFlashError through setTorches, and on then stays true.
        if (this.on && setTorches(false))
            this.on = false;
    }

    /**
     * Returns false after reporting the error. If the back torch was set and the front call then
     * throws, the back torch keeps its new state.
     */
    private boolean setTorches(boolean on) {
        try {
            if (this.back)
                cameraManager.setTorchMode(backCameraId, on);
            if (this.front)
                cameraManager.setTorchMode(frontCameraId, on);
            return true;
        } catch (CameraAccessException | IllegalArgumentException e) {
            actions.onFlashError(context.getString(R.string.flash_error));
            return false;
        }
    }
}
