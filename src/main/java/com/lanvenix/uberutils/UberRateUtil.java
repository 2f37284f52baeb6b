package com.lanvenix.uberutils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.lanvenix.uberutils.persistence.SharedPreferencesUtil;

import java.util.Calendar;

/**
 * This class keeps track of the number of units of time that a user spends in an activity.
 * When the unit of time tracked matches the list parameters defined for a given application 
 * instance, a dialog box is displayed asking for the user to consider rating the app on the Android
 * market.
 * 
 * <p>
 * The number of starts, the number of days in which rating is tracked, the number of hits on the
 * activity, and the amount of time spent on the activity are tracked. All tracked numbers must be
 * above their respective threshold limit before the dialog will display.
 * <p>
 * These are contained in:
 * <em>timeUntilRate</em>,
 * <em>hitsUntilRate</em>,
 * <em>daysUntilRate</em>, and
 * <em>startsUntilRate</em>.
 * <p>
 * To get an instance of this class, call {@link UberRateUtil#initialize(Context)} when the 
 * application's onCreate() method is called.  
 * 
 * The following call must be included in the application activity's overridden onPause() method
 * <pre>
 * UberRateUtil.getInstance().stopTimer();
 * </pre>
 * The following must be included in onCreate()
 * <pre>
 * UberRateUtil.getInstance().startTimer();
 * </pre>
 * The following must be included in the activity's overridden onResume() method, along with the previous call
 * to startTimer(). Note that <b>dialog_to_show</b> is the same dialog that is used in the call to showDialog
 * described below.
 * Also note that this call also re-starts the timer if it has been stopped by the previous onPause() lifecycle
 * call to {@link UberRateUtil#stopTimer()}.
 * <pre>
 * UberRateUtil.getInstance().hitAndStartTimer(this, dialog_to_show);
 * </pre>
 * An application using this class should also have the following dialog overrides in by 
 * calling {@link UberRateUtil#showRateDialog(Activity)}.
 * <pre>
 * &#064;Override
 * protected Dialog onCreateDialog(int id)
 * {
 *     switch (id) {
 * 		case dialog_to_show:
 * 			return UberRateUtil.getInstance().showRateDialog(this);
 * 	}
 * 	return null; 
 * }
 * </pre>
 * Once the call to showDialog occurs, the dialog appears and gives the user options to...:
 * <p>
 * <ul>
 * <li>Rate the app when the Rate Now button is clicked
 * <li>Dismiss the dialog but allow rating reminders when the Remind Me button is pressed
 * <ul>
 * <li>Note that if the dialog is displayed again the user will be required to use the app longer than before 
 * in order to see the dialog again.  
 * </ul>
 * <li>Dismiss the dialog and not show it again when the No Thanks button is pressed.
 * </ul>
 * <p>
 * Note that "remind me" just resets the rating logic (the user is only told once that they can update the rating).
 * However, if the user updates to a new version, the rating logic is reset and a single rating reminder is allowed
 * again.
 */
public class UberRateUtil {
	private static final String TAG = "UberRateUtil";

	/**
	 * The preferences file name is this prefix joined directly to the package name, with no
	 * separator.
	 */
	private static final String PREFS_PREFIX = "Market";

	/**
	 * The package name is appended to form the store link opened by Rate Now.
	 */
	private static final String MARKET_URL = "market://details?id=";

	/**
	 * These are preference keys. Renaming one drops the stored value on existing installs, which
	 * then reads back as its default.
	 */
	private static final String DO_NOT_SHOW = "DoNotShowAgain";
	private static final String ACCRUED_TIME = "AccruedTime";
	/**
	 * Holds 0 when no timer is running. Any other value is the wall-clock time at which the open
	 * interval began.
	 */
	private static final String ACCRUAL_START_TIME = "AccruedStartTime";
	private static final String HITS = "Hits";
	private static final String START_COUNT = "StartCount";
	private static final String LAST_DAY = "LastDay";
	private static final String DAY_COUNT = "DayCount";
	private static final String VERSION_CODE = "VersionCode";
	private static final String REMIND_USED = "RemindUsed";

	/**
	 * Replaced on every initialize() call. The counts persist in preferences, but the thresholds
	 * are rebuilt from resources.
	 */
	private static UberRateUtil instance = null;

	String appPackage = null;

	/** time until prompt (in ms) */
	private int timeUntilPrompt;

	/** Hits before prompt */
	private int hitsUntilPrompt;

	/** Starts before prompt */
	private int startsUntilPrompt;

	/** Days until prompt */
	private int uniqueDaysUntilPrompt;

	/** remind multiplier */
	private int remindMultiplier;

	private SharedPreferences settings;

	// ---------------------------------------------------------------
	private UberRateUtil() {
	};

	/**
	 * The thresholds are read from resources on every construction. multiplyParameters changes
	 * only these in-memory copies, which is why initialize reapplies it.
	 */
	private UberRateUtil(Context context) {
		appPackage = context.getPackageName();

		Resources res = context.getResources();

		timeUntilPrompt = res.getInteger(R.integer.uberutils_timeUntilRate);
		hitsUntilPrompt = res.getInteger(R.integer.uberutils_hitsUntilRate);
		uniqueDaysUntilPrompt = res.getInteger(R.integer.uberutils_daysUntilRate);
		startsUntilPrompt = res.getInteger(R.integer.uberutils_startsUntilRate);
		remindMultiplier = res.getInteger(R.integer.uberutils_rateRemindMultiplier);

		// 0 is Context.MODE_PRIVATE.
		settings = context
				.getSharedPreferences(PREFS_PREFIX + appPackage, 0);
	}

	// ---------------------------------------------------------------
	public static void initialize(Context context) {

		Context appContext = context.getApplicationContext();

		instance = new UberRateUtil(appContext);

		try {

			PackageInfo pi = appContext.getPackageManager().getPackageInfo(
					appContext.getPackageName(), 0);

			// This must run before the day and start updates below. A version change resets all
			// counts, and those updates then record today and this start as the first ones. If the
			// package lookup fails, no reset happens and the counts carry on.
			instance.updateVersionCode(pi.versionCode);

		} catch (PackageManager.NameNotFoundException e) {
			UberLog.w(TAG, "Package " + appContext.getPackageName() + " not found on the system");
		}

		instance.updateDayCount();
		instance.updateStartCount();

		boolean remindUsed = instance.settings.getBoolean(REMIND_USED, false);

		// A previous Remind Me has to be reapplied because the thresholds were just rebuilt from
		// resources. It is applied once, so the thresholds end at base times multiplier however
		// many reminders were used.
		if (remindUsed) {
			instance.multiplyParameters();
		}

		//Reset the timer field
		Editor timerEditor = instance.settings.edit();
		// An interval left open when the process ended is discarded rather than counted, since its
		// end time is unknown.
		timerEditor.putLong(ACCRUAL_START_TIME, 0);
		SharedPreferencesUtil.apply(timerEditor);
	}

	// ---------------------------------------------------------------
	/**
	 * Returns the single instance of the class. Note that the {@link #initialize(Context)}
	 * must be called before obtaining the instance.
	 * 
	 * @return The single singleton instance of this class.
	 */
	public static UberRateUtil getInstance() {
		if (instance == null) {
			throw new IllegalStateException("Must call UberRateUtil.initialize before obtaining an instance");			
		}
		return instance;
	}

	// ---------------------------------------------------------------
	/**
	 * 
	 *           This records a hit and starts the timer, which is used as one of the
	 *            criteria that needs to be exceeded before it prompts the user to go to the android market.
	 * @param activity
	 *            The instance of the activity to display the dialog
	 * @param dialogId
	 *            The ID of the dialog
	 */
	public void hitAndStartTimer(final Activity activity, final int dialogId) {
		// The timer is started first, so hit() folds the time since the last start into the total
		// before the thresholds are checked.
		startTimer();
		hit(activity, dialogId);
	}

	// ---------------------------------------------------------------
	/**
	 * This records a hit and calls {@link #shouldShowRateDialog(Activity,int)}
	 * 
	 * @param activity
	 *            The instance of the activity to display the dialog
	 * @param dialogId
	 *            the ID of the dialog
	 */
	public void hit(final Activity activity, final int dialogId) {
		// After Rate Now or No Thanks, hits stop being counted and the dialog is never requested.
		if (!settings.getBoolean(DO_NOT_SHOW, false)) {

			long now = System.currentTimeMillis();

			// Update the accrued time
			updateAccruedTime(now);

			Editor editor = settings.edit();
			int hits = settings.getInt(HITS, 0);
			hits++;
			editor.putInt(HITS, hits);
			SharedPreferencesUtil.apply(editor);

			shouldShowRateDialog(activity, dialogId);
		}
	}

	// ---------------------------------------------------------------
	/**
	 * This starts a timer, which is used as one of the criteria that needs to
	 * be exceeded before it prompts the user to go to the android market.
	 */
	public void startTimer() {

		Editor editor = settings.edit();

		// A start time of 0 means no timer is running, so one is started now. Otherwise the open
		// interval is added to the total and a new one begins now.
		long timerStartTime = settings.getLong(ACCRUAL_START_TIME, 0);

		// If the start time isn't 0 then set the accumulated time otherwise
		// start the timer
		if (timerStartTime == 0) {
			timerStartTime = System.currentTimeMillis();
			editor.putLong(ACCRUAL_START_TIME, timerStartTime);
		} else {
			updateAccruedTime(System.currentTimeMillis());
		}

		SharedPreferencesUtil.apply(editor);
	}

	// ---------------------------------------------------------------
	public void stopTimer() {
		// Passing 0 closes the open interval and marks the timer stopped. It does nothing when no
		// timer is running.
		updateAccruedTime(0);
	}

	// ---------------------------------------------------------------
	/**
	 * This displays the dialog if required parameters are met. If not, nothing
	 * happens.
	 * 
	 * @param activity
	 *            The instance of the activity to display the dialog
	 * @param dialogId
	 *            the ID of the dialog
	 */
	private void shouldShowRateDialog(final Activity activity, final int dialogId) {

		long accrued = settings.getLong(ACCRUED_TIME, 0);
		int hits = settings.getInt(HITS, 0);
		int starts = settings.getInt(START_COUNT, 0);
		int days = settings.getInt(DAY_COUNT, 0);

		StringBuilder sb = new StringBuilder();
		sb.append("Total Accrued Time = ").append(accrued)
				.append(" limit = ").append(timeUntilPrompt)
				.append("\nTotal Hits = ").append(hits)
				.append(" limit = ").append(hitsUntilPrompt)
				.append("\nTotal Days = ").append(days)
				.append(" limit = ").append(uniqueDaysUntilPrompt)
				.append("\nTotal Starts = ").append(starts)
				.append(" limit = ").append(startsUntilPrompt).append('\n');
		UberLog.d(TAG, sb.toString());

		// All four limits must be met. Accrued time is in milliseconds and is compared with
		// timeUntilPrompt after any remind multiplier.
		if (accrued >= timeUntilPrompt && hits >= hitsUntilPrompt
				&& days >= uniqueDaysUntilPrompt && starts >= startsUntilPrompt) {
			// This reaches the activity's onCreateDialog, which is expected to return
			// showRateDialog(this).
			activity.showDialog(dialogId);
		}

	}

	// ---------------------------------------------------------------
	/**
	 * This adds the time elapsed since the accrual start time to the accrued
	 * time and stores a new accrual start time. Nothing happens if no timer is
	 * active.
	 * 
	 * @param newStartingTime
	 *            The new starting time (0 for no active timer)
	 */
	private void updateAccruedTime(long newStartingTime) {
		SharedPreferences.Editor editor;

		long timerStartTime = settings.getLong(ACCRUAL_START_TIME, 0);

		if (timerStartTime != 0) {
			// Elapsed time is measured up to now; newStartingTime only becomes the next stored
			// start value.
			long timeInterval = System.currentTimeMillis() - timerStartTime;
			long accrued = settings.getLong(ACCRUED_TIME, 0);

			accrued += timeInterval;

			editor = settings.edit();
			editor.putLong(ACCRUED_TIME, accrued);
			editor.putLong(ACCRUAL_START_TIME, newStartingTime);
			SharedPreferencesUtil.apply(editor);
		}
	}

	// ---------------------------------------------------------------
	/**
	 * This updates the day count
	 */
	void updateDayCount() {
		SharedPreferences.Editor editor;

		// Truncated to local midnight, so any number of launches on one calendar day count once.
		// For example, launches at 09:00 and 22:00 share one curDay.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.MILLISECOND, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.HOUR_OF_DAY, 0);

		long curDay = calendar.getTimeInMillis();

		long lastDay = settings.getLong(LAST_DAY, 0);

		// If the curDay is different then the last day then add 1 to the
		// dayCount and put in the new last day
		if (curDay != lastDay) {
			editor = settings.edit();
			editor.putLong(LAST_DAY, curDay);
			int dayCount = settings.getInt(DAY_COUNT, 0);
			dayCount++;
			editor.putInt(DAY_COUNT, dayCount);
			SharedPreferencesUtil.apply(editor);
		}
	}

	// ---------------------------------------------------------------
	/**
	 * This updates the start count
	 */
	void updateStartCount() {
		SharedPreferences.Editor editor;

		editor = settings.edit();
		// Every call counts, so each initialize and each Remind Me adds one start.
		int startCount = settings.getInt(START_COUNT, 0);
		startCount++;
		editor.putInt(START_COUNT, startCount);
		SharedPreferencesUtil.apply(editor);
	}

	// ---------------------------------------------------------------
	/**
	 * This updates the version code and resets the logic when the version is
	 * different then the installed version
	 * 
	 * @param curVersionCode
	 *            The current version code
	 */
	private void updateVersionCode(int curVersionCode) {
		SharedPreferences.Editor editor;

		// On first run the key is absent and reads as 0, so any nonzero version code triggers a
		// reset.
		int lastVersionCode = settings.getInt(VERSION_CODE, 0);

		// If the versionCode is different then the last version then update the
		// version and reset the logic
		if (lastVersionCode != curVersionCode) {
			editor = settings.edit();
			editor.putInt(VERSION_CODE, curVersionCode);
			// REMIND_USED is cleared before resetRateLogic reads it. After a version change it
			// therefore stays false, and the thresholds stay at their base values.
			editor.putBoolean(REMIND_USED, false);
			SharedPreferencesUtil.apply(editor);

			resetRateLogic(false);

		}
	}

	// ---------------------------------------------------------------
	/**
	 * This will reset the rate logic. It keeps track if the remind me was pressed
	 * and rerun
	 * 
	 * @param remind
	 *            did the remind button get clicked
	 */
	void resetRateLogic(boolean remind) {
		SharedPreferences.Editor editor;

		// REMIND_USED stays set until the version changes. Once true, later reminders neither
		// multiply again nor clear it.
		boolean remindUsed = settings.getBoolean(REMIND_USED, false);

		// If remind is not used and requested, do the mult to the parameters
		if (remindUsed == false && remind == true) {
			multiplyParameters();
		}

		editor = settings.edit();
		editor.putInt(HITS, 0);
		editor.putLong(ACCRUAL_START_TIME, 0);
		editor.putLong(ACCRUED_TIME, 0);
		editor.putInt(START_COUNT, 0);
		editor.putInt(DAY_COUNT, 0);
		editor.putLong(LAST_DAY, 0);
		editor.putBoolean(REMIND_USED, remindUsed || remind);
		// A reset also clears DO_NOT_SHOW, so prompting resumes.
		editor.putBoolean(DO_NOT_SHOW, false);
		SharedPreferencesUtil.apply(editor);
	}

	// ---------------------------------------------------------------
	/**
	 * Increase all the parameters by a multiplier.
	 */
	private void multiplyParameters() {
		// For example, 10 hits with a multiplier of 3 becomes 30. Only the fields change, and
		// nothing is persisted; initialize restores the multiplied values from REMIND_USED.
		hitsUntilPrompt = hitsUntilPrompt * remindMultiplier;
		uniqueDaysUntilPrompt = uniqueDaysUntilPrompt * remindMultiplier;
		startsUntilPrompt = startsUntilPrompt * remindMultiplier;
		timeUntilPrompt = timeUntilPrompt * remindMultiplier;
	}

	// ---------------------------------------------------------------
	/**
	 * Creates a dialog informing the user that they have used the application
	 * for a while and inviting them to review the app on the market. The three
	 * actions they can take are:
	 * <p>
	 * <li>Rate the app - navigates the user to the app view in the android
	 * market</li> <li>Remind me later - hides the dialog, but restarts the
	 * timers and resets the start, day, and hit counts</li> <li>No Thanks -
	 * hides the dialog and doesn't ask the user to rate again</li>
	 * 
	 * @param activity
	 *            The instance of the activity to display the dialog
	 * @return the Dialog to display returns the remindDialog which
	 *         asks the user to rate the app
	 */
	public Dialog showRateDialog(final Activity activity) {

		final Dialog dialog = new Dialog(activity);
		// One editor is shared by the Rate Now and No Thanks handlers, and each writes only
		// DO_NOT_SHOW.
		final Editor editor = settings.edit();


		dialog.setTitle(activity.getText(R.string.uberutils_rateDialogTitle));

		LayoutInflater factory = LayoutInflater.from(activity);
		View remindDialog = factory.inflate(R.layout.uberutils_rate_dialog,
				null, false);
		dialog.setContentView(remindDialog);

		// Rate Now button logic
		Button button = (Button) remindDialog.findViewById(R.id.rateNow);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				// Navigate to the the app
				try {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse(MARKET_URL + appPackage)));
				} catch (ActivityNotFoundException e) {
					UberLog.w(TAG, "No activity found to open the store link");
				}

				// Keep off the radar of the dialog for the future
				editor.putBoolean(DO_NOT_SHOW, true);
				SharedPreferencesUtil.apply(editor);
				dialog.dismiss();
			}
		});

		// Remind Me button logic
		button = (Button) remindDialog.findViewById(R.id.remind);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				// Everything is reset before recounting, so the reminder period starts with today
				// and one start already counted.
				resetRateLogic(true);

				// Updates the remaining timers
				updateDayCount();
				updateStartCount();
				dialog.cancel();
			}
		});

		// No Thanks button logic
		button = (Button) remindDialog.findViewById(R.id.noThanks);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {

				// Don't check the rating again
				editor.putBoolean(DO_NOT_SHOW, true);
				SharedPreferencesUtil.apply(editor);
				dialog.cancel();
			}
		});


		return dialog;
	}
}
