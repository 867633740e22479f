package edu.pelralio.mcw.smartme.Settings;

import android.app.Dialog;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import edu.pelralio.mcw.smartme.R;

/**
 * Dialog that edits the snip rectangle FROM_X, FROM_Y, SNIP_WIDTH and SNIP_HEIGHT. The fields are
 * bound in onClicked and read in onDialogClosed.
 */
public class SnippingPreference extends DialogPreference {
	
	TextView msg;
	EditText fromX, fromY, width, height;
	int maxWidth, maxHeight;

	public SnippingPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		setDialogLayoutResource(R.layout.preference_snipping);  
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		
		setDialogIcon(null); 
	}
	
	/**
	 * Needs the dialog to be open already, because getDialog() returns null otherwise.
	 */
	public void onClicked() {
		Dialog dialog = getDialog();
		
		msg = (TextView) dialog.findViewById(R.id.snip_text_msg);
		fromX = (EditText) dialog.findViewById(R.id.snip_edit_x);
		fromY = (EditText) dialog.findViewById(R.id.snip_edit_y);
		width = (EditText) dialog.findViewById(R.id.snip_edit_width);
		height = (EditText) dialog.findViewById(R.id.snip_edit_height);
		
		Preferences prefs = Preferences.getInstance();
		// The bounds come from the stored capture resolution. Its default is 0, so until it is
		// saved, any positive width or height fails the check below.
		maxWidth = prefs.getInt(Preferences.CAPTURE_W_RES);
		maxHeight = prefs.getInt(Preferences.CAPTURE_H_RES);
		
		msg.setText("Max Resolution: " + maxWidth + "x" + maxHeight);
		fromX.setText(prefs.getInt(Preferences.FROM_X) + "");
		fromY.setText(prefs.getInt(Preferences.FROM_Y) + "");
		width.setText(prefs.getInt(Preferences.SNIP_WIDTH) + "");
		height.setText(prefs.getInt(Preferences.SNIP_HEIGHT) + "");
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		if(positiveResult) {
			// A field that is empty or not a whole number is refused like a rectangle that does not
			// fit.
			int fx, fy, w, h;
			try {
				fx = Integer.parseInt(fromX.getText().toString());
				fy = Integer.parseInt(fromY.getText().toString());
				w = Integer.parseInt(width.getText().toString());
				h = Integer.parseInt(height.getText().toString());
			} catch (NumberFormatException e) {
				Toast.makeText(getContext(), "Invalid Parameters!", Toast.LENGTH_LONG).show();
				return;
			}
			
			// The rectangle must have a positive size and fit inside the capture size as
			// DRSBaseCaptureMode cuts it: a landscape capture (width >= height) is cut from x = fy,
			// y = fx. With a max of 1920x1080, fy 100 and w 1000 give 1100 and are accepted, while
			// fy 1000 and w 1000 give 2000 and are rejected.
			int left = maxHeight > maxWidth ? fx : fy;
			int top = maxHeight > maxWidth ? fy : fx;
			if( fx < 0 || fy < 0 || w <= 0 || h <= 0 ||
				(left+w) > maxWidth || (top+h) > maxHeight ) {
				Toast.makeText(getContext(), "Invalid Parameters!", Toast.LENGTH_LONG).show();
			} else {		
				// Each put commits separately, so the four values are written one after another.
				Preferences prefs = Preferences.getInstance();
				prefs.put(Preferences.FROM_X, fx);
				prefs.put(Preferences.FROM_Y, fy);
				prefs.put(Preferences.SNIP_WIDTH, w);
				prefs.put(Preferences.SNIP_HEIGHT, h);
			}
		}
	}
	
}
