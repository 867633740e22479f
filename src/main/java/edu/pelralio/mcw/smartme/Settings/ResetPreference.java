package edu.pelralio.mcw.smartme.Settings;

import android.app.DialogFragment;

// SKELETON (issue 5)
public class ResetPreference extends DialogFragment {
}
