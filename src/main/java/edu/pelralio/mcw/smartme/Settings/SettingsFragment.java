/*
 * Builds the settings screen from R.xml.preferences and seeds each widget from the shared
 * Preferences store rather than from the widget's own state. Checkboxes, number fields and the
 * device ID field write through on change. List choices are saved as ints and later read back as
 * list positions. The snipping and wavelength rows forward clicks to their own dialog preferences,
 * and the server address, server email and reset rows open dialog fragments. The store is created
 * here with the activity context, which the context-free getInstance() calls in those dialogs
 * depend on.
 */
package edu.pelralio.mcw.smartme.Settings;

import android.app.DialogFragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceFragment;

import edu.pelralio.mcw.smartme.R;

/**
 * Binds the widgets in R.xml.preferences to the Preferences store by hand. Each change listener
 * writes the value and returns true so the widget keeps its new state. A number field returns
 * false for text that is not a number, so neither the widget nor the store changes.
 */
public class SettingsFragment extends PreferenceFragment {
	
	Preferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must run before any findPreference call, or every lookup below finds nothing.
		addPreferencesFromResource(R.xml.preferences);

		// Creates the shared store if it is missing. The dialogs opened from this screen call
		// getInstance() without a context and rely on this.
		prefs = Preferences.getInstance(getActivity());
		
		CheckBoxPreference pref = (CheckBoxPreference) findPreference("auto_focus");
		pref.setChecked(prefs.getBoolean(Preferences.AUTO_FOCUS));
		pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				// A CheckBoxPreference delivers a Boolean, so put takes its boolean branch.
				prefs.put(Preferences.AUTO_FOCUS, newValue);
				return true;
			}
		});

		//Auto-Skip Patient
		CheckBoxPreference patientSkip = (CheckBoxPreference) findPreference("patient_skip");
		patientSkip.setChecked(prefs.getBoolean(Preferences.PATIENT_SKIP));
		patientSkip.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				prefs.put(Preferences.PATIENT_SKIP, newValue);
				return true;
			}
		});
		
		pref = (CheckBoxPreference) findPreference("auto_exposure");
		pref.setChecked(prefs.getBoolean(Preferences.AUTO_EXPOSURE));
		pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				prefs.put(Preferences.AUTO_EXPOSURE, newValue);
				return true;
			}
		});
		
		EditTextPreference saturationPref = (EditTextPreference) findPreference("saturation_check");
		// Appending "" turns the int into the field's text, for example 254 becomes "254".
		saturationPref.setText(prefs.getInt(Preferences.SATURATION_CHECK) + "");
		saturationPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				// An EditTextPreference delivers a String. Empty or non-numeric text is refused.
				try {
					// No range check is made, so "300" or "-5" is stored as given.
					prefs.put(Preferences.SATURATION_CHECK, Integer.parseInt((String) newValue));
				} catch (NumberFormatException e) {
					return false;
				}
				return true;
			}
		});

		EditTextPreference minValuePref = (EditTextPreference) findPreference("min_value");
		minValuePref.setText(prefs.getInt(Preferences.MIN_VALUE_CHECK) + "");
		minValuePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				try {
					// Same rule as the saturation field: "12a" or empty text is refused and the
					// old value stays.
					prefs.put(Preferences.MIN_VALUE_CHECK, Integer.parseInt((String) newValue));
				} catch (NumberFormatException e) {
					return false;
				}
				return true;
			}
		});
		
		CheckBoxPreference configPref = (CheckBoxPreference) findPreference("save_config");
		configPref.setChecked(prefs.getBoolean(Preferences.SAVE_CONFIG));
		configPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				prefs.put(Preferences.SAVE_CONFIG, newValue);
				return true;
			}
		});
		
		CheckBoxPreference increasePref = (CheckBoxPreference) findPreference("auto_increase");
		increasePref.setChecked(prefs.getBoolean(Preferences.AUTO_INCREASE));
		increasePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				prefs.put(Preferences.AUTO_INCREASE, newValue);
				return true;
			}
		});
		
		CheckBoxPreference fillPref = (CheckBoxPreference) findPreference("auto_fill");
		fillPref.setChecked(prefs.getBoolean(Preferences.AUTO_FILL_MEASUREMENTS));
		fillPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				prefs.put(Preferences.AUTO_FILL_MEASUREMENTS, newValue);
				return true;
			}
		});

		EditTextPreference deviceIDPref = (EditTextPreference) findPreference("device_id");
		deviceIDPref.setText(prefs.getString(Preferences.DEVICE_ID));
		deviceIDPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Clamps the value to 0..999 and left-pads it to three digits. For example, "7"
				// becomes "007", "1234" and "99999999999" become "999" and "-5" becomes "000".
				// Empty or non-numeric text is refused.
				int parsed;
				try {
					parsed = Integer.parseInt((String) newValue);
				} catch (NumberFormatException e) {
					if(!((String) newValue).matches("[-+]?\\d+")) return false;
					// Too many digits for an int: past either end of the range.
					parsed = ((String) newValue).startsWith("-") ? -1 : 1000;
				}
				if(parsed > 999) parsed = 999;
				else if(parsed < 0) parsed = 0;
				String cleanValue = Integer.toString(parsed);
				// After clamping the string is 1 to 3 characters long, so between 0 and 2 zeros
				// are added.
				int numZeros = 3 - cleanValue.length();
				for(int i = 0; i < numZeros; i++)
					cleanValue = "0" + cleanValue;
				prefs.put(Preferences.DEVICE_ID, cleanValue);
				return true;
			}
		});

		// -------------------------------------------------------------------------------------------
		final ListPreference typePref = (ListPreference) findPreference("sample_type");
		// The stored int is used as a position, while the listener below stores the parsed entry
		// value. Both agree only if the entry values are "0", "1", ... in list order.
		typePref.setValueIndex(prefs.getInt(Preferences.SAMPLE_TYPE));
		typePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				// newValue is the chosen entry's value string, so every entry value must parse as
				// an int.
				prefs.put(Preferences.SAMPLE_TYPE, Integer.parseInt((String) newValue));
				return true;
			}
		});

		final ListPreference fliPref = (ListPreference) findPreference("fli_image");
		fliPref.setValueIndex(prefs.getInt(Preferences.FLI_IMAGE));
		fliPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				prefs.put(Preferences.FLI_IMAGE, Integer.parseInt((String) newValue));
				return true;
			}
		});

		final ListPreference drsPref = (ListPreference) findPreference("drs_image");
		drsPref.setValueIndex(prefs.getInt(Preferences.DRS_IMAGE));
		drsPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				prefs.put(Preferences.DRS_IMAGE, Integer.parseInt((String) newValue));
				return true;
			}
		});

		// The dialog preference opens its dialog before this click listener runs, which is what
		// lets onClicked fill the fields from getDialog().
		SnippingPreference snip = (SnippingPreference) findPreference("image_snipping");
		snip.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				((SnippingPreference) pref).onClicked();
				return true;
			}
		});
		
		WavelengthPreference nmPref = (WavelengthPreference) findPreference("wavelength");
		nmPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				((WavelengthPreference) pref).onClicked();
				return true;
			}
		});
		
		Preference version = findPreference("version");
		try {
			PackageInfo info = getActivity().getPackageManager().getPackageInfo(
					getActivity().getPackageName(), 0);
			// The summary reads "(versionCode) versionName". If the package lookup fails, the
			// summary keeps whatever the XML gave it.
			version.setSummary("(" + info.versionCode + ") " + info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		Preference serverAddress = findPreference("server_address");
		serverAddress.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				DialogFragment newFragment = new ServerAddressPreference();
				// Each click shows a fresh dialog instance under an empty tag.
				newFragment.show(getFragmentManager(), "");
				return true;
			}
		});

		Preference serverEmail = findPreference("server_email");
		serverEmail.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				DialogFragment newFragment = new ServerEmailPreference();
				newFragment.show(getFragmentManager(), "");
				return true;
			}
		});

		// Reuses the pref variable for the upload checkbox. Its listener is bound to
		// SERVER_UPLOAD, not to AUTO_FOCUS.
		pref = (CheckBoxPreference) findPreference("upload");
		pref.setChecked(prefs.getBoolean(Preferences.SERVER_UPLOAD));
		pref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference pref, Object newValue) {
				prefs.put(Preferences.SERVER_UPLOAD, newValue);
				return true;
			}
		});
		
		Preference reset = findPreference("reset");
		reset.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference pref) {
				DialogFragment newFragment = new ResetPreference();
				newFragment.show(getFragmentManager(), "");
				return true;
			}
		});
	}
	
}
