/*
 * Shows a text file from the gallery and acts on it through the gallery menu. onCreateView
 * registers itself as the activity's frag, reads the whole file into the text view and shows the
 * file's name. The menu callbacks delete the file, share it through a FileProvider URI, upload it
 * with Utils.UploadTask, or import it. prepareMenu shows item 1 only for the .cam and .pat names
 * that onImport handles.
 */
package edu.pelralio.mcw.smartme.Gallery;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import edu.pelralio.mcw.smartme.App;
import edu.pelralio.mcw.smartme.Data.DataImporter;
import edu.pelralio.mcw.smartme.Data.Utils;
import edu.pelralio.mcw.smartme.Patient.Patient;
import edu.pelralio.mcw.smartme.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class TextFragment extends GalleryBaseFragment
{
	TextView textView;
	TextView name;
	File textFile;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate View
		View v = inflater.inflate(R.layout.fragment_text, container, false);

		// Make Connection between fragment and activity
		GalleryActivity activity = ((GalleryActivity) getActivity());
		// Same link to the activity that ImageFragment sets, so whichever gallery fragment was
		// created last is the one held in frag.
		activity.frag = this;

		// Get TextFile, text, textView
		textFile = new File(getArguments().getString("file"));

		String text = "";

		try(BufferedReader reader = new BufferedReader(new FileReader(textFile)))
		{
			String line;

			// Every line, the last one included, gets a trailing newline; an empty file leaves
			// text empty.
			while((line = reader.readLine()) != null)
			{
				text += line + "\n";
			}
		}
		catch(IOException e)
		{
			// On a read error, whatever text was read before the failure is still shown.
			e.printStackTrace();
		}

		textView = v.findViewById(R.id.text_text_file);

		//Find the textView and set the name
		name = v.findViewById(R.id.text_text_name);

		// Set the text and name
		textView.setText(text);
		name.setText(textFile.getName());

		return v;
	}

	@Override
	public void onDelete()
	{
		// Delete the file and leave the fragment
		textFile.delete();
		getFragmentManager().popBackStack();
	}

	@Override
	public void onShare()
	{
		// Build share intent
		Intent i = new Intent();
		i.setAction(Intent.ACTION_SEND);
		i.setType("text/*");
		// The authority is the package name plus ".provider" and must match the app's FileProvider
		// declaration, or getUriForFile throws.
		i.putExtra(Intent.EXTRA_STREAM, FileProvider
				.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider",
						textFile));
		startActivity(Intent.createChooser(i, "Share Text File"));
	}

	@Override
	public void onUpload()
	{
		// Upload text file
		new Utils.UploadTask().execute(textFile);
	}

	@Override
	public void onImport()
	{
		App.log("Attempting to import: " + textFile.getName());
		// Import the file if it is the correct type
		if(textFile.getName().endsWith(".cam"))
		{
			// The second argument is true only when the file sits in a folder named FLI; that
			// folder's name also goes into the success message.
			if(DataImporter.importCamera(textFile, textFile.getParentFile().getName().equals("FLI")))
			{
				Toast.makeText(getActivity(), textFile.getParentFile().getName() + " camera settings successfully loaded", Toast.LENGTH_SHORT)
						.show();
			}
			else
			{
				Toast.makeText(getActivity(), "Camera settings failed to load", Toast.LENGTH_SHORT).show();
			}
		}
		else if(textFile.getName().endsWith(".pat"))
		{
			// A null result means the import failed, and App.patient is left unchanged.
			Patient p = DataImporter.importPatient(textFile);
			if(p == null)
			{
				Toast.makeText(getActivity(), "Patient failed to load", Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(getActivity(), "Patient " + p.getId() + " successfully loaded", Toast.LENGTH_SHORT).show();
			App.log("Received patient " + p.getId());

			// Replaces the app-wide current patient with the imported one.
			App.patient = p;
		}
		else
		{
			App.log("This should never be pressed");
		}
	}

	@Override
	public void prepareMenu(Menu menu)
	{
		menu.getItem(0).setVisible(true);
		menu.getItem(2).setVisible(true);

		// Item 1 shows for .cam and .pat files, the two types onImport handles; any other file
		// hides it.
		if(textFile.getName().endsWith(".cam"))
		{
			menu.getItem(1).setVisible(true);
		}
		else if(textFile.getName().endsWith(".pat"))
		{
			menu.getItem(1).setVisible(true);
		}
		else
		{
			menu.getItem(1).setVisible(false);
		}
	}
}
