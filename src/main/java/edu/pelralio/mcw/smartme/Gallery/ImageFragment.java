package edu.pelralio.mcw.smartme.Gallery;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import edu.pelralio.mcw.smartme.Data.Utils;
import edu.pelralio.mcw.smartme.R;

import java.io.File;

/**
 * ImageFragment: The fragment for showing an image in the gallery activity.
 * Holds functionality for showing the selected image, and for transforming the view of the image
 * by scaling and panning using touch gestures.
 */
public class ImageFragment extends GalleryBaseFragment implements View.OnTouchListener
{
	// ImageView to show the scaled image
	ImageView imageView;
	// File object for reference
	File imageFile;
	// Scale detector object to detect scale gestures to zoom into the image
	ScaleGestureDetector scaleGestureDetector;

	// The full size image
	Bitmap image;
	// The bitmap scaled down by a factor of the scaleFactor below
	Bitmap reducedSize;
	// The current image being shown
	Bitmap scaled;
	// Factor we reduce the image by
	int scaleFactor = 2;

	// Bounding box coordinates
	int x, y, width, height;

	// Variables to keep track of the scaling for this image
	float imageScale;
	float currentScale;
	float lastScale;

	// Variables to track movement on touch
	int prevX = 0;
	int prevY = 0;

	/**
	 * Builds the view for one image. The crop box (x, y, width, height) is kept in full-image
	 * pixels and starts as the whole image.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate view
		View v = inflater.inflate(R.layout.fragment_image, container, false);

		// Link the fragment to the activity
		GalleryActivity activity = ((GalleryActivity) getActivity());

		// Registers this fragment with the gallery activity.
		activity.frag = this;

		// Initialize the file, image, and imageView
		imageFile = new File(getArguments().getString("file"));

		image = BitmapFactory.decodeFile(getArguments().getString("file"));

		imageScale = image.getHeight() / (float) image.getWidth();

		// Half-size copy used for large crops. With scaleFactor 2, a 4000x3000 image gives
		// 2000x1500.
		reducedSize = Bitmap
				.createScaledBitmap(image, image.getWidth() / scaleFactor, image.getHeight() / scaleFactor, false);

		imageView = v.findViewById(R.id.image_image);
		imageView.setImageBitmap(image);
		imageView.setOnTouchListener(this);

		// currentScale 0 means no zoom; the crop box is the full image.
		currentScale = 0;

		x = 0;
		y = 0;

		width = image.getWidth();
		height = image.getHeight();

		// Setup the scale gesture detector with a scale listener
		scaleGestureDetector = new ScaleGestureDetector(getActivity(), new ScaleListener());

		return v;
	}

	// Set up function to be called when the fragment shows up
	public void setup()
	{
		super.onResume();

		currentScale = 0;
	}

	// Function to manipulate the size of the scaled bitmap on the current view
	public void scaleImage(int focusX, int focusY)
	{
		int oldWidth = width;
		int oldHeight = height;

		double aspectRatio = image.getWidth() / (double) image.getHeight();
		double viewRatio = imageView.getWidth() / (double) imageView.getHeight();

		// The box shrinks as currentScale grows. A 4000x3000 image at currentScale 0.5 gives
		// 2000x1500 before fitting to the view.
		width = (int) (image.getWidth() * (1.0f - currentScale));
		height = (int) (image.getHeight() * (1.0f - currentScale));

		// Fits the box to the view's shape. If the image is wider than the view, height follows
		// from width; otherwise width follows from height.
		if(aspectRatio > viewRatio)
		{
			if(width / (double) image.getHeight() < viewRatio)
			{
				height = (int) (width / viewRatio);
			}
			else
			{
				height = image.getHeight();
			}
		}
		else
		{
			if(image.getWidth() / (double) height > viewRatio)
			{
				width = (int) (height * viewRatio);
			}
			else
			{
				width = image.getWidth();
			}
		}

		// Keep the box at least 100px on its smaller side, following the view ratio
		if(height < 100)
		{
			height = 100;
			width = (int) (100 * viewRatio);
		}
		else if(width < 100)
		{
			width = 100;
			height = (int) (100 / viewRatio);
		}

		// startX/endX are the image points under the focus in the old and new box. The difference
		// moves x so that point stays put. Example: view 1000 wide, focus 500, box 2000 to 1000, x
		// 0: startX 1000, endX 500, so x becomes 500.
		int startX = (int) (x + (focusX / (double) imageView.getWidth()) * oldWidth);
		int startY = (int) (y + (focusY / (double) imageView.getHeight()) * oldHeight);

		int endX = (int) (x + (focusX / (double) imageView.getWidth()) * width);
		int endY = (int) (y + (focusY / (double) imageView.getHeight()) * height);

		x -= (endX - startX);
		y -= (endY - startY);

		// Keeps the box inside the image so createBitmap gets valid bounds.
		if(x < 0)
		{
			x = 0;
		}
		else if(x + width > image.getWidth())
		{
			x = image.getWidth() - width;
		}

		if(y < 0)
		{
			y = 0;
		}
		else if(y + height > image.getHeight())
		{
			y = image.getHeight() - height;
		}

		// Small boxes are cut from the full image. Larger ones are cut from reducedSize with every
		// value divided by scaleFactor: a 2000x1500 box at (100, 50) becomes 1000x750 at (50, 25).
		if(width < imageView.getWidth() && height < imageView.getHeight())
		{
			scaled = Bitmap.createBitmap(image, x, y, width, height);
		}
		else
		{
			scaled = Bitmap.createBitmap(reducedSize, x / scaleFactor, y / scaleFactor, width / scaleFactor,
					height / scaleFactor);
		}

		imageView.setImageBitmap(scaled);
	}

	@Override
	public void onImport()
	{
		// Images have nothing to import
	}

	@Override
	public void onDelete()
	{
		// Delete imageFile from the system and leave the page
		imageFile.delete();
		getFragmentManager().popBackStack();
	}

	@Override
	public void onShare()
	{
		// Build share intent
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("image/jpeg");
		sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider
				.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider",
						imageFile));
		startActivity(Intent.createChooser(sendIntent, "Share Image"));
	}

	@Override
	public void onUpload()
	{
		// Upload file
		new Utils.UploadTask().execute(imageFile);
	}

	@Override
	public void prepareMenu(Menu menu)
	{
		// Item 1 stays hidden because images have nothing to import.
		menu.getItem(0).setVisible(true);
		menu.getItem(2).setVisible(true);
		menu.getItem(1).setVisible(false);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Every touch at zoom 0 resets through setup().
		if(currentScale == 0)
		{
			setup();
		}

		// The scale detector sees every event. Panning happens only with a single pointer.
		scaleGestureDetector.onTouchEvent(event);
		boolean pan = (event.getPointerCount() == 1);

		if(pan)
		{
			switch(event.getAction())
			{
			case MotionEvent.ACTION_MOVE:
				// Passes the previous position minus the current one, so the box moves opposite to
				// the finger and the content follows it.
				shift(prevX - (int) event.getX(), prevY - (int) event.getY());
				prevX = (int) event.getX();
				prevY = (int) event.getY();
				break;

			case MotionEvent.ACTION_DOWN:
				prevX = (int) event.getX();
				prevY = (int) event.getY();
				break;
			}
		}

		// Returning true keeps the MOVE events coming.
		return true;
	}

	/**
	 * ScaleListener: A ScaleGestureDetector.SimpleOnScaleGestureListener object which updates
	 * the current scale values of the image, in the limit 0<=currentScale<=3
	 */
	public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
	{
		@Override
		public boolean onScale(ScaleGestureDetector detector)
		{
			lastScale = currentScale;

			float factor = detector.getScaleFactor();

			// Don't let the object get too small or too large.
			factor = Math.max(0.01f, Math.min(factor, 3.0f));

			// Spreading the fingers (factor above 1) raises currentScale, which shrinks the box
			// and zooms in. The result is clamped to 0..3.
			currentScale += factor - 1.0f;

			if(currentScale <= 0)
			{
				currentScale = 0;
			}
			else if(currentScale >= 3.0f)
			{
				currentScale = 3.0f;
			}

			scaleImage((int) detector.getFocusX(), (int) detector.getFocusY());

			return true;
		}
	}

	/**
	 * Pans the box by a screen-pixel delta, converted to image pixels. Example: a 2000-wide box in
	 * a 1000-wide view turns a 10px drag into 20px.
	 */
	public void shift(int dx, int dy)
	{
		x += (dx / (double) imageView.getWidth() * width);
		y += (dy / (double) imageView.getHeight() * height);

		if(x < 0)
		{
			x = 0;
		}
		else if(x + width > image.getWidth())
		{
			x = image.getWidth() - width;
		}

		if(y < 0)
		{
			y = 0;
		}
		else if(y + height > image.getHeight())
		{
			y = image.getHeight() - height;
		}

		if(width < imageView.getWidth() && height < imageView.getHeight())
		{
			scaled = Bitmap.createBitmap(image, x, y, width, height);
		}
		else
		{
			scaled = Bitmap.createBitmap(reducedSize, x / scaleFactor, y / scaleFactor, width / scaleFactor,
					height / scaleFactor);
		}

		imageView.setImageBitmap(scaled);
	}
}
