package mobi.nortalia.flashlight.pro;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Each widget's button sends a broadcast to receiverClass, which toggles the flash.
 */
public class FlashWidget extends AppWidgetProvider {

    protected Class receiverClass = FlashWidgetReceiver.class;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (receiverClass == null) {
            throw new IllegalArgumentException("Please configure FlashWidget!");
        } else {
            // Perform this loop procedure for each Widget that belongs to this provider
            for (int i = 0; i < appWidgetIds.length; i++) {
                // Create an Intent to broadcast to the widget receiver
                int appWidgetId = appWidgetIds[i];
                Intent intent = new Intent(context, receiverClass);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetId);
                // Request code 0 and matching intents make all widgets share one PendingIntent, so
                // the first widget's extra is kept. The receiver never reads it.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

                // Get the layout for the App Widget and attach an on-click listener
                // to the button
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget);
                views.setOnClickPendingIntent(R.id.widget_button, pendingIntent);

                // Tell the AppWidgetManager to perform an update on the current app widget
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
        }
    }
}
