package edu.pelralio.mcw.smartme.Listeners;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import edu.pelralio.mcw.smartme.Cam.Camera;
import edu.pelralio.mcw.smartme.Cam.CameraData;

/**
 *
 * This class is the OnTouchListener for the zoom feature
 *
 *
 */
public class ZoomListener implements View.OnTouchListener {

    public float finger_spacing = 0f;
    public int zoom_level = 1;
    Camera camera;

    /**
     * Create a new instance of the ZoomListener
     *
     * @param camera Instance of the camera
     */
    public ZoomListener(Camera camera){
        this.camera = camera;
    }

    /**
     * This is called when the screen is touched
     *
     * @param v View that was touched
     * @param event Event that occurred
     *
     * @return True if the touch event was consumed, false otherwise
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float max_zoom = CameraData.getInstance().getMaxZoom();
        Rect rect = CameraData.getInstance().getArraySize();

        int action = event.getAction();
        if (event.getPointerCount() > 1) {
            float current_finger_spacing = getFingerSpacing(event);
            // A spacing of 0 means no earlier two-finger sample exists, so the first move of a
            // pinch only records the spacing and does not zoom.
            if (finger_spacing != 0) {


                // Zoom changes by one step per touch event and stays between 1 and max_zoom.
                if (current_finger_spacing > finger_spacing && max_zoom > zoom_level) {
                    zoom_level++;
                }
                else if (current_finger_spacing < finger_spacing && zoom_level > 1)
                {
                    zoom_level--;
                }

                int minW = (int) (rect.width() / (max_zoom));
                int minH = (int) (rect.height() / (max_zoom));
                int diffW = rect.width() - minW;
                int diffH = rect.height() - minH;
                // The division happens before the multiply. For example, width 4000 with max_zoom
                // 4 gives minW 1000 and diffW 3000, so zoom_level 2 crops 30 * 2 = 60 px from each
                // side.
                int cropW = diffW /100 *(zoom_level);
                int cropH = diffH /100 *(zoom_level);
                // cropW & 3 is the remainder mod 4, so this rounds down to a multiple of 4; for
                // example, 62 becomes 60.
                cropW -= cropW & 3;
                cropH -= cropH & 3;

                // The crop is centred on the sensor array, with the same inset on opposite sides.
                Rect zoom = new Rect(cropW, cropH, rect.width() - cropW, rect.height() - cropH);
                CameraData.getCapData().setZoom(zoom);
                camera.updateCaptureData();
            }
            finger_spacing = current_finger_spacing;
        } else {
            // Fewer than two fingers ends the pinch, so the next one starts by recording again.
            finger_spacing = 0;
        }
        // Always consumed, so the view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * This returns the spacing between the two fingers
     * @param event Event that occurred
     * @return The spacing between the two fingers
     */
    private float getFingerSpacing(MotionEvent event) {

        // Only the first two pointers are used; onTouch calls this only when more than one pointer
        // is down.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
}
