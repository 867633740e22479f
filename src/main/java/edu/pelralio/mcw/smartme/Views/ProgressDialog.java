/*
 * Shows a progress bar titled "Combining Exposures" whose maximum comes from the fragment
 * arguments. increment advances one step; until onCreateDialog has created the bar, increments are
 * dropped.
 */
package edu.pelralio.mcw.smartme.Views;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import edu.pelralio.mcw.smartme.R;

public class ProgressDialog extends DialogFragment {

    ProgressBar bar;
    String name;
    int max;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService( Activity.LAYOUT_INFLATER_SERVICE );
        View view = inflater.inflate(R.layout.dialog_progress, null);

        // Needs an arguments Bundle; a missing max key gives 0.
        name = getArguments().getString("name");
        max = getArguments().getInt("max");

        bar = (ProgressBar) view.findViewById(R.id.progress_bar);
        bar.setMax(max);
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle( "Combining Exposures")
                .setView(view);
        // Create the AlertDialog object and return it
        return builder.create();
    }

    public void increment(){
        if (bar != null){
            // ProgressBar clamps progress to its max, so extra increments stop at full.
            bar.setProgress(bar.getProgress() + 1);
        }
    }

}
