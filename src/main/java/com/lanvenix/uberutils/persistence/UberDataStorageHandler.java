package com.lanvenix.uberutils.persistence;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lanvenix.uberutils.UberLog;

/**
 * This is a  class which should be used as a handler for all operations done on a {@link android.content.ContentProvider}.
 * It handles all return types and exceptions that could occur.
 */
public abstract class UberDataStorageHandler extends Handler {

	// Extras used to handle return data
	public static final String EXTRAS_MESSENGER_INSERT = "data_storage_insert_return";
	public static final String EXTRAS_MESSENGER_BULK_INSERT = "data_storage_bulk_insert_return";
	public static final String EXTRAS_MESSENGER_DELETE = "data_storage_delete_return";
	public static final String EXTRAS_MESSENGER_UPDATE = "data_storage_update_return";
	public static final String EXTRAS_MESSENGER_EXCEPTION = "data_storage_exception";

	/**
	 * Dispatching and sending are final, so subclasses receive results only through the handle
	 * methods below.
	 */
	@Override
	public final void dispatchMessage(Message msg) {
		super.dispatchMessage(msg);
	}

	/**
	 * Routes the result found in the message data to the matching abstract handler.
	 */
	@Override
	public final void handleMessage(Message msg) {
		super.handleMessage(msg);

		Bundle bundle = msg.getData();

		// Only the first matching key is handled. The service puts at most one key per message.
		// The bundle is empty when the action was unrecognized, and that case falls through to the
		// warning.
		if(bundle.containsKey(EXTRAS_MESSENGER_INSERT)) {
			// May be null, because ContentResolver.insert can return null when nothing was
			// inserted.
			handleInsert((Uri) bundle.getParcelable(EXTRAS_MESSENGER_INSERT));
		} else if(bundle.containsKey(EXTRAS_MESSENGER_BULK_INSERT)) {
			handleBulkInsert(bundle.getInt(EXTRAS_MESSENGER_BULK_INSERT));
		} else if(bundle.containsKey(EXTRAS_MESSENGER_DELETE)) {
			handleDelete(bundle.getInt(EXTRAS_MESSENGER_DELETE));
		} else if(bundle.containsKey(EXTRAS_MESSENGER_UPDATE)) {
			handleUpdate(bundle.getInt(EXTRAS_MESSENGER_UPDATE));
		} else if(bundle.containsKey(EXTRAS_MESSENGER_EXCEPTION)) {
			// Any failure in the service, including a malformed intent, arrives here rather than
			// as a result.
			handleException((Exception)bundle.getSerializable(EXTRAS_MESSENGER_EXCEPTION));
		} else {
			UberLog.w(UberDataStorageIntentService.TAG, "Bundle passed in to the handler does not contain a recognizable key");
		}
	}

	@Override
	public final boolean sendMessageAtTime(Message msg, long uptimeMillis) {
		return super.sendMessageAtTime(msg, uptimeMillis);
	}

	/**
	 * Handle the exception that happened during a content provider operation.
	 *  
	 * @param e Exception that occured.
	 */
	protected abstract void handleException(Exception e);

	/**
	 * Handle the Uri returned after an insert statement has been executed.
	 * 
	 * @param uri Uri descrbing the insert operation result.
	 */
	protected abstract void handleInsert(Uri uri);

	/**
	 * Handle the number of inserted rows after a bulk insert operation has been executed.
	 * 
	 * @param number_of_inserted_items Number of inserted rows.
	 */
	protected abstract void handleBulkInsert(int number_of_inserted_items);

	/**
	 * Handle the number of deleted rows after a delete operation has been exectued.
	 * 
	 * @param number_of_deleted_rows Number of deleted rows.
	 */
	protected abstract void handleDelete(int number_of_deleted_rows);

	/**
	 * Handle the number of updated rows after an update operation has been executed.
	 * 
	 * @param number_of_updated_rows Number of updated rows.
	 */
	protected abstract void handleUpdate(int number_of_updated_rows);
}
