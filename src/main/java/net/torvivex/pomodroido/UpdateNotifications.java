/*
 * Shows a one-time changelog dialog picked by the installed package's versionCode. checkAndShow
 * reads the versionCode and maps each known code to a subject key and a string resource, then
 * calls showChangelog. showChangelog skips any subject already marked true in a private
 * preferences file; otherwise it shows a dialog and records the subject. The preferences object is
 * cached in a static field on first use.
 */
package net.torvivex.pomodroido;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class UpdateNotifications {
	private static final String TAG = "UpdateNotifications";
	private static final String DEFAULT_TITLE = "Recent changes";
	private static final String PREFERENCE_NAME = "changelog_notifications";
	/**
	 * Filled on the first call to getPreferences, from the application context, so the cached
	 * object does not hold on to the caller's context.
	 */
	private static SharedPreferences _sharedPrefs;

	public static void checkAndShow(Context context) {
		try {
			int currentVersionCode = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionCode;
			Log
					.i(TAG, "Checking notifications for versionCode "
							+ currentVersionCode);
			// Only versionCodes 8 and 9 show a dialog; any other code shows nothing.
			switch (currentVersionCode) {
			case 8:
				showChangelog(context, "changes_1_2_1", DEFAULT_TITLE, context
						.getString(R.string.changes_1_2_1));
				break;
			case 9:
				showChangelog(context, "changes_1_2_2", DEFAULT_TITLE, context
						.getString(R.string.changes_1_2_2));
				break;
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log
					.e(TAG,
							"Could not find our version code, not showing changelog messages.");
		}
	}

	protected static SharedPreferences getPreferences(Context context) {
		if (_sharedPrefs == null) {
			_sharedPrefs = context.getApplicationContext()
					.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		}
		return _sharedPrefs;
	}

	public static void showChangelog(final Context context, String subject,
			String title, String message) {
		final SharedPreferences prefs = getPreferences(context);
		// Show dialog only if it has not been shown yet for this subject
		if (!prefs.getBoolean(subject, false)) {
			Log.i(TAG, "Showing recent changes");
			final Dialog dialog = new Dialog(context);
			// requestFeature has to run before setContentView below, or Android throws.
			dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
					WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
			dialog.setContentView(R.layout.changes_dialog);

			// Set properties on controls
			((TextView) dialog.findViewById(R.id.header)).setText(title);
			((TextView) dialog.findViewById(R.id.text)).setText(Html
					.fromHtml(message));
			((TextView) dialog.findViewById(R.id.text))
					.setMovementMethod(LinkMovementMethod.getInstance());
			((Button) dialog.findViewById(R.id.dismiss))
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
			dialog.show();
			// The flag is set once the dialog is shown, so later calls with the same subject skip
			// it; commit writes it synchronously.
			prefs.edit().putBoolean(subject, true).commit();
		}

	}
}
