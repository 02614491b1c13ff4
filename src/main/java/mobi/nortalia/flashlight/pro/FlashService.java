/*
 * Runs the flashlight from a service that can be both started and bound, owning one
 * FlashController and relaying its callbacks to an optional activity callback. Both onStartCommand
 * and onBind pass their intent to init. init creates the controller if there is none, acts on the
 * "switch", "start" and "foreground" extras, and restarts a one-second timer that holds a partial
 * wake lock while the flash is on. The last flash state is cached in fields so a newly attached
 * callback can be brought up to date. When the flash turns off during a foreground run, the
 * service removes its notification and stops itself.
 */
package mobi.nortalia.flashlight.pro;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class FlashService extends Service implements FlashController.Actions {

    public static final String NOTIFICATION_CHANNEL = "mobi.nortalia.flashlight.notifications.channel";
    public static final int NOTIFICATION_ID = 1;
    public static final String NOTIFICATION_TURN_OFF = "turn_off";

    private final IBinder binder = new LocalBinder();
    protected FlashController controller;
    /**
     * Both classes go to the controller, and activityClass is also the notification's tap target;
     * a null in either makes start and bind throw.
     */
    protected Class activityClass = FlashActivity.class;
    protected Class widgetClass = FlashWidget.class;

    private Timer timer;

    private boolean front;
    private boolean back;
    private boolean frontFlashDetected;
    private FlashController.Actions activityCallback;
    /**
     * Set only by myStartForeground and cleared by myStopForeground; onFlashOff checks it so that
     * only a foreground run stops the service.
     */
    private boolean foreground;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (activityClass == null || widgetClass == null) {
            throw new IllegalArgumentException("Please configure FlashService!");
        } else {
            init(intent);
            // If the process is killed, the system does not recreate the service with a null
            // intent.
            return Service.START_NOT_STICKY;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (activityClass == null || widgetClass == null) {
            throw new IllegalArgumentException("Please configure FlashService!");
        } else {
            init(intent);
            return binder;
        }
    }

    private Notification getNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on, and the builder below posts to this
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel =
                    new NotificationChannel(NOTIFICATION_CHANNEL,
                            "Background Flashlight Service",
                            NotificationManager.IMPORTANCE_LOW);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent intent = new Intent(this, activityClass);
        // Tapping the notification opens activityClass with turn_off set to true.
        intent.putExtra(NOTIFICATION_TURN_OFF, true);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL)
                .setPriority(Notification.PRIORITY_LOW)
                .setContentIntent(pendingIntent)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_description))
                .setSmallIcon(R.drawable.ic_notification_on)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Context.getColor needs API 23 (M).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setColor(getColor(R.color.colorAccent));
        }

        return builder.build();
    }

    private void myStartForeground() {
        startForeground(NOTIFICATION_ID, getNotification());
        this.foreground = true;
    }

    private void init(final Intent intent) {
        if (this.controller == null) {
            this.controller = new FlashController(this, this.activityClass, this.widgetClass, this);
        }

        if (intent != null) {
            if (intent.getBooleanExtra("switch", false)) {
                this.controller.switchFlash(true, false, true);
            }
            if (intent.getBooleanExtra("start", false)) {
                if (!this.controller.isOn()) {
                    this.controller.on(true, false, true);
                }
            }
            // A service launched with startForegroundService must call startForeground, so even
            // with the flash off it is promoted and at once demoted and stopped.
            if (intent.getBooleanExtra("foreground", false)) {
                if (this.controller.isOn()) {
                    myStartForeground();
                } else {
                    myStartForeground();
                    myStopForeground();
                }
            }
        }

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        @SuppressLint("InvalidWakeLockTag") final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "FlashLight::WakeLock");

        // init runs on every start, bind and getController call, so the previous timer is
        // cancelled to keep only one ticking.
        if (this.timer != null) {
            this.timer.cancel();
        }
        this.timer = new Timer();

        // Keep the device awake in one-second slices while the flash is on
        TimerTask t = new TimerTask() {
            @Override
            public void run() {
                if (FlashService.this.controller.isOn())
                    wakeLock.acquire(1000);
            }
        };

        // Ticks at 0, 1000, 2000 ms and so on; each acquire(1000) expires after one second, so the
        // lock lapses about a second after the flash goes off.
        this.timer.scheduleAtFixedRate(t, 0, 1000);
    }

    private void myStopForeground() {
        stopForeground(true);
        this.foreground = false;
        // A started service ends here, though a still-bound client keeps it alive until it
        // unbinds.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The controller is null if the service was never started or bound.
        if (this.controller != null)
            this.controller.onDestroy();
        if (this.timer != null)
            this.timer.cancel();
    }

    @Override
    public void onFlashOn(boolean back, boolean front) {
        // Cached so that updateActivityCallback can replay the last on state to a callback
        // attached later.
        this.back = back;
        this.front = front;
        if (this.activityCallback != null)
            this.activityCallback.onFlashOn(back, front);
    }

    @Override
    public void onFlashOff() {
        if (this.activityCallback != null)
            this.activityCallback.onFlashOff();
        // Turning the flash off during a foreground run removes the notification and ends the
        // service.
        if (this.foreground) {
            myStopForeground();
        }
    }

    @Override
    public void onFrontFlashDetected() {
        this.frontFlashDetected = true;
        if (this.activityCallback != null)
            this.activityCallback.onFrontFlashDetected();
    }

    @Override
    public void onFlashError(String message) {
        // With no activity attached, the error is shown as a short toast.
        if (this.activityCallback != null)
            this.activityCallback.onFlashError(message);
        else
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public FlashController getController() {
        // Calling init with null only ensures that the controller exists and restarts the wake
        // timer; no extras are applied.
        this.init(null);
        return this.controller;
    }

    public void addActivityCallback(FlashController.Actions activityCallback) {
        // Passing null detaches the activity, so later events go nowhere, or to a toast for
        // errors.
        this.activityCallback = activityCallback;
        if (activityCallback != null)
            updateActivityCallback();
    }

    private void updateActivityCallback() {
        // Replays the current state to the new callback, and needs init to have created the
        // controller.
        if (this.controller.isOn()) {
            activityCallback.onFlashOn(this.back, this.front);
        } else {
            activityCallback.onFlashOff();
        }
        if (frontFlashDetected) {
            activityCallback.onFrontFlashDetected();
        }
    }

    public class LocalBinder extends Binder {
        /**
         * Bound clients in the same process get the service object directly.
         */
        FlashService getService() {
            return FlashService.this;
        }
    }
}
