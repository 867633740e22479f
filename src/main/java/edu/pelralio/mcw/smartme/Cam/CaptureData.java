/*
 * Holds one capture's camera settings together with patient, site and measurement counters, and
 * converts between raw sensor values and the percentages and milliseconds the rest of the app
 * uses. The conversions read their ranges from the CameraData singleton, so it must be initialized
 * with a Context before any percent method runs. saveState and the counter setters write to
 * Preferences under DRS or D_ keys or under the other set of keys, chosen by a flag or by the
 * activity type.
 */
package edu.pelralio.mcw.smartme.Cam;

import android.app.Activity;
import android.graphics.Rect;

import edu.pelralio.mcw.smartme.App;
import edu.pelralio.mcw.smartme.DRS.DRSActivity;
import edu.pelralio.mcw.smartme.FLI.FLIActivity;
import edu.pelralio.mcw.smartme.Settings.Preferences;

import java.util.Objects;

public class CaptureData
{
    // Positions
    long exposureTime;// Nanoseconds
    int iso;
    /**
     * Stored in the units CameraData reports for minimum focus distance, where percent 0 maps to
     * 0.
     */
    float focus;
    /**
     * Not set by the constructor, so it stays null until setZoom is called.
     */
    Rect zoom;

    // Settings
    boolean bw;
    boolean flash;
    boolean autoFocus;
    boolean autoExposure;

    // MetaData
    int patient;
    int site;
    int measurement;
    String header;

    /**
     * This overloads rather than overrides Object.equals, so collections do not use it. zoom is
     * compared by reference and header by its text. A null argument yields false.
     */
    public boolean equals(CaptureData o)
    {
        try
        {
            return this.bw == o.bw &&
                    this.flash == o.flash &&
                    this.exposureTime == o.exposureTime &&
                    this.iso == o.iso &&
                    this.focus == o.focus &&
                    this.zoom == o.zoom &&
                    this.site == o.site &&
                    this.patient == o.patient &&
                    this.measurement == o.measurement &&
                    Objects.equals(this.header, o.header) &&
                    this.autoFocus == o.autoFocus &&
                    this.autoExposure == o.autoExposure;
        }
        catch(Exception e)
        {
        }
        return false;
    }
    public CaptureData(long exposure, int iso, int focusPer, boolean bw, boolean flash, boolean autoFocus, boolean autoExposure, int patient, int site, int measurement, String header)
    {
        // exposure is taken in milliseconds and focusPer as a percent of the focus range, and both
        // are converted by setters that read CameraData.
        this.setExposureMs(exposure);
        this.setISO(iso);
        this.setFocusPercent(focusPer);
        this.bw=bw;
        this.flash = flash;
        this.autoFocus = autoFocus;
        this.autoExposure = autoExposure;
        this.patient = patient;
        this.site = site;
        this.measurement = measurement;
        this.header = header;
    }

    @Override
    public CaptureData clone()
    {
        // Copies through the public conversions, so zoom is left null and exposure is cut to whole
        // milliseconds, for example 33,333,333 ns becomes 33,000,000 ns, and focus also rounds
        // through an int percent.
        return new CaptureData(this.getExposureMs(),this.getISOValue(),this.getFocusPercent(),this.bw,this.flash,this.autoFocus, this.autoExposure,this.patient,this.site,this.measurement,this.header);
    }

    public String getSaveString()
    {
        // Exposure is shown in truncated milliseconds, and the patient line appears only when
        // App.patient is set.
        String ret = "Focus:" + getFocusPercent() + "%\n";
        ret += "Exposure:" + this.exposureTime/ 1000000 + "ms\n";
        ret += "ISO:" + this.iso + "\n";
        ret += "BW:" + this.bw + "\n";
        ret += "Flash:" + this.flash + "\n";
        if (App.patient != null)
            ret += "PatientID:" + App.patient.getId() + "\n";

        return ret;

    }

    public void saveState(boolean drOn)
    {
        Preferences p = Preferences.getInstance();
        // drOn selects the DRS keys, and only that branch stores flash, while both branches share
        // the auto exposure and auto focus keys.
        if (drOn)
        {
            p.put(Preferences.DRS_BW,bw);
            p.put(Preferences.DRS_FLASH,flash);
            p.put(Preferences.DRS_FOCUS, getFocusPercent());
            p.put(Preferences.DRS_EXPOSURE, getExposureMs());
            p.put(Preferences.DRS_ISO, iso);
            p.put(Preferences.AUTO_EXPOSURE, autoExposure);
            p.put(Preferences.AUTO_FOCUS, autoFocus);
        }
        else
        {
            p.put(Preferences.BW,bw);
            p.put(Preferences.FOCUS,getFocusPercent());
            p.put(Preferences.EXPOSURE,getExposureMs());
            p.put(Preferences.ISO,iso);
            p.put(Preferences.AUTO_EXPOSURE, autoExposure);
            p.put(Preferences.AUTO_FOCUS, autoFocus);
        }
    }
    public void setAutoFocus(boolean b)
    {
        this.autoFocus = b;
    }

    public void setAutoExposure(boolean b)
    {
        this.autoExposure = b;
    }

    public void setBW(boolean b)
    {
        this.bw=b;
    }

    public void setFlash(boolean b)
    {
        this.flash = b;
    }

    public void setZoom(Rect z)
    {
        this.zoom = z;
    }

    public void setFocusPercent(int p)
    {
        // Maps 0 to 100 onto 0 to minFocus, so with minFocus 15 a value of 50 gives 7.5, and
        // getFocusPercent turns 7.5 back into 50.
        this.focus = (p * CameraData.getInstance().getMinFocus()) / 100f;
    }

    public int getFocusPercent()
    {
        return (int)((focus*100f)/CameraData.getInstance().getMinFocus());
    }

    public int getExposureMs()
    {
        return (int)(exposureTime / 1000000);
    }

    public void setExposureMs(long ms)
    {
        // Converts milliseconds to the nanoseconds stored in exposureTime, so 33 ms becomes
        // 33,000,000.
        this.exposureTime = ms * 1000000;
    }

    public void setExposurePercent(int p)
    {
        long max = CameraData.getInstance().getMaxExposure();
        long min = CameraData.getInstance().getMinExposure();
        // Computed in long because the range is in nanoseconds; with min 100,000 and max
        // 1,000,000,000, a value of 50 gives 500,050,000.
        this.exposureTime = (p * (max - min) / 100l) + min;
    }

    public int getExposurePercent()
    {
        long max = CameraData.getInstance().getMaxExposure();
        long min = CameraData.getInstance().getMinExposure();
        // Inverse of setExposurePercent, truncated toward zero, so 500,050,000 ns over the same
        // range gives 50.
        return (int)(100l * (exposureTime - min) / (max - min));
    }

    public void setISOPercent(int p)
    {
        int min = CameraData.getInstance().getMinIso();
        // Linear from the minimum to the maximum. With min 100 and max 800, 50 gives 450.
        this.iso = min + (p * (CameraData.getInstance().getMaxIso() - min)) / 100;
    }

    public void setISO(int val)
    {
        this.iso = val;
    }

    public int getISOPercent()
    {
        int min = CameraData.getInstance().getMinIso();
        int max = CameraData.getInstance().getMaxIso();
        // Inverse of setISOPercent in integer math, so ISO 450 with range 100 to 800 gives 50.
        return ((iso - min) *100) / (max-min);
    }

    public int getISOValue()
    {
        return iso;
    }

    public boolean isBw()
    {
        return bw;
    }

    public boolean isFlash()
    {
        return flash;
    }

    public String getHeader()
    {
        return header;
    }

    public int getPatient()
    {
        return patient;
    }

    public String getPatientStr()
    {
        String pat = Integer.toString(patient);
        // Left-pads with zeros to three digits, so 7 becomes 007 and longer numbers are unchanged.
        for(int i = pat.length(); i < 3; i++)
        {
            pat = "0" + pat;
        }
        return pat;
    }

    public int getSite()
    {
        return site;
    }

    public int getMeasurement()
    {
        return measurement;
    }

    public int increasePatient(boolean up, Activity a)
    {
        // Decrementing stops at zero, while incrementing has no upper bound.
        if(up) patient++;
        else if(patient>0) patient--;

        Preferences p = Preferences.getInstance(a);
        // Only DRSActivity and FLIActivity save the new value, under their D_ and F_ keys, and any
        // other activity changes it in memory only.
        if(a instanceof DRSActivity)
            p.put(Preferences.D_PATIENT, patient);
        else if(a instanceof FLIActivity)
            p.put(Preferences.F_PATIENT, patient);

        return patient;
    }

    public int increaseSite(boolean up, Activity a)
    {
        // Uses the same floor at zero and per-activity saving as increasePatient.
        if(up) site++;
        else if(site>0) site--;

        Preferences p = Preferences.getInstance(a);
        if(a instanceof DRSActivity)
            p.put(Preferences.D_SITE, site);
        else if(a instanceof FLIActivity)
            p.put(Preferences.F_SITE, site);

        return site;
    }

    public int increaseMeasurement(boolean up, Activity a)
    {
        // Applies the same rules as increasePatient to the measurement counter.
        if(up) measurement++;
        else if(measurement>0) measurement--;

        Preferences p = Preferences.getInstance(a);
        if(a instanceof DRSActivity)
            p.put(Preferences.D_MEASUREMENT, measurement);
        else if(a instanceof FLIActivity)
            p.put(Preferences.F_MEASUREMENT, measurement);

        return measurement;
    }

    public void setPatient(int pat, boolean drOn)
    {
        patient = pat;
        Preferences p = Preferences.getInstance();
        // drOn picks the D_ key and false picks the F_ key.
        if(drOn) p.put(Preferences.D_PATIENT, patient);
        else p.put(Preferences.F_PATIENT, patient);
    }

    public void setSite(int s, boolean drOn)
    {
        site = s;
        Preferences p = Preferences.getInstance();
        if(drOn) p.put(Preferences.D_SITE, site);
        else p.put(Preferences.F_SITE, site);
    }

    public void setMeasurement(int m, boolean drOn)
    {
        measurement = m;
        Preferences p = Preferences.getInstance();
        if(drOn) p.put(Preferences.D_MEASUREMENT, measurement);
        else p.put(Preferences.F_MEASUREMENT, measurement);
    }

}
