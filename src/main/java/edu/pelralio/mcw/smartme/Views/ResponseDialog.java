/*
 * createDialog starts a ResponseTask that fetches a response for the given name in the background
 * and only then shows this dialog, titled with that name. The task returns the Utils.getResponse
 * result when the SERVER_UPLOAD preference is on, otherwise "Failed". onPostExecute trims the text
 * and calls showDialog, which stores it in info before show so that onCreateDialog can put it in
 * the message. fragMan from createDialog is the manager used for show.
 */
package edu.pelralio.mcw.smartme.Views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import edu.pelralio.mcw.smartme.App;
import edu.pelralio.mcw.smartme.Data.Utils;
import edu.pelralio.mcw.smartme.Settings.Preferences;

public class ResponseDialog extends DialogFragment {

    String name;
    FragmentManager fragMan;
    ResponseTask task;
    String info;

    public void createDialog(String n, FragmentManager m){
        name = n;
        fragMan = m;
        task = new ResponseTask();
        // The name goes in at index 0 and this dialog at index 1, matching the casts in
        // doInBackground.
        task.execute(n, this);
    }

    public void showDialog(String s){
        // info must be set before show, since onCreateDialog reads it.
        info = s;
        show(fragMan, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(info).setTitle(name)

                .setNegativeButton("OKAY", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
        });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    public static class ResponseTask extends AsyncTask<Object, Void, String> {
        ResponseDialog dialog;
        @Override
        protected String doInBackground(Object... params) {

            boolean upload = Preferences.getInstance().getBoolean(Preferences.SERVER_UPLOAD);
            // Stored for onPostExecute, which runs on the main thread and shows the dialog.
            dialog = (ResponseDialog) params[1];
            if (upload){
                return Utils.getResponse((String) params[0]);
            } else {
                return "Failed";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Keeps only the text between the first and second colons. For example, "status:ok"
            // shows "ok", "a:b:c" shows "b" and "0:" shows nothing.
            if (result.contains(":")){
                result = result.split(":", -1)[1];
            }
            dialog.showDialog(result);
            App.log("Got result: " + result);
        }
    }
}
