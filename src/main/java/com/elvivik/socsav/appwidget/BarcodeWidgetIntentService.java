/*
 * Moves widget updates off the caller's thread as an IntentService. The two static methods start
 * the service with one of two action strings, and onHandleIntent dispatches on that action on the
 * service's worker thread. The load action asks ImageServiceHelper for the barcode image stored in
 * a file. The empty action switches the widget straight to its message state.
 */
package com.elvivik.socsav.appwidget;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.elvivik.socsav.service.helper.ImageServiceHelper;
import com.elvivik.socsav.util.LogTagUtil;

public class BarcodeWidgetIntentService extends IntentService {
    private static final String LOG_TAG = LogTagUtil.getLogTag(BarcodeWidgetIntentService.class);
    /**
     * Prefixing the actions with the class name keeps them distinct from action strings defined
     * elsewhere.
     */
    private final static String ACTION_LOAD = BarcodeWidgetIntentService.class.getName() + ".ACTION_LOAD";
    private final static String ACTION_EMPTY = BarcodeWidgetIntentService.class.getName() + ".ACTION_EMPTY";

    public BarcodeWidgetIntentService() {
        super(LOG_TAG);
    }

    public static void updateBarcodeStateAsync(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), BarcodeWidgetIntentService.class);
        intent.setAction(ACTION_LOAD);
        context.startService(intent);
    }

    public static void updateBarcodeEmptyAsync(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), BarcodeWidgetIntentService.class);
        intent.setAction(ACTION_EMPTY);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other or a null action matches neither branch and is ignored, since
        // equals on a null argument returns false.
        if (ACTION_LOAD.equals(intent.getAction())) {
            ImageServiceHelper serviceHelper = ImageServiceHelper.getInstance(getApplicationContext());
            serviceHelper.getBarcodeImageFromFile();
        } else if (ACTION_EMPTY.equals(intent.getAction())) {
            emptyBlocking(this);
        }
    }

    private static void emptyBlocking(Context context) {
        BarcodeAppWidgetProvider.doUpdateToEmptyState(context);
    }
}
