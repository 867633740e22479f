/*
 * Stand-in for EasyRS's Blend tool, which no registry serves. It does the work on the CPU: add
 * sums src's red, green and blue into dst pixel by pixel, each channel clamped at 255.
 */
package io.github.silvaren.easyrs.tools;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v8.renderscript.RenderScript;

public class Blend {

    public static void add(RenderScript rs, Bitmap src, Bitmap dst) {
        int w = Math.min(src.getWidth(), dst.getWidth());
        int h = Math.min(src.getHeight(), dst.getHeight());
        int[] s = new int[w * h];
        int[] d = new int[w * h];
        src.getPixels(s, 0, w, 0, 0, w, h);
        dst.getPixels(d, 0, w, 0, 0, w, h);
        for (int i = 0; i < d.length; i++) {
            d[i] = Color.argb(Color.alpha(d[i]),
                    Math.min(255, Color.red(s[i]) + Color.red(d[i])),
                    Math.min(255, Color.green(s[i]) + Color.green(d[i])),
                    Math.min(255, Color.blue(s[i]) + Color.blue(d[i])));
        }
        dst.setPixels(d, 0, w, 0, 0, w, h);
    }
}
