package edu.pelralio.mcw.smartme.Views;

import android.app.Fragment;

/**
 * A screen that takes captures. CaptureMode.onCapture reports each processed capture to it.
 */
public abstract class CaptureFragment extends Fragment {

    /**
     * @param data Whatever the capture mode returned, possibly null
     */
    public abstract void onCaptureComplete(Object data);
}
