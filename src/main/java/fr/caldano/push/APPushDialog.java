/*
 * Shows the text of the last stored push in a dialog and sends the user on when it closes.
 * prepareAndShowNotif reads the message, link and raw push text from the shared preferences under
 * AppsPanel.APPREF, reports an open to the server, then builds the dialog. When a saved config
 * loads, openPushClass is set and a second event is reported, so handleClose brings that activity
 * to the front before finishing. The link button starts APPushWebview, which reads the same
 * preference keys itself, so the intent carries no data.
 */
package fr.caldano.push;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;

import fr.caldano.APParameters;
import fr.caldano.AppsPanel;
import fr.caldano.conf.APConfManager;

import java.util.List;

public class APPushDialog extends Activity {

	private Class openPushClass;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before any content is set, which is why it comes ahead
		// of building the dialog.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		prepareAndShowNotif();
	}

	private void prepareAndShowNotif() {
		SharedPreferences appspanelpref = getSharedPreferences(AppsPanel.APPREF, MODE_PRIVATE);
		String message = appspanelpref.getString("appush_msg", "");
		// The default "0" is the value that keeps the link button below from being added.
		final String pushUrl = appspanelpref.getString("appush_url", "0");

		String original=appspanelpref.getString("appush_original", "");

		// This event is sent whatever the saved config holds, so each display reports at least one
		// open.
		APPushManager.sendTrackPush(APPushDialog.this, APParameters.ACTION_PUSH_OPEN, original);

		// If no saved config loads, openPushClass stays null and handleClose only finishes this
		// activity.
		if (APConfManager.loadSavedConfig(APPushDialog.this)) {
			openPushClass = APParameters.getMyActivity();
			APPushManager.sendTrackPush(APPushDialog.this, APParameters.ACTION_PUSH_OPENAPPOPEN, original);
		}

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set dialog message
		alertDialogBuilder.setTitle(getApplicationName(APPushDialog.this));
		alertDialogBuilder.setMessage(message);

		// Button Cancel (Fermer)
		alertDialogBuilder.setNegativeButton("Fermer",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						handleClose();
					}
				});

		// Button Ouvrir le lien - opens the link in APPushWebview
		if (!pushUrl.equals("0")) {
			alertDialogBuilder.setNeutralButton("Ouvrir le lien",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Intent browserIntent = new Intent(APPushDialog.this,
									APPushWebview.class);
							startActivity(browserIntent);
							// Finishing here keeps the dialog activity out of the back stack; Back
							// from the web view is handled by that activity's own onBackPressed.
							finish();
						}
					});
			
		}

		// Back or a touch outside cancels the dialog: it closes as Fermer does
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				handleClose();
			}
		});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}
	
	
	@Override
	public void onBackPressed() {
		// Back on the activity itself takes the same path as Fermer and a cancelled dialog.
		handleClose();
	}
	
	private void handleClose() {
		if (openPushClass != null) {

			Intent backToApp  = new Intent(APPushDialog.this, openPushClass);
			// REORDER_TO_FRONT brings a running instance of the app's activity forward instead of
			// stacking a new one; if none runs, a new one starts.
			backToApp.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(backToApp);

		}
		finish();
	}
	
	protected Boolean isActivityRunning(Class act) {
		ActivityManager activityManager = (ActivityManager) getBaseContext()
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = activityManager
				.getRunningTasks(Integer.MAX_VALUE);

		for (ActivityManager.RunningTaskInfo task : tasks) {
			if (act.getCanonicalName().equalsIgnoreCase(
					task.baseActivity.getClassName()))
				return true;
		}

		return false;
	}

	public static String getApplicationName(Context context) {
		// The label is read through its resource id, so the application label must point to a
		// string resource.
		int stringId = context.getApplicationInfo().labelRes;
		return context.getString(stringId);
	}
}
