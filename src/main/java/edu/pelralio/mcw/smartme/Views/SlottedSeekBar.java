package edu.pelralio.mcw.smartme.Views;

import android.content.Context;
import android.support.v7.widget.AppCompatSeekBar;
import android.util.AttributeSet;

import edu.pelralio.mcw.smartme.App;

/**
 * SeekBar whose positions map to the values in items; progress is set as an item value and read as
 * one through getValue. getProgress stays the position, which the framework places the thumb by.
 */
public class SlottedSeekBar extends AppCompatSeekBar {

    int items[];

    public SlottedSeekBar(Context context) {
        super(context);
    }

    public SlottedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlottedSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setItems(int[] items){
        this.items = items;
        // Fixes the range to the last index, because the setMax override ignores every other call.
        super.setMax(items.length - 1);
        getDetails();
    }

    @Override
    public void setProgress(int progress) {
        if (items != null) {
            // Values not in items are ignored and the thumb stays put. With items {1,2,4,8},
            // setProgress(4) moves to position 2 and setProgress(3) does nothing.
            int newProgress = getPosition(progress);
            if (newProgress >= 0) {
                super.setProgress(newProgress);
            }
        }
    }

    public int getValue() {
        // Requires setItems to have been called first; maps the position to its item.
        return items[getProgress()];
    }

    public int getPosition(int value){
        if (items != null) {
            for (int i = 0; i < items.length; i++) {
                if (value == items[i]) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Maps a position to its item.
     */
    public int getValue(int position){
        if (items != null){
            return items[position];
        } else {
            return -1;
        }
    }

    public void getDetails(){
        App.log("SlottedSeekBar Details");
        App.log("Max: " + getMax());
        App.log("Prog: " + getValue());
        App.log("Pos: " + getPosition(getValue()));
    }

    @Override
    public void setMax(int max) {

    }
}
