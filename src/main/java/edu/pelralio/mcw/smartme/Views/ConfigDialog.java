package edu.pelralio.mcw.smartme.Views;

import android.app.DialogFragment;

import edu.pelralio.mcw.smartme.Listeners.DialogCloseListener;

// SKELETON (issue 4)
public class ConfigDialog extends DialogFragment {
    public void setDismissListener(DialogCloseListener c) {
    }
}
