/*
 * Shows a home-screen widget in one of two states: a barcode bitmap or a message. onUpdate and the
 * two async methods only hand the work to BarcodeWidgetIntentService, which later calls back into
 * doUpdateToEmptyState, or has a caller pass a bitmap to doUpdateToBarcodeState. Each state method
 * builds a fresh RemoteViews from the same layout and flips which of the message and barcode views
 * is visible. It then pushes the result to every instance of this provider, with a tap on the
 * content area opening LoginActivity.
 */
package com.elvivik.socsav.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

import com.elvivik.socsav.R;
import com.elvivik.socsav.activity.LoginActivity;

public class BarcodeAppWidgetProvider extends AppWidgetProvider {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The given appWidgetIds are not used, because updateAppWidget addresses all instances
        // through this provider's ComponentName.
        updateWidgetStateAsync(context);
    }

    public static void updateWidgetStateAsync(Context context) {
        BarcodeWidgetIntentService.updateBarcodeStateAsync(context);
    }

    public static void updateWidgetEmptyAsync(Context context) {
        BarcodeWidgetIntentService.updateBarcodeEmptyAsync(context);
    }

    public static void doUpdateToBarcodeState(Context context, Bitmap barcode) {
        // A new RemoteViews replaces the widget's whole previous state, so both views' visibility
        // must be set here rather than only the one that changes.
        RemoteViews views = getBaseRemoteViews(context);
        views.setViewVisibility(R.id.message, View.GONE);
        views.setViewVisibility(R.id.barcode, View.VISIBLE);
        views.setImageViewBitmap(R.id.barcode, barcode);
        updateAppWidget(context, views);

    }

    /**
     * The service's empty action reaches this, which is why it is package-visible.
     */
    static void doUpdateToEmptyState(Context context) {
        RemoteViews views = getBaseRemoteViews(context);
        views.setViewVisibility(R.id.message, View.VISIBLE);
        views.setViewVisibility(R.id.barcode, View.GONE);
        updateAppWidget(context, views);
    }

    private static RemoteViews getBaseRemoteViews(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.barcode_widget_default);

        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Request code 0 with FLAG_UPDATE_CURRENT means every update reuses the same PendingIntent
        // slot rather than piling up new ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.content, pendingIntent);
        return views;
    }

    private static void updateAppWidget(Context context, RemoteViews views) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, BarcodeAppWidgetProvider.class);

        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.content, pendingIntent);

        // Updating by ComponentName applies these views to every placed copy of the widget at
        // once.
        manager.updateAppWidget(thisWidget, views);
    }

}
