package edu.pelralio.mcw.smartme.Cam;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Size;

import edu.pelralio.mcw.smartme.Cam.CaptureModes.CaptureMode;
import edu.pelralio.mcw.smartme.Views.AutoFitTextureView;

import java.util.Comparator;

// SKELETON: to be written on camera2 (issue 3)
public class Camera {

    public AutoFitTextureView textureView;
    Activity activity;

    public Camera(Activity activity, AutoFitTextureView textureView) {
        this.activity = activity;
        this.textureView = textureView;
    }

    public void load() {
    }

    public void closeCamera() {
    }

    public void stopBackgroundThread() {
    }

    public boolean updateCaptureData() {
        return false;
    }

    public void takePicture(CaptureMode mode) {
    }

    public void processImage(byte[] jpeg) {
    }

    public void finishImage(CaptureData c, Bitmap bmp, boolean save, CaptureMode next, boolean drs) {
    }

    static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() - (long) rhs.getWidth() * rhs.getHeight());
        }
    }
}
