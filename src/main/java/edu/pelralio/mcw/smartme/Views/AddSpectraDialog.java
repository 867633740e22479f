package edu.pelralio.mcw.smartme.Views;

import android.app.DialogFragment;
import android.app.FragmentManager;

// SKELETON (issue 4)
public class AddSpectraDialog extends DialogFragment {
    public void createDialog(GraphView graphView, FragmentManager fragmentManager) {
    }
}
