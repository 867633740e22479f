package edu.pelralio.mcw.smartme.Views;

import android.app.DialogFragment;
import android.graphics.Bitmap;

// SKELETON (issue 4)
public class CalibrateDialog extends DialogFragment {
    public void addImage(Bitmap bmp) {
    }
}
