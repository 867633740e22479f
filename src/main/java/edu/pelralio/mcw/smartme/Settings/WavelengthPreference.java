/*
 * Shows five stored float settings in one dialog and writes them back on OK. The constructor sets
 * the layout and buttons. onClicked must run while the dialog is showing, because it finds the
 * five EditText fields in getDialog() and fills them from Preferences. onDialogClosed then parses
 * those same fields.
 */
package edu.pelralio.mcw.smartme.Settings;

import android.app.Dialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.Toast;

import edu.pelralio.mcw.smartme.R;

/**
 * Dialog that edits the five wavelength coefficients WAVELENGTH_A to WAVELENGTH_E. The fields are
 * bound in onClicked and read in onDialogClosed.
 */
public class WavelengthPreference extends DialogPreference {

	/**
	 * These stay null until onClicked runs, and onDialogClosed reads them, so onClicked has to run
	 * for each dialog before it closes.
	 */
	EditText a, b, c, d, e;

	public WavelengthPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		setDialogLayoutResource(R.layout.preference_wavelength);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);

		setDialogIcon(null);
	}

	public void onClicked() {
		Dialog dialog = getDialog();

		a = (EditText) dialog.findViewById(R.id.wave_edit_a);
		b = (EditText) dialog.findViewById(R.id.wave_edit_b);
		c = (EditText) dialog.findViewById(R.id.wave_edit_c);
		d = (EditText) dialog.findViewById(R.id.wave_edit_d);
		e = (EditText) dialog.findViewById(R.id.wave_edit_e);

		Preferences prefs = Preferences.getInstance();
		// Appending "" turns the float into Java's text form, so 1.5f shows as "1.5", which
		// parseFloat reads back to the same value.
		a.setText(prefs.getFloat(Preferences.WAVELENGTH_A) + "");
		b.setText(prefs.getFloat(Preferences.WAVELENGTH_B) + "");
		c.setText(prefs.getFloat(Preferences.WAVELENGTH_C) + "");
		d.setText(prefs.getFloat(Preferences.WAVELENGTH_D) + "");
		e.setText(prefs.getFloat(Preferences.WAVELENGTH_E) + "");
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		if(positiveResult) {
			// A field that is empty or not a number is refused, and none of the five is stored.
			float valueA, valueB, valueC, valueD, valueE;
			try {
				valueA = Float.parseFloat(a.getText().toString());
				valueB = Float.parseFloat(b.getText().toString());
				valueC = Float.parseFloat(c.getText().toString());
				valueD = Float.parseFloat(d.getText().toString());
				valueE = Float.parseFloat(e.getText().toString());
			} catch (NumberFormatException ex) {
				// The dialog is already closed here, so the typed text is dropped; the next
				// onClicked refills the fields from the stored values.
				Toast.makeText(getContext(), "Invalid Parameters!", Toast.LENGTH_LONG).show();
				return;
			}
			Preferences prefs = Preferences.getInstance();
			prefs.put(Preferences.WAVELENGTH_A, valueA);
			prefs.put(Preferences.WAVELENGTH_B, valueB);
			prefs.put(Preferences.WAVELENGTH_C, valueC);
			prefs.put(Preferences.WAVELENGTH_D, valueD);
			prefs.put(Preferences.WAVELENGTH_E, valueE);
		}
	}

}
