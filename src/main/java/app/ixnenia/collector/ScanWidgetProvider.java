/*
 * Gives every placed widget a view whose root, when tapped, opens MainActivity with the scan flag
 * set; the layout and root id come from overridable hooks.
 */
package app.ixnenia.collector;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

/**
 * Scan-launch widget. No count, no endpoint: just a card that
 * opens the scan flow.
 */
public class ScanWidgetProvider extends AppWidgetProvider {

    /**
     * Subclasses can override these two hooks to reuse the click wiring with another layout.
     */
    protected int layoutResId() { return R.layout.widget_scan; }
    protected int rootViewId() { return R.id.widget_scan_root; }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), layoutResId());

            Intent launch = new Intent(context, MainActivity.class);
            launch.putExtra(MainActivity.EXTRA_LAUNCH_SCAN, true);
            // NEW_TASK is required because the launch starts outside an activity; SINGLE_TOP
            // reuses an instance already on top.
            launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            // Request code 0 and an equal intent make all widgets share one PendingIntent;
            // UPDATE_CURRENT refreshes its extras.
            PendingIntent pending = PendingIntent.getActivity(
                    context, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            views.setOnClickPendingIntent(rootViewId(), pending);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }
}
