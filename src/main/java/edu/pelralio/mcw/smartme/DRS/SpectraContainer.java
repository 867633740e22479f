/*
 * Holds a File together with a CheckBox and a color int; only the CheckBox can be replaced after
 * construction, through setCB.
 */
package edu.pelralio.mcw.smartme.DRS;

import android.widget.CheckBox;

import java.io.File;

public class SpectraContainer {

    File file;
    CheckBox cb;
    int color;

    public SpectraContainer(File file, CheckBox cb, int color) {
        this.file = file;
        this.cb = cb;
        this.color = color;
    }

    public File getFile() {
        return file;
    }

    public int getColor() {
        return color;
    }

    public CheckBox getCB() {
        return cb;
    }

    public void setCB(CheckBox cb) {
        this.cb = cb;
    }
}
