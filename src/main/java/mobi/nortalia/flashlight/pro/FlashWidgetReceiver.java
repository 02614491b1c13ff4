/*
 * Handles each broadcast it receives, typically a tap on the widget button, by starting
 * serviceClass with the "switch" and "foreground" extras. The service then toggles the flash and
 * promotes itself to the foreground.
 */
package mobi.nortalia.flashlight.pro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class FlashWidgetReceiver extends BroadcastReceiver {

    protected Class serviceClass = FlashService.class;
    protected Class activityClass = FlashActivity.class;
    protected Class widgetClass = FlashWidget.class;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (serviceClass == null || activityClass == null || widgetClass == null) {
            throw new IllegalArgumentException("Please configure FlashWidgetReceiver!");
        } else {
            Intent serviceIntent = new Intent(context, serviceClass);
            serviceIntent.putExtra("switch", true);
            serviceIntent.putExtra("foreground", true);
            // From Android O on, startForegroundService lets a background start go through, and
            // the service then has to call startForeground, which it does in response to the
            // foreground extra.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
        }
    }
}
