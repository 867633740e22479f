package edu.pelralio.mcw.smartme.Views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import edu.pelralio.mcw.smartme.App;
import edu.pelralio.mcw.smartme.DRS.SpectraContainer;
import edu.pelralio.mcw.smartme.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the saved spectra, each with a checkbox in a colour of its own. OK draws the checked ones
 * on the graph beside the current capture.
 */
public class AddSpectraDialog extends DialogFragment {

    GraphView graph;
    List<SpectraContainer> containers;

    /**
     * Finds the SPECTRA_ files of the DRS folder and shows the dialog. Colours are spread evenly
     * around the hue circle, so no two files share one.
     */
    public void createDialog(GraphView graphView, FragmentManager fragmentManager){
        graph = graphView;
        containers = new ArrayList<>();
        File[] files = App.getDir("DRS").listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return name.startsWith("SPECTRA_") && name.endsWith(".csv");
            }
        });
        // listFiles gives null while the folder does not exist yet.
        if(files != null) {
            Arrays.sort(files);
            for(int i = 0; i < files.length; i++) {
                int color = Color.HSVToColor(new float[]{i * 360f / files.length, 1f, 0.8f});
                containers.add(new SpectraContainer(files[i], null, color));
            }
        }
        show(fragmentManager, null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_add_spectra, null);
        LinearLayout list = (LinearLayout) view.findViewById(R.id.add_spectra_list);
        for(SpectraContainer c : containers) {
            CheckBox cb = new CheckBox(getActivity());
            cb.setText(c.getFile().getName());
            cb.setTextColor(c.getColor());
            list.addView(cb);
            c.setCB(cb);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Add Spectra").setView(view)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        for(SpectraContainer c : containers) {
                            if(c.getCB().isChecked())
                                graph.read(c);
                        }
                    }
                })
                .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        return builder.create();
    }
}
