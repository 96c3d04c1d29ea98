/*
 * Replacement for the RmpAppirater library (not served by any registry), written from its one caller.
 * Each appLaunched() counts a launch in SharedPreferences, asks the condition with the counts and dates
 * kept, and when it answers true shows a rating dialog whose buttons record the user's choice.
 */
package jp.co.recruit_mp.android.rmp_appirater;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.Date;

public class RmpAppirater {

	private static final String PREFS = "rmp_appirater";
	private static final String LAUNCH_COUNT = "launch_count";
	private static final String THIS_VERSION_LAUNCH_COUNT = "this_version_launch_count";
	private static final String FIRST_LAUNCH_DATE = "first_launch_date";
	private static final String VERSION_CODE = "version_code";
	private static final String RATE_CLICK_DATE = "rate_click_date";
	private static final String REMINDER_CLICK_DATE = "reminder_click_date";
	private static final String DO_NOT_SHOW_AGAIN = "do_not_show_again";

	public interface ShowRateDialogCondition {
		boolean isShowRateDialog(long appLaunchCount, long appThisVersionCodeLaunchCount,
				long firstLaunchDate, int appVersionCode, int previousAppVersionCode,
				Date rateClickDate, Date reminderClickDate, boolean doNotShowAgain);
	}

	public static class Options {
		final String title, message, rate, remind, no;

		public Options(String title, String message, String rate, String remind, String no) {
			this.title = title;
			this.message = message;
			this.rate = rate;
			this.remind = remind;
			this.no = no;
		}
	}

	public static void appLaunched(final Context context, ShowRateDialogCondition condition,
			Options options) {
		final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		int versionCode;
		try {
			versionCode = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			versionCode = 0;
		}
		int previousVersionCode = prefs.getInt(VERSION_CODE, versionCode);
		long launchCount = prefs.getLong(LAUNCH_COUNT, 0) + 1;
		long thisVersionLaunchCount = (previousVersionCode == versionCode
				? prefs.getLong(THIS_VERSION_LAUNCH_COUNT, 0) : 0) + 1;
		long firstLaunchDate = prefs.getLong(FIRST_LAUNCH_DATE, System.currentTimeMillis());
		prefs.edit().putLong(LAUNCH_COUNT, launchCount)
				.putLong(THIS_VERSION_LAUNCH_COUNT, thisVersionLaunchCount)
				.putLong(FIRST_LAUNCH_DATE, firstLaunchDate)
				.putInt(VERSION_CODE, versionCode).apply();

		if (!condition.isShowRateDialog(launchCount, thisVersionLaunchCount, firstLaunchDate,
				versionCode, previousVersionCode, date(prefs, RATE_CLICK_DATE),
				date(prefs, REMINDER_CLICK_DATE), prefs.getBoolean(DO_NOT_SHOW_AGAIN, false))) {
			return;
		}
		DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				long now = System.currentTimeMillis();
				if (which == DialogInterface.BUTTON_POSITIVE) {
					prefs.edit().putLong(RATE_CLICK_DATE, now).apply();
					context.startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + context.getPackageName())));
				} else if (which == DialogInterface.BUTTON_NEUTRAL) {
					prefs.edit().putLong(REMINDER_CLICK_DATE, now).apply();
				} else {
					prefs.edit().putBoolean(DO_NOT_SHOW_AGAIN, true).apply();
				}
			}
		};
		new AlertDialog.Builder(context).setTitle(options.title).setMessage(options.message)
				.setPositiveButton(options.rate, onClick).setNeutralButton(options.remind, onClick)
				.setNegativeButton(options.no, onClick).show();
	}

	private static Date date(SharedPreferences prefs, String key) {
		return prefs.contains(key) ? new Date(prefs.getLong(key, 0)) : null;
	}
}
