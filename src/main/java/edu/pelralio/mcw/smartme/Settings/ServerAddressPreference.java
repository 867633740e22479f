/*
 * Shows a dialog with the stored server address in an editable field. CHANGE saves the edited text
 * to SERVER_ADDRESS after making sure it carries a scheme. CANCEL leaves the store untouched.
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

public class ServerAddressPreference extends DialogFragment {

	EditText text;
	LayoutInflater inflater;
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		inflater = (LayoutInflater) 
				getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.dialog_string, null);
		text = (EditText) layout.findViewById(R.id.string_edit);
		// This context-free lookup returns null unless the shared instance already exists.
		// SettingsFragment creates it before it can open this dialog.
		Preferences prefs = Preferences.getInstance();
		String input = prefs.getString(Preferences.SERVER_ADDRESS);
		text.setText(input);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage("Enter the desired server address.")
			.setTitle("Server Address")
			.setView(layout)
			.setPositiveButton("CHANGE", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					String input = text.getText().toString();
					if(!input.contains("http://") && !input.contains("https://"))
						input = "http://" + input;
					Preferences.getInstance().put(Preferences.SERVER_ADDRESS, input);
				}
			})
			.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					
				}
			});

		return builder.create();
	}

}
