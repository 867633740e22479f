package edu.pelralio.mcw.smartme.Listeners;

import android.content.DialogInterface;

/**
 *
 * This class will inform the parent activity that the dialog has been closed.
 *
 *
 */
public abstract class DialogCloseListener {

    /**
     * Starts false and is never changed by this class; callers set it and read it.
     */
    public boolean success = false;


    /**
     * This function is what the parent activity should do when the dialog is closed
     *
     * @param d Dialog that is closing
     */
    public abstract void handleDialogClose(DialogInterface d);

}
