package edu.pelralio.mcw.smartme.Settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Dialog that asks before removing every value stored in the PREF_NAME file but the capture size,
 * so each other Pref reads its default again. Cancel keeps the stored values.
 */
public class ResetPreference extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage("Put every setting back to its default value?")
			.setTitle("Reset Settings")
			.setPositiveButton("RESET", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Same file as the Preferences instance reads. Its Editor commits on every put,
					// so it holds nothing that a later put could write back. The capture size is the
					// camera's, which CameraData.init stores once a process, so it is kept; an
					// Editor applies clear before its puts.
					Preferences prefs = Preferences.getInstance(getActivity());
					getActivity().getSharedPreferences(Preferences.PREF_NAME, Context.MODE_PRIVATE)
							.edit().clear()
							.putInt(Preferences.CAPTURE_W_RES.getName(), prefs.getInt(Preferences.CAPTURE_W_RES))
							.putInt(Preferences.CAPTURE_H_RES.getName(), prefs.getInt(Preferences.CAPTURE_H_RES))
							.commit();
					// A new settings screen reads the reset values.
					getFragmentManager().beginTransaction()
							.replace(android.R.id.content, new SettingsFragment()).commit();
				}
			})
			.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {

				}
			});

		return builder.create();
	}

}
