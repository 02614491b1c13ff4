/*
 * Binds to FlashService on start and unbinds on stop, registering itself as the service's callback
 * so controller events update the two buttons. While bound, both buttons send clicks to the
 * service's FlashController. On stop, if the light is still on, it starts the service with a
 * "foreground" extra before unbinding. When launched with the NOTIFICATION_TURN_OFF extra, it asks
 * the service not to start the light and switches off a lit one once connected.
 */
package mobi.nortalia.flashlight.pro;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

/**
 * Binds FlashService, which turns the back light on, or off when opened from its notification.
 */
public class FlashActivity extends Activity implements FlashController.Actions {

    private FlashService service;
    private Button backButton;
    private Button frontButton;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((FlashService.LocalBinder) binder).getService();
            service.addActivityCallback(FlashActivity.this);
            // switchFlash on a lit controller only turns it off, so the arguments don't matter
            // here. The isOn check keeps an unlit light from being switched on.
            if (fromNotification() && service.getController().isOn()) {
                service.getController().switchFlash(true, false, true);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_flash);
        backButton = findViewById(R.id.back_button);
        frontButton = findViewById(R.id.front_button);
        // Both buttons go through switchFlash, which toggles one shared state. With any light on,
        // either button turns everything off, so with the back lit a front click gives darkness,
        // not the front torch. With the light off, a click lights only that button's camera.
        backButton.setOnClickListener(v -> service.getController().switchFlash(true, false, true));
        frontButton.setOnClickListener(v -> service.getController().switchFlash(false, true, true));
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, FlashService.class);
        // True for a normal launch and false from the notification, so binding from the
        // notification doesn't ask to relight what it is about to turn off.
        intent.putExtra("start", !fromNotification());
        bindService(intent, connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        // The light's state must be read before unbindService and the null assignment below, while
        // the service reference is still valid.
        if (service != null && service.getController().isOn()) {
            // The started service keeps the light on behind its notification.
            Intent intent = new Intent(this, FlashService.class);
            intent.putExtra("foreground", true);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
        // Hands the service a null callback before unbinding, so this stopped activity is no
        // longer the registered one.
        if (service != null)
            service.addActivityCallback(null);
        unbindService(connection);
        service = null;
        super.onStop();
    }

    private boolean fromNotification() {
        // A missing extra reads as false, as on a normal launcher start.
        return getIntent().getBooleanExtra(FlashService.NOTIFICATION_TURN_OFF, false);
    }

    @Override
    public void onFlashOn(boolean back, boolean front) {
        // Each button's activated state mirrors the torch that on() actually lit, not the one
        // requested.
        backButton.setActivated(back);
        frontButton.setActivated(front);
    }

    @Override
    public void onFlashOff() {
        backButton.setActivated(false);
        frontButton.setActivated(false);
    }

    @Override
    public void onFrontFlashDetected() {
        // The controller calls this only when some front camera reports a flash.
        frontButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onFlashError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
