/*
 * Lists past upload records and the server's status. On view creation it loads the records from
 * Utils.getResponses, reverses their order, binds each String[] (epoch milliseconds at index 0,
 * file name at 1, result code at 2) to a list row, and starts a ResponseTask. That task checks the
 * server off the UI thread, then on the UI thread writes the status label and sets serverReady.
 * onItemClick reads serverReady to choose between opening a ResponseDialog and showing a toast, so
 * until the task finishes every item click ends in a toast.
 */
package edu.pelralio.mcw.smartme.Gallery;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import edu.pelralio.mcw.smartme.App;
import edu.pelralio.mcw.smartme.Data.UploadResult;
import edu.pelralio.mcw.smartme.Data.Utils;
import edu.pelralio.mcw.smartme.R;
import edu.pelralio.mcw.smartme.Settings.Preferences;
import edu.pelralio.mcw.smartme.Views.ResponseDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class ResponseFragment extends Fragment implements AdapterView.OnItemClickListener
{
	/**
	 * Row data shared by the adapter and onItemClick; a click position indexes this reversed list
	 * directly.
	 */
	ArrayList<String[]> responses;
	TextView server;

	/**
	 * Stays false until ResponseTask's onPostExecute sets it, and stays false there when server
	 * upload is turned off.
	 */
	boolean serverReady = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_responses, container, false);

		// Get list view from layout
		ListView list = v.findViewById(R.id.response_layout_list);

		server = v.findViewById(R.id.response_text_connection);
		server.setText("Server: Testing Connection...");

		responses = Utils.getResponses();
		Collections.reverse(responses);

		list.setAdapter(new ArrayAdapter<String[]>(getActivity(), R.layout.listitem_response,
				R.id.response_text_name, responses)
		{
			@Override
			public View getView(int position, View convertView, ViewGroup parent)
			{
				if(convertView == null)
				{
					LayoutInflater inflater = (LayoutInflater) getActivity()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.listitem_response, parent, false);
				}
				// ArrayAdapter fills response_text_name from the item's toString; the next lines
				// overwrite it with the file name.
				convertView = super.getView(position, convertView, parent);

				String[] r = responses.get(position);

				((TextView) convertView.findViewById(R.id.response_text_name)).setText(r[1]);

				// The code indexes UploadResult.results directly, so it must be non-negative and
				// below that array's length, or the row fails to draw.
				int resultInt = Integer.parseInt(r[2]);
				TextView result = convertView.findViewById(R.id.response_text_info);
				result.setText(UploadResult.results[resultInt]);

				TextView time = convertView.findViewById(R.id.response_text_time);
				// r[0] is read as epoch milliseconds and shown as hour, minutes, AM/PM marker,
				// then month/day/two-digit year.
				time.setText(new SimpleDateFormat("h:mma MM/dd/yy").format(new Date(Long.parseLong(r[0]))));

				// Code 0 shows in green; any positive code shows in red.
				if(resultInt > 0)
				{
					result.setTextColor(Color.RED);
				}
				else
				{
					result.setTextColor(Color.parseColor("#789922"));
				}

				return convertView;
			}
		});

		// The result lands in onPostExecute, which writes to server, so server must be assigned
		// before this call.
		new ResponseTask().execute();

		list.setOnItemClickListener(this);

		return v;
	}

	// When you click on an item, you get a dialog with the response information, if server is ready and result value=0.
	// If not, a toast will show error message
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if(Integer.parseInt(responses.get(position)[2]) == 0 && responses.get(position)[1].endsWith(".csv") &&
				serverReady)
		{
			new ResponseDialog().createDialog(responses.get(position)[1], getFragmentManager());
		}
		else if(!responses.get(position)[1].endsWith(".csv"))
		{
			Toast.makeText(getActivity(), "File does not have a result.", Toast.LENGTH_SHORT).show();
		}
		else if(Integer.parseInt(responses.get(position)[2]) != 0 || !serverReady)
		{
			Toast.makeText(getActivity(), "Unable to get response from server.", Toast.LENGTH_SHORT).show();
		}
	}

	public class ResponseTask extends AsyncTask<Void, Void, String>
	{
		@Override
		protected String doInBackground(Void... params)
		{
			String ret = "Server Upload Disabled";
			// With the upload preference off, no server is contacted and the default text is
			// returned.
			if(Preferences.getInstance().getBoolean(Preferences.SERVER_UPLOAD))
			{
				ret = Utils.checkVersion();
			}
			return ret;
		}

		@Override
		protected void onPostExecute(String s)
		{
			// A one-character reply is a result code, shown as its UploadResult text. Any longer
			// string is shown as is and sets serverReady, unless upload is off and no server was
			// asked.
			if(s.length() == 1)
			{
				s = UploadResult.results[Integer.parseInt(s)];
			}
			else
			{
				serverReady = Preferences.getInstance().getBoolean(Preferences.SERVER_UPLOAD);
			}

			server.setText("Server: " + s);
			App.log("Got result: " + s);
		}
	}
}
