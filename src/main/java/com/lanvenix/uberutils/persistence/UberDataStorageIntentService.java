package com.lanvenix.uberutils.persistence;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;

import com.lanvenix.uberutils.UberLog;

/**
 * 
 * This class is a wrapper of an {@link IntentService} that allows you to perform insert, update, delete
 * and bulk insert operations on a {@link android.content.ContentProvider}
 */
public class UberDataStorageIntentService extends IntentService {

    /**
     * Also used by UberDataStorageHandler for its log output.
     */
    public static final String TAG = "UberDataStorage";

    // Extras used to call the IntentService
    private static final String EXTRAS_CONTENT_PROVIDER_URI = "data_storage_intent_service_uri";
    /**
     * For insert and update this holds one ContentValues. For bulk insert it holds a Parcelable
     * array. The action decides which getter reads it.
     */
    private static final String EXTRAS_VALUES = "data_storage_intent_service_values";
    private static final String EXTRAS_WHERE = "data_storage_intent_service_where";
    private static final String EXTRAS_WHERE_ARGS = "data_storage_intent_service_where_args";
    private static final String EXTRAS_MESSENGER = "data_storage_intent_service_messenger";

    // Intent actions
    private final static String INTENT_ACTION_INSERT = "com.lanvenix.uberutils.persistence.intent.serviceInsert";
    /**
     * The action selects the branch in onHandleIntent. An intent with any other action does no
     * provider work, but it still sends an empty bundle when a messenger is present.
     */
    private final static String INTENT_ACTION_BULK_INSERT = "com.lanvenix.uberutils.persistence.intent.serviceBulkInsert";
    private final static String INTENT_ACTION_DELETE = "com.lanvenix.uberutils.persistence.intent.serviceDelete";
    private final static String INTENT_ACTION_UPDATE = "com.lanvenix.uberutils.persistence.intent.serviceUpdate";


    /**
     * The system instantiates the service through this no-argument constructor. IntentService uses
     * the name for its worker thread.
     */
    public UberDataStorageIntentService() {
        super(UberDataStorageIntentService.class.getName());
    }

    /**
     * Handles the intents that were created when
     * using methods defined at the end of the service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        // Runs on the IntentService worker thread, one intent at a time, so provider calls stay
        // off the main thread.
        String action = intent.getAction();
        Uri uri = intent.getParcelableExtra(EXTRAS_CONTENT_PROVIDER_URI);
        Messenger messenger = intent.getParcelableExtra(EXTRAS_MESSENGER);
        // Holds at most one result or exception key. It is sent only when a messenger was
        // supplied.
        Bundle bundle = new Bundle();

        try {
            if (INTENT_ACTION_INSERT.equals(action)) {
                // insert action
                ContentValues cv = intent.getParcelableExtra(EXTRAS_VALUES);
                Uri returnedUri = getContentResolver().insert(uri, cv);
                // The operation runs either way. The result is stored only for a caller that asked
                // for it.
                if (messenger != null) {
                    bundle.putParcelable(UberDataStorageHandler.EXTRAS_MESSENGER_INSERT, returnedUri);
                }
            } else if (INTENT_ACTION_BULK_INSERT.equals(action)) {
                // bulk insert action
                Parcelable[] parcelArray = intent.getParcelableArrayExtra(EXTRAS_VALUES);
                // getParcelableArrayExtra returns a Parcelable[] that cannot be cast to
                // ContentValues[] as a whole, so each element is cast individually. A missing
                // array throws here and is reported like a provider failure.
                ContentValues[] cvs = new ContentValues[parcelArray.length];
                for (int i = 0; i < parcelArray.length; i++) {
                    cvs[i] = (ContentValues) parcelArray[i];
                }
                int rows = getContentResolver().bulkInsert(uri, cvs);
                if (messenger != null) {
                    bundle.putInt(UberDataStorageHandler.EXTRAS_MESSENGER_BULK_INSERT, rows);
                }
            } else if (INTENT_ACTION_UPDATE.equals(action)) {
                // update action
                ContentValues cv = intent.getParcelableExtra(EXTRAS_VALUES);
                String where = intent.getStringExtra(EXTRAS_WHERE);
                String[] whereArgs = intent.getStringArrayExtra(EXTRAS_WHERE_ARGS);
                int rows = getContentResolver().update(uri, cv, where, whereArgs);
                if (messenger != null) {
                    bundle.putInt(UberDataStorageHandler.EXTRAS_MESSENGER_UPDATE, rows);
                }
            } else if (INTENT_ACTION_DELETE.equals(action)) {
                // delete action
                String where = intent.getStringExtra(EXTRAS_WHERE);
                String[] whereArgs = intent.getStringArrayExtra(EXTRAS_WHERE_ARGS);
                int rows = getContentResolver().delete(uri, where, whereArgs);
                if (messenger != null) {
                    bundle.putInt(UberDataStorageHandler.EXTRAS_MESSENGER_DELETE, rows);
                }
            }

        } catch (Exception e) {
            // With a messenger, only the message is logged and the exception object goes to the
            // handler. Without one, the full stack trace in the log is the only record.
            if (messenger != null) {
                UberLog.e(TAG, e.getMessage());
                bundle.putSerializable(UberDataStorageHandler.EXTRAS_MESSENGER_EXCEPTION, e);
            } else {
                UberLog.e(TAG, e.getMessage(), e);
            }
        }
        // Sent even after an exception, so the handler gets either a result or the exception.
        if (messenger != null) {
            Message message = new Message();
            message.setData(bundle);
            try {
                // On RemoteException the result is lost. The provider change has already been made
                // and is not undone.
                messenger.send(message);
            } catch (RemoteException e) {
                UberLog.e(TAG, e.getMessage(), e);
            }
        }


    }

    /**
     * Builds an intent that updates the rows addressed by the given {@link Uri}.
     *
     * @param context the context within which the operation should be performed
     * @param url     the content {@link Uri} of the rows to update
     * @param values  the values through which the rows will be updated
     * @return the intent which will be used to update the rows
     */
    public static Intent update(Context context, Uri url, ContentValues values) {
        // With a null where and null whereArgs, every row the Uri addresses is updated.
        return update(context, url, values, null, null, null);
    }

    /**
     * Builds an intent that updates the rows addressed by the given {@link Uri}.
     *
     * @param context the context within which the operation should be performed
     * @param url     the content {@link Uri} of the rows to update
     * @param values  the values through which the rows will be updated
     * @param handler the handler which receives the result of the operation
     * @return the intent which will be used to update the rows
     */
    public static Intent update(Context context, Uri url, ContentValues values, UberDataStorageHandler handler) {
        return update(context, url, values, null, null, handler);
    }

    /**
     * Builds an intent that updates the rows addressed by the given {@link Uri} and selection.
     * <p/>
     * <code>update(context, url, contentValues, "_id=?", new String[]{id});</code>
     *
     * @param context   the context within which the operation should be performed
     * @param url       the content {@link Uri} of the rows to update
     * @param values    the values through which the rows will be updated
     * @param where     contains the where statement to be performed on the {@link android.content.ContentProvider}
     * @param whereArgs the arguments for the where statement, if present
     * @return the intent which will be used to update the rows
     */
    public static Intent update(Context context, Uri url, ContentValues values, String where, String[] whereArgs) {
        return update(context, url, values, where, whereArgs, null);
    }

    /**
     * Builds an intent that updates the rows addressed by the given {@link Uri} and selection.
     * <p/>
     * <code>update(context, url, contentValues, "_id=?", new String[]{id}, handler);</code>
     *
     * @param context   the context within which the operation should be performed
     * @param url       the content {@link Uri} of the rows to update
     * @param values    the values through which the rows will be updated
     * @param where     contains the where statement to be performed on the {@link android.content.ContentProvider}
     * @param whereArgs the arguments for the where statement, if present
     * @param handler   the handler which receives the result of the operation
     * @return the intent which will be used to update the rows
     */
    public static Intent update(Context context, Uri url, ContentValues values, String where, String[] whereArgs, UberDataStorageHandler handler) {
        // The Messenger posts results to the looper the handler was created on, not to the worker
        // thread.
        Messenger messenger = null;
        if (handler != null) {
            messenger = new Messenger(handler);
        }
        // This only builds the intent. Nothing happens until the caller passes it to startService.
        Intent intent = new Intent(context, UberDataStorageIntentService.class);
        intent.setAction(INTENT_ACTION_UPDATE);
        intent.putExtra(EXTRAS_CONTENT_PROVIDER_URI, url);
        intent.putExtra(EXTRAS_VALUES, values);
        intent.putExtra(EXTRAS_WHERE, where);
        intent.putExtra(EXTRAS_WHERE_ARGS, whereArgs);
        // A null messenger is stored as well. onHandleIntent reads it back as null and sends no
        // reply.
        intent.putExtra(EXTRAS_MESSENGER, messenger);
        return intent;
    }

    /**
     * Builds an intent that deletes items defined by the {@link Uri} that is given.
     *
     * @param context the context within which the operation should be performed
     * @param url     the content {@link Uri} of the rows to delete
     */
    public static Intent delete(Context context, Uri url) {
        // With a null where, every row the Uri addresses is deleted.
        return delete(context, url, null, null, null);
    }

    /**
     * Builds an intent that deletes items defined by the {@link Uri} that is given.
     *
     * @param context the context within which the operation should be performed
     * @param url     the content {@link Uri} of the rows to delete
     * @param handler the handler class through which the user is notified whether the operation succedeed or not
     */
    public static Intent delete(Context context, Uri url, UberDataStorageHandler handler) {
        return delete(context, url, null, null, handler);
    }

    /**
     * Builds an intent that deletes items defined by the {@link Uri} that is given.
     *
     * @param context   the context within which the operation should be performed
     * @param url       the content {@link Uri} of the rows to delete
     * @param where     contains the where statement to be performed on the {@link android.content.ContentProvider}
     * @param whereArgs the arguments for the where statement, if present
     */
    public static Intent delete(Context context, Uri url, String where, String[] whereArgs) {
        return delete(context, url, where, whereArgs, null);
    }

    /**
     * Builds an intent that deletes items defined by the {@link Uri} that is given.
     *
     * @param context   the context within which the operation should be performed
     * @param url       the content {@link Uri} of the rows to delete
     * @param where     contains the where statement to be performed on the {@link android.content.ContentProvider}
     * @param whereArgs the arguments for the where statement, if present
     * @param handler   the handler class through which the user is notified whether the operation succedeed or not
     */
    public static Intent delete(Context context, Uri url, String where, String[] whereArgs, UberDataStorageHandler handler) {
        Messenger messenger = null;
        if (handler != null) {
            messenger = new Messenger(handler);
        }
        // Same layout as the update intent except that no values are stored.
        Intent intent = new Intent(context, UberDataStorageIntentService.class);
        intent.setAction(INTENT_ACTION_DELETE);
        intent.putExtra(EXTRAS_CONTENT_PROVIDER_URI, url);
        intent.putExtra(EXTRAS_WHERE, where);
        intent.putExtra(EXTRAS_WHERE_ARGS, whereArgs);
        intent.putExtra(EXTRAS_MESSENGER, messenger);
        return intent;
    }

    /**
     * Builds an intent that inserts the {@link ContentValues} into the {@link Uri} that is given.
     *
     * @param context the context within which the operation should be performed
     * @param url     the content {@link Uri} to insert into
     * @param values  the values to be inserted
     */
    public static Intent insert(Context context, Uri url, ContentValues values) {
        return insert(context, url, values, null);
    }

    /**
     * Builds an intent that inserts the {@link ContentValues} into the {@link Uri} that is given.
     *
     * @param context the context within which the operation should be performed
     * @param url     the content {@link Uri} to insert into
     * @param values  the values to be inserted
     * @param handler the handler which receives the result of the operation
     */
    public static Intent insert(Context context, Uri url, ContentValues values, UberDataStorageHandler handler) {
        Messenger messenger = null;
        if (handler != null) {
            messenger = new Messenger(handler);
        }
        Intent intent = new Intent(context, UberDataStorageIntentService.class);
        intent.setAction(INTENT_ACTION_INSERT);
        intent.putExtra(EXTRAS_CONTENT_PROVIDER_URI, url);
        intent.putExtra(EXTRAS_VALUES, values);
        intent.putExtra(EXTRAS_MESSENGER, messenger);
        return intent;
    }

    /**
     * Builds an intent that inserts an array of {@link ContentValues} into the {@link Uri} that is given.
     * <p/>
     * The array of {@link ContentValues} is carried as {@link Parcelable} extras so it's NOT recommended to use
     * this operation for large amounts of data.
     *
     * @param context the context within which the operation should be performed
     * @param uri     the content {@link Uri} to insert into
     * @param values  the array of values to be inserted
     */
    public static Intent bulkInsert(Context context, Uri uri, ContentValues[] values) {
        return bulkInsert(context, uri, values, null);
    }

    /**
     * Builds an intent that inserts an array of {@link ContentValues} into the {@link Uri} that is given.
     * <p/>
     * The array of {@link ContentValues} is carried as {@link Parcelable} extras so it's NOT recommended to use
     * this operation for large amounts of data.
     *
     * @param context the context within which the operation should be performed
     * @param uri     the content {@link Uri} to insert into
     * @param values  the array of values to be inserted
     * @param handler the handler which receives the result of the operation
     */
    public static Intent bulkInsert(Context context, Uri uri, ContentValues[] values, UberDataStorageHandler handler) {
        Messenger messenger = null;
        if (handler != null) {
            messenger = new Messenger(handler);
        }
        Intent intent = new Intent(context, UberDataStorageIntentService.class);
        intent.setAction(INTENT_ACTION_BULK_INSERT);
        intent.putExtra(EXTRAS_CONTENT_PROVIDER_URI, uri);
        // Stored as a Parcelable array extra. onHandleIntent casts each element back.
        intent.putExtra(EXTRAS_VALUES, values);
        intent.putExtra(EXTRAS_MESSENGER, messenger);
        return intent;
    }
}
