/*
 * Stand-in for the support library's RenderScript context, which no registry serves. It holds only
 * the context it was made for; Blend does its work on the CPU.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    final Context context;

    private RenderScript(Context context) {
        this.context = context;
    }

    public static RenderScript create(Context context) {
        return new RenderScript(context);
    }
}
