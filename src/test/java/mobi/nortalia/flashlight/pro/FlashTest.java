/*
 * Robolectric tests drive the widget, FlashService and FlashActivity against shadow camera,
 * widget, power and toast services, and check torch state on the shadow camera rather than through
 * the app. Each test adds its cameras first, because FlashController reads the camera list only
 * once, when it is built. service() and open() then build the service or activity. Recorder stores
 * each Actions callback as a string, so tests can compare call order to a list.
 */
package mobi.nortalia.flashlight.pro;

import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FlashTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowCameraManager camera = shadowOf(app.getSystemService(CameraManager.class));
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    /** "0" is the back camera, "1" the front one; both have a flash. */
    private void addCameras(int count) {
        for (int i = 0; i < count; i++) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            shadowOf(characteristics).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, i == 0 ? LENS_FACING_BACK : LENS_FACING_FRONT);
            camera.addCamera("" + i, characteristics);
        }
    }

    /**
     * Each extra is put as a boolean true. Only create() runs, so onStartCommand happens only when
     * a test calls startCommand.
     */
    private ServiceController<FlashService> service(String... extras) {
        Intent intent = new Intent(app, FlashService.class);
        for (String extra : extras)
            intent.putExtra(extra, true);
        return Robolectric.buildService(FlashService.class, intent).create();
    }

    /**
     * setup() runs the lifecycle through onStart, which binds the service. A null intent gives a
     * plain launch without the notification extra.
     */
    private static ActivityController<FlashActivity> open(Intent intent) {
        return Robolectric.buildActivity(FlashActivity.class, intent).setup();
    }

    static class Recorder implements FlashController.Actions {
        final List<String> calls = new ArrayList<>();
        public void onFlashOn(boolean back, boolean front) { calls.add("on " + back + " " + front); }
        public void onFlashOff() { calls.add("off"); }
        public void onFrontFlashDetected() { calls.add("front"); }
        /**
         * An error is recorded as its message text, so tests compare it to R.string.flash_error.
         */
        public void onFlashError(String message) { calls.add(message); }
    }

    @Test
    public void eachWidgetButtonBroadcastsToTheReceiver() {
        // Two widgets give two ids; each click should yield exactly one broadcast aimed at
        // FlashWidgetReceiver.
        for (int id : widgets.createWidgets(FlashWidget.class, R.layout.widget, 2))
            widgets.getViewFor(id).findViewById(R.id.widget_button).performClick();
        assertEquals(2, shadowOf(app).getBroadcastIntents().size());
        for (Intent broadcast : shadowOf(app).getBroadcastIntents())
            assertEquals(FlashWidgetReceiver.class.getName(), broadcast.getComponent().getClassName());
    }

    @Test
    public void widgetTapStartsTheServiceInTheForeground() {
        int id = widgets.createWidget(FlashWidget.class, R.layout.widget);
        widgets.getViewFor(id).findViewById(R.id.widget_button).performClick();
        // Idling the main looper lets the receiver's work run before the test reads the started
        // services.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FlashService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("switch", false) && started.getBooleanExtra("foreground", false));
    }

    @Test
    public void switchStartTurnsTheLightAndTheForegroundOnThenOff() {
        addCameras(1);
        // Flags 0 and start id 1. With one camera, torch "0" should light and the service should
        // post its foreground notification.
        ServiceController<FlashService> controller = service("switch", "foreground").startCommand(0, 1);
        FlashService service = controller.get();
        assertTrue(camera.getTorchMode("0"));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.notification_description), notification.extras.getString(Notification.EXTRA_TEXT));

        // The same "switch" intent delivered again (start id 2) toggles the light off and should
        // stop both the foreground state and the service.
        controller.startCommand(0, 2);
        assertFalse(camera.getTorchMode("0"));
        assertTrue(shadowOf(service).isForegroundStopped() && shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void startTurnsTheLightOnOnlyWhenItIsOff() {
        addCameras(2);
        ServiceController<FlashService> controller = service("start");
        // The front torch is lit before the recorder is registered. The recorder then sees only
        // the state replayed on registration, "on false true" then "front", and the "start"
        // command adds nothing because the light is already on.
        controller.get().getController().switchFlash(false, true, true);
        Recorder recorder = new Recorder();
        controller.get().addActivityCallback(recorder);
        controller.startCommand(0, 1);
        assertEquals(List.of("on false true", "front"), recorder.calls);
    }

    @Test
    public void laterCallbackIsToldOfTheFrontFlashAndTheOnState() {
        addCameras(2);
        Recorder recorder = new Recorder();
        // The "start" command lights only the back torch even with two cameras. Registering
        // afterwards replays the on state, then the front-flash notice.
        service("start").startCommand(0, 1).get().addActivityCallback(recorder);
        assertEquals(List.of("on true false", "front"), recorder.calls);
    }

    @Test
    public void errorGoesToTheCallbackOrElseToAToast() {
        // No cameras are added, so on() fails. With no callback registered yet, the error appears
        // as a toast.
        ServiceController<FlashService> controller = service("start").bind();
        String error = app.getString(R.string.flash_error);
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        Recorder recorder = new Recorder();
        controller.get().addActivityCallback(recorder);
        controller.startCommand(0, 1);
        // Registration replays "off". The later start command's failure then goes to the callback
        // instead of a toast.
        assertEquals(List.of("off", error), recorder.calls);
    }

    @Test
    public void refusedTorchLeavesTheLightOff() {
        addCameras(1);
        FlashController flash = service().get().getController();
        // The camera is removed after the controller stored "0", so setTorchMode throws and the
        // light must stay off.
        camera.removeCamera("0");
        flash.switchFlash(true, false, true);
        assertFalse(flash.isOn());
        assertEquals(app.getString(R.string.flash_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void holdsTheWakeLockWhileTheLightIsOn() throws InterruptedException {
        addCameras(1);
        service("start").startCommand(0, 1);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        // Polls up to 100 times at 20 ms, about two seconds in all.
        for (int i = 0; i < 100 && !wakeLock.isHeld(); i++)
            Thread.sleep(20); // the service's timer acquires it on its own thread
        assertTrue(wakeLock.isHeld());
    }

    @Test
    public void destroyTurnsTheLightOff() {
        addCameras(1);
        // Destroying the service while torch "0" is lit must leave it off.
        service("start").startCommand(0, 1).destroy();
        assertFalse(camera.getTorchMode("0"));
    }

    @Test
    public void openingTurnsTheBackLightOnAndItsButtonSwitchesIt() {
        addCameras(1);
        // A plain launch lights the back torch and marks its button as activated.
        View back = open(null).get().findViewById(R.id.back_button);
        assertTrue(camera.getTorchMode("0") && back.isActivated());
        back.performClick();
        assertFalse(camera.getTorchMode("0") || back.isActivated());
        back.performClick();
        assertTrue(camera.getTorchMode("0"));
    }

    @Test
    public void frontButtonShowsAndSwitchesTheFrontTorch() {
        addCameras(2);
        View front = open(null).get().findViewById(R.id.front_button);
        assertEquals(View.VISIBLE, front.getVisibility());
        front.performClick(); // the back light, on since the app opened, goes off
        // The second click starts from off, so switchFlash(false, true) lights only the front
        // torch "1".
        front.performClick();
        assertTrue(camera.getTorchMode("1") && front.isActivated());
        assertFalse(camera.getTorchMode("0"));
    }

    @Test
    public void leavingWithTheLightOnStartsTheServiceInTheForeground() {
        addCameras(1);
        ActivityController<FlashActivity> controller = open(null);
        shadowOf(app).clearStartedServices(); // the host's record of the bind
        // Stopping with the light on should start the service with the "foreground" extra.
        controller.stop();
        assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("foreground", false));
    }

    @Test
    public void openingFromTheNotificationTurnsTheLightOff() {
        addCameras(1);
        // The first, plain launch lights torch "0". The second launch, from the notification, must
        // find it on and turn it off.
        open(null);
        open(new Intent(app, FlashActivity.class).putExtra(FlashService.NOTIFICATION_TURN_OFF, true));
        assertFalse(camera.getTorchMode("0"));
    }
}
