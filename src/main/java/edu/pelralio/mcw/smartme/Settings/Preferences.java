/*
 * Holds typed key/default constants and a single shared wrapper around one private
 * SharedPreferences file named by PREF_NAME. Each Pref pairs a stored key with a default, and the
 * boxed type of that default (String, Integer, Boolean or Float) decides which getter may be used
 * for it. The getters hand that default to SharedPreferences for keys never written. put picks the
 * editor call from the value's runtime type and commits at once. getInstance(Context) or
 * createInstance must run before the context-free getInstance(), which otherwise prints a stack
 * trace and returns null.
 */
package edu.pelralio.mcw.smartme.Settings;

import android.content.Context;
import android.content.SharedPreferences;

import edu.pelralio.mcw.smartme.App;

public class Preferences {

	// Camera + Global Settings ====================================================================
	public static final Pref AUTO_FOCUS = new Pref("AUTO_FOCUS_PREF", false);
	public static final Pref AUTO_EXPOSURE = new Pref("AUTO_EXPOSURE_PREF", false);
	public static final Pref AUTO_INCREASE = new Pref("AUTO_INCREASE_PREF", true);
	public static final Pref AUTO_FILL_MEASUREMENTS = new Pref("AUTO_FILL_MEASUREMENTS_PREF", false);

	// Detection ==================================================================================
	public static final Pref SATURATION_CHECK = new Pref("SATURATION_CHECK_PREF", 254);
	/**
	 * Stored under the key "MIN_VALUE_PREF". SettingsFragment reads and writes it as an int.
	 */
	public static final Pref MIN_VALUE_CHECK = new Pref("MIN_VALUE_PREF", 0);

	// Configuration ================================================================================
	public static final Pref SAMPLE_TYPE = new Pref("SAMPLE_TYPE_PREF", 0);
	/**
	 * SettingsFragment passes the stored int to setValueIndex, so it must stay a valid position in
	 * that list.
	 */
	public static final Pref FLI_IMAGE = new Pref("FLI_IMAGE_PREF", 3);
	public static final Pref DRS_IMAGE = new Pref("DRS_IMAGE_PREF", 2);

	/**
	 * These are the snip rectangle's origin and size in pixels. SnippingPreference stores them
	 * only after checking that they fit inside CAPTURE_W_RES x CAPTURE_H_RES.
	 */
	public static final Pref FROM_X = new Pref("FROM_X", 0);
	public static final Pref FROM_Y = new Pref("FROM_Y", 0);
	public static final Pref SNIP_WIDTH = new Pref("SNIP_WIDTH", 1000);
	public static final Pref SNIP_HEIGHT = new Pref("SNIP_HEIGHT", 1000);

	// Focus / Exposure
	public static final Pref FOCUS = new Pref("FOCUS", 25);
	public static final Pref EXPOSURE = new Pref("EXPOSURE", 5);
	public static final Pref ISO = new Pref("ISO", 5);
	public static final Pref BW = new Pref("BW", false);

	public static final Pref DRS_FOCUS = new Pref("DRS_FOCUS", 25);
	public static final Pref DRS_EXPOSURE = new Pref("DRS_EXPOSURE", 3);
	public static final Pref DRS_ISO = new Pref("DRS_ISO", 10);
	public static final Pref DRS_BW = new Pref("DRS_BW", false);
	/**
	 * Stored under the key "FLASH", unlike the DRS_-prefixed keys around it.
	 */
	public static final Pref DRS_FLASH = new Pref("FLASH", false);

	public static final Pref F_PATIENT = new Pref("F_PATIENT_PREF", 1);
	public static final Pref F_SITE = new Pref("F_SITE_PREF", 1);
	public static final Pref F_MEASUREMENT = new Pref("F_MEASUREMENT_PREF", 1);

	// DRS
	public static final Pref D_PATIENT = new Pref("D_PATIENT_PREF", 1);
	public static final Pref D_SITE = new Pref("D_SITE_PREF", 1);
	public static final Pref D_MEASUREMENT = new Pref("D_MEASUREMENT_PREF", 1);

	//Resolution
	public static final Pref DEVICE_ID = new Pref("DEVICE_ID", "000");
	/**
	 * A default of 0 means no size is known. With 0x0, SnippingPreference rejects every rectangle,
	 * because w must be at least 1 and left + w then exceeds 0.
	 */
	public static final Pref CAPTURE_W_RES = new Pref("CAPTURE_WIDTH_RES_PREF", 0);
	public static final Pref CAPTURE_H_RES = new Pref("CAPTURE_HEIGHT_RES_PREF", 0);
	public static final Pref PREVIEW_W_RES = new Pref("PREVIEW_WIDTH_RES_PREF", 0);
	public static final Pref PREVIEW_H_RES = new Pref("PREVIEW_HEIGHT_RES_PREF", 0);

	// Wavelength Color Channels ===================================================================
	public static final Pref WAVELENGTH_A = new Pref("WAVELENGTH_A_PREF", 1f);
	public static final Pref WAVELENGTH_B = new Pref("WAVELENGTH_B_PREF", 1f);
	public static final Pref WAVELENGTH_C = new Pref("WAVELENGTH_C_PREF", 1f);
	public static final Pref WAVELENGTH_D = new Pref("WAVELENGTH_D_PREF", 1f);
	public static final Pref WAVELENGTH_E = new Pref("WAVELENGTH_E_PREF", 0f);

	// Config Output ===============================================================================
	public static final Pref SAVE_CONFIG = new Pref("SAVE_CONFIG_PREF", false);

	// Server Communication ========================================================================
	public static final Pref SERVER_ADDRESS = new Pref("SERVER_ADDRESS_PREF", "");
	public static final Pref SERVER_EMAIL = new Pref("SERVER_EMAIL_PREF", "");
	public static final Pref SERVER_UPLOAD = new Pref("SERVER_UPLOAD_PREF", true);

	// ====================================================================================

	public static final Pref PATIENT_SKIP = new Pref("PATIENT_SKIP_PREF", false);

	//=============================================================================================

	public static final String PREF_NAME = "SmartME-Prefs";
	private static Preferences instance = null;
	/**
	 * Does not create anything. It only works after getInstance(Context) or createInstance has
	 * run.
	 */
	public static Preferences getInstance() {
		try {
			if(instance == null) throw new Exception("No instance");
			else return instance;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	public static Preferences getInstance(Context context) {
		if(instance == null)
			createInstance(context);
		return instance;
	}
	/**
	 * Always builds a new wrapper and replaces the shared one, even when one already exists.
	 */
	public static Preferences createInstance(Context context) {
		instance = new Preferences(context);
		return instance;
	}

	SharedPreferences prefs;
	/**
	 * One editor, made in the constructor and reused by every put.
	 */
	SharedPreferences.Editor edit;
	public Preferences(Context context) {
		prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		edit = prefs.edit();
	}

	// ====================================================================================
	
	public String getString(Pref pref) {
		return prefs.getString(pref.getName(), (String) pref.getDefault());
	}
	
    public int getInt(Pref pref) {
    	// The cast requires an Integer default. SharedPreferences also throws ClassCastException
    	// if the key was stored as another type.
    	return prefs.getInt(pref.getName(), (Integer) pref.getDefault());
    }
    
    public boolean getBoolean(Pref pref) {
    	return prefs.getBoolean(pref.getName(), (Boolean) pref.getDefault());
    }
    
    public float getFloat(Pref pref) {
    	return prefs.getFloat(pref.getName(), (Float) pref.getDefault());
    }
    
    // ====================================================================================
    
    public void put(Pref pref, Object val) {
    	// Dispatches on the runtime type. A null value matches no branch and falls through to the
    	// error message.
    	if(val instanceof String) {
    		App.log("Putting string");
    		edit.putString(pref.getName(), (String) val);
    	} else if(val instanceof Integer) {
    		App.log("Putting integer");
    		edit.putInt(pref.getName(), (Integer) val);
    	} else if(val instanceof Boolean) {
    		App.log("Putting boolean");
    		edit.putBoolean(pref.getName(), (Boolean) val);
    	} else if(val instanceof Float) {
    		App.log("Putting float");
    		edit.putFloat(pref.getName(), (Float) val);
    	} else {
    		System.err.println("Attempting to put unrecognized object type");
    	}
    	// commit writes synchronously on the calling thread, so the value is on disk when put
    	// returns. It runs even when no branch queued anything.
    	edit.commit();
    }

	//=============================================================================================
}
