package edu.pelralio.mcw.smartme;

import android.os.Environment;

import edu.pelralio.mcw.smartme.Patient.Patient;

import java.io.File;

public class App {
    public static final boolean debugMode = false;
    public static final boolean useCrashReporting = true;
    public static final boolean useExternalViewer = false;
    public static final boolean averageGraph = false;
    public static Patient patient;

    // Change this value to start directly in an activity
    // e.g. startAt = FLIActivity.class;
    public static final Class startAt = null;

    /**
     * A null dirName gives the SmartME root in public external storage; otherwise a subfolder,
     * e.g. "A" gives SmartME/A.
     */
    public static File getDir(String dirName) {

        if(dirName != null) {
            return Environment.getExternalStoragePublicDirectory("SmartME/" + dirName);
        } else {
            return Environment.getExternalStoragePublicDirectory("SmartME");
        }
    }

    public static void log(String s) {
        String fullClassName = Thread.currentThread().getStackTrace()[3].getClassName();
        String methodName = Thread.currentThread().getStackTrace()[3].getMethodName();
        int lineNumber = Thread.currentThread().getStackTrace()[3].getLineNumber();
        String className = fullClassName;
        if (fullClassName.contains(".")) {
            // Keeps only the simple name, e.g. edu.pelralio.mcw.smartme.HomeActivity becomes
            // HomeActivity; a name without a dot stays whole.
            className = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);
        }
    }
}
