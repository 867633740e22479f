package edu.pelralio.mcw.smartme.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

// SKELETON (issue 4)
public class FrameView extends View {
    public FrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
