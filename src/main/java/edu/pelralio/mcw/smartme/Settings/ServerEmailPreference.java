/*
 * Shows a dialog with the stored server email in an editable field. CHANGE writes the text back to
 * SERVER_EMAIL, and CANCEL leaves it as it was.
 */
package edu.pelralio.mcw.smartme.Settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import edu.pelralio.mcw.smartme.R;

public class ServerEmailPreference extends DialogFragment {
	
	EditText text;
	LayoutInflater inflater;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		inflater = (LayoutInflater) 
				getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_string, null);
		text = (EditText) layout.findViewById(R.id.string_edit);
		// Needs the shared instance that SettingsFragment creates, or this returns null.
		Preferences prefs = Preferences.getInstance();
		String input = prefs.getString(Preferences.SERVER_EMAIL);
		text.setText(input);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage("Enter the desired email.")
			.setTitle("Server Email")
			.setView(layout)
			.setPositiveButton("CHANGE", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					String input = text.getText().toString();
					// Saved exactly as typed, including empty text. No format check is made.
					Preferences.getInstance().put(Preferences.SERVER_EMAIL, input);
				}
			})
			.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					
				}
			});

		return builder.create();
	}
	
}
