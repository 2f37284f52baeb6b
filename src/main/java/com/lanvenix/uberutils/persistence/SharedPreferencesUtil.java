/*
 * Saves SharedPreferences edits without blocking the caller. On API 9 and later it calls apply()
 * directly. On older versions the commit is handed to a single background thread, which is created
 * once in the static initializer.
 */
package com.lanvenix.uberutils.persistence;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Wrapper around SharedPreferences.Editor Abstracts runtime version checks and
 * handles commit/apply
 */
public class SharedPreferencesUtil {

	private static ExecutorService commitExecutorService = null;
	static {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
			commitExecutorService = Executors.newSingleThreadExecutor();
		}
	}

	/**
	 * Runnable used to facilitate committing on API v < 9
	 */
	private static class CommitRunnable implements Runnable {

		private SharedPreferences.Editor editor;

		public CommitRunnable(SharedPreferences.Editor editor) {
			this.editor = editor;
		}

		@Override
		public void run() {
			editor.commit();
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	public static void apply(SharedPreferences.Editor editor) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			editor.apply();
		} else {
			// The single-thread executor runs queued commits one at a time, in the order they were
			// submitted. On API 9 and later this field stays null, and this branch is never
			// reached.
			commitExecutorService.submit(new CommitRunnable(editor));
		}
	}
}
