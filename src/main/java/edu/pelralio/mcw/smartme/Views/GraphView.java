/*
 * Plots one or more spectra read from files as lines, scaled so the largest point across all of
 * them reaches near the top, and lets a touch pick an x pixel to read values there. read() appends
 * a container and its parsed points, raises maxValue and values, and clears drawn. onDraw then
 * redraws the lines into a cached bitmap only while drawn is false, and draws the selection over
 * it on every frame. onTouch sets selected from the touch x, and onDraw turns that into a
 * wavelength with a cubic whose coefficients come from Preferences. spectras and containers are
 * kept parallel by index, so containers.get(i) gives the color of spectras[i].
 */
package edu.pelralio.mcw.smartme.Views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import edu.pelralio.mcw.smartme.DRS.SpectraContainer;
import edu.pelralio.mcw.smartme.Settings.Preferences;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GraphView extends View implements View.OnTouchListener {

    int height;
    int width;
    /**
     * One point list per read() call, in the same order as containers; each read replaces the
     * array with a copy one entry longer.
     */
    List<Double>[] spectras;
    List<SpectraContainer> containers;

    int lineWidth = 3;
    /**
     * Largest point seen across all reads; every y is scaled by it, and reset() sets it back to 0.
     */
    double maxValue = 0;
    /**
     * Length of the longest point list, so shorter lists end before the right edge; for example,
     * with values 100 and width 500, index 49 lands at x = 50/100 * 500 = 250.
     */
    int values = 0;
    /**
     * Touch x in pixels, or -1 when nothing is selected.
     */
    int selected = -1;
    Bitmap cache;
    boolean drawn = false;
    /**
     * 12dp in pixels, used as the text size, the row spacing of the labels and the top margin of
     * the plot.
     */
    int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());

    public GraphView(Context context) {
        this(context, null);
    }

    public GraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
        reset();
    }

    /**
     * Drops all spectra and the scale; postInvalidate can be called off the UI thread, unlike
     * invalidate.
     */
    public void reset(){
        containers = new ArrayList<>();
        spectras = new ArrayList[0];
        maxValue = 0;
        values = 0;
        drawn = false;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(Color.BLACK);
        p.setTextSize(size);
        canvas.drawText("Max: " + maxValue, 10, size, p);

        // The spectrum lines are drawn once into a bitmap; reset(), read() and a new size clear
        // drawn, so the bitmap is rebuilt only when the data or the size changes.
        if (!drawn){
            // The bitmap matches the view size at draw time; onSizeChanged clears drawn so a new
            // size gets a new bitmap.
            cache = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(cache);
            int i = 0;
            for (List<Double> d : spectras){
                if (d != null) {
                    // i counts null entries too, so the color always comes from the container read
                    // with the same list.
                    p.setColor(containers.get(i).getColor());
                    drawSpectra(c, p, d);
                }
                i ++;
            }
            drawn = true;
        }

        canvas.drawBitmap(cache, 0, 0, p);
        if (selected > -1){
            Preferences prefs = Preferences.getInstance();
            // Wavelength = A*s^3 + B*s^2 + C*s + D + E for pixel s; for example s = 100 with C =
            // 2, D = 400 and the rest 0 gives 600.
            double wavelength = Math.pow(selected, 3) * prefs.getFloat(Preferences.WAVELENGTH_A) +
                    Math.pow(selected, 2) * prefs.getFloat(Preferences.WAVELENGTH_B) +
                    selected * prefs.getFloat(Preferences.WAVELENGTH_C) +
                    prefs.getFloat(Preferences.WAVELENGTH_D) +
                    prefs.getFloat(Preferences.WAVELENGTH_E);
            canvas.drawText("WL: " + wavelength, 10, size * 2, p);

            // Each non-null spectrum gets a value label on its own row and a circle at the
            // selected x.
            for (int j = 0; j < spectras.length; j++){
                if (spectras[j] != null)
                    drawCircle(j, getSelectedPoint(spectras[j]), p, canvas);
            }
            p.setColor(Color.RED);
            p.setStrokeWidth(lineWidth);
            canvas.drawLine(selected, 0, selected, height, p);
        }
    }

    /**
     * Writes the value for spectrum i on row 3 + i, below the Max and WL rows, then draws a red
     * circle of radius five line widths at that value's height.
     */
    public void drawCircle(int i, double at, Paint p, Canvas c){
        p.setColor(containers.get(i).getColor());
        c.drawText("At: " + at, 10, size * (3 + i), p);
        p.setColor(Color.RED);
        // Uses the same scale as drawSpectra: maxValue lands 2 * size below the top and 0 at the
        // bottom; with height 1000, size 36, maxValue 50 and at 25, y = 1000 - 0.5 * 928 = 536.
        int y = height - (int) (at / maxValue * (height - (size * 2)));
        c.drawCircle(selected, y, lineWidth * 5, p);
    }

    public void drawSpectra(Canvas c, Paint p, List<Double> data){
        p.setStrokeWidth(lineWidth);
        int previousX = 0;
        int previousY = 0;
        for (int i = 0; i < data.size(); i++){
            if (data.get(i) == null) continue;
            // Index i sits at (i + 1) / values of the width, so the last point of the longest list
            // is at the right edge.
            int x = (int) ((i + 1.0) / values * width);
            int y = height - (int) (data.get(i) / maxValue * (height - (size * 2)));

            // When index 0 holds a value, the line starts at its own point, so the first segment
            // has zero length.
            if (i == 0) {
                previousX = x;
                previousY = y;
            }
            c.drawLine(previousX, previousY, x, y, p);
            previousX = x;
            previousY = y;
        }
    }

    /**
     * Returns the value at the first index whose x equals selected, or the mean of that index and
     * the one before it at the first x past selected. With values 4 and width 400 the x's are 100,
     * 200, 300, 400: selected 250 gives the mean of entries 1 and 2, and selected 50 skips index 0
     * and gives the mean of entries 0 and 1.
     */
    public double getSelectedPoint(List<Double> points){
        if (points == null) return -1;
        if (selected > -1) {
            for (int i = 0; i < points.size(); i++){
                if (points.get(i) == null) continue;
                int x = (int) ((i + 1.0) / values * width);
                if (x == selected)
                    return points.get(i);
                else if (x > selected && i > 0){
                    return (points.get(i - 1) + points.get(i)) / 2.0;
                }
            }
        }
        return -1;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Height and width feed every scale; drawn is cleared so the next onDraw rebuilds the
        // bitmap at the new size.
        height = h;
        width = w;
        drawn = false;
    }


    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Returning true consumes the event, so move and up events keep arriving for the same
        // gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN
                || event.getAction() == MotionEvent.ACTION_MOVE) {
            selected = (int) event.getX();
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            selected = -1;
        }
        // A touch at or past the right edge clears the selection.
        if (event.getX() >= view.getWidth()){
            selected = -1;
        }
        invalidate();
        return true;
    }

    public void read(SpectraContainer container){
        containers.add(container);
        List<Double> points = new ArrayList<>();
        // Try-with-resources closes the reader even when parsing stops early.
        try (BufferedReader reader = new BufferedReader(new FileReader(container.getFile()))) {
            // The first line is skipped as a header. From each later line only the first
            // comma-separated column is used, and a line that is not a number ends the reading.
            String line = reader.readLine();

            while ((line = reader.readLine()) != null){
                double point = Double.parseDouble(line.split(",")[0]);
                points.add(point);
                if (point > maxValue)
                    maxValue = point;
            }
        } catch (IOException | NumberFormatException e){
            // The points read before the failure are kept and still added as a spectrum below.
            e.printStackTrace();
            Toast.makeText(getContext(), "Could not read all of " + container.getFile().getName(), Toast.LENGTH_LONG).show();
        }
        if (points.size() > values)
            values = points.size();

        // Grows the array by one and keeps the earlier lists in place.
        List<Double>[] grown = new ArrayList[spectras.length + 1];
        for (int i = 0; i < spectras.length; i++)
            grown[i] = spectras[i];
        grown[spectras.length] = points;
        spectras = grown;
        drawn = false;
        postInvalidate();
    }

    /**
     * Shows the share of saturated pixels rounded to two decimals, and shows nothing when num is 0
     * or less; for example, 3 of 1000 pixels shows 0.3%.
     */
    public void announceSat(int num, int pixels){
        if (num > 0) {
            double percent = Math.round((num * 100.0) / pixels * 100) / 100.0;
            Toast.makeText(getContext(), "Capture is " + percent + "% over-saturated", Toast.LENGTH_LONG).show();
        }
    }
}
