/*
 * Robolectric tests for the responses screen opened from home, which lists an upload log newest
 * first and asks a server for results, and for the DRS polling task. A MockWebServer answers
 * requests in the order bodies were enqueued; the executor override makes AsyncTasks run on the
 * calling thread, so network work finishes inside execute and only the posted UI updates wait for
 * the main looper. setUp writes a three-row log and points preferences at the mock server with
 * upload on. Opening the screen first asks for the server's version, so each test enqueues that
 * body before any result.
 */
package edu.pelralio.mcw.smartme.Gallery;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import edu.pelralio.mcw.smartme.App;
import edu.pelralio.mcw.smartme.DRS.DRSFragment;
import edu.pelralio.mcw.smartme.HomeActivity;
import edu.pelralio.mcw.smartme.R;
import edu.pelralio.mcw.smartme.Settings.Preferences;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executor;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ResponseFragmentTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own server and request queue.
     */
    MockWebServer server = new MockWebServer();
    HomeActivity home;

    @Before
    public void setUp() throws Exception {
        server.start();
        // AsyncTasks run on the calling thread, so their work is done when execute returns.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable r) {
                r.run();
            }
        });
        App.getDir("Log").mkdirs();
        FileWriter w = new FileWriter(new File(App.getDir("Log"), "responses.csv"));
        // Header, then three rows of time, file name, response code and an empty response; codes
        // are 0, 0 and 4.
        w.write("Time, File Name, Response Code, Response\n1500000000000,SPECTRA_A.csv,0,\n"
                + "1600000000000,FLI_B.jpg,0,\n1700000000000,SPECTRA_C.csv,4,\n");
        w.close();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Preferences p = Preferences.getInstance();
        // The trailing slash is stripped so paths such as /getresponse/ join without a double
        // slash.
        p.put(Preferences.SERVER_ADDRESS, server.url("").toString().replaceAll("/$", ""));
        p.put(Preferences.SERVER_EMAIL, "ana@lab.org");
        p.put(Preferences.SERVER_UPLOAD, true);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    ListView openResponses() {
        home.findViewById(R.id.home_button_responses).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return home.findViewById(R.id.response_layout_list);
    }

    String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    void tap(ListView list, int position) {
        list.performItemClick(null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheLogNewestFirstAndShowsASpectraResult() throws Exception {
        server.enqueue(new MockResponse().setBody("2.1-test"));
        server.enqueue(new MockResponse().setBody("0:Peak at 512.3 nm"));
        ListView list = openResponses();
        assertEquals("Server: 2.1-test", text(home.getWindow().getDecorView(), R.id.response_text_connection));

        String[] names = {"SPECTRA_C.csv", "FLI_B.jpg", "SPECTRA_A.csv"};
        String[] infos = {"File already uploaded", "Success", "Success"};
        for (int i = 0; i < 3; i++) {
            // A fresh row per position, built without a convertView.
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(names[i], text(row, R.id.response_text_name));
            assertEquals(infos[i], text(row, R.id.response_text_info));
            // Only the code 4 row, shown as already uploaded, is red; success rows use #789922.
            assertEquals(i == 0 ? Color.RED : Color.parseColor("#789922"),
                    ((TextView) row.findViewById(R.id.response_text_info)).getCurrentTextColor());
        }
        // Both sides format with the JVM's default locale and time zone, so the check holds
        // wherever it runs.
        assertEquals(new SimpleDateFormat("h:mma MM/dd/yy").format(new Date(1700000000000L)),
                text(list.getAdapter().getView(0, null, list), R.id.response_text_time));

        // Neither this tap nor the next may use the queued result body, or row 2 would not receive
        // it.
        tap(list, 1);
        assertEquals("File does not have a result.", ShadowToast.getTextOfLatestToast());
        tap(list, 0);
        assertEquals("Unable to get response from server.", ShadowToast.getTextOfLatestToast());
        tap(list, 2);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("SPECTRA_A.csv", shadowOf(d).getTitle().toString());
        assertEquals("Peak at 512.3 nm", shadowOf(d).getMessage().toString());
        // Discards the version request so the next one taken is the result query.
        server.takeRequest();
        // The query carries the configured email and the file name as given, without URL encoding.
        assertEquals("/getresponse/?email=ana@lab.org&id=SPECTRA_A.csv", server.takeRequest().getPath());
    }

    @Test
    public void aResultWithNothingAfterItsColonShowsAnEmptyMessage() throws Exception {
        server.enqueue(new MockResponse().setBody("2.1-test"));
        // A body of 0 with nothing after the colon gives an empty message rather than an error.
        server.enqueue(new MockResponse().setBody("0:"));
        tap(openResponses(), 2);
        assertEquals("", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void serverLineShowsUploadOffOrUnreachable() throws Exception {
        // With upload off the line reads so, and a result entry is refused, since no server was asked.
        Preferences.getInstance().put(Preferences.SERVER_UPLOAD, false);
        ListView list = openResponses();
        assertEquals("Server: Server Upload Disabled", text(home.getWindow().getDecorView(), R.id.response_text_connection));
        tap(list, 2);
        assertEquals("Unable to get response from server.", ShadowToast.getTextOfLatestToast());

        // A one-character answer is a code, shown as its text; results are then refused.
        Preferences.getInstance().put(Preferences.SERVER_UPLOAD, true);
        // With the server down, the version check fails and the connection line shows its code's
        // text.
        server.shutdown();
        // Going back to the menu and reopening makes a new responses screen that repeats the
        // version check.
        home.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        list = openResponses();
        assertEquals("Server: Server unreachable", text(home.getWindow().getDecorView(), R.id.response_text_connection));
        tap(list, 2);
        assertEquals("Unable to get response from server.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void drsResponseShowsUnderTheGraphThenHides() throws Exception {
        // Only the file's name is sent, as the request path below shows.
        File spectra = new File(RuntimeEnvironment.getApplication().getCacheDir(), "SPECTRA_D.csv");
        spectra.createNewFile();
        // The first answer does not start with 0, so the task asks again; the second does.
        server.enqueue(new MockResponse().setBody("3:No result yet"));
        server.enqueue(new MockResponse().setBody("0:Peak at 431.0 nm"));
        TextView response = new TextView(home);
        response.setVisibility(View.GONE);

        // Polls until the answer starts with 0, then shows its text; HideTask then hides it.
        new DRSFragment.ResponseTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, spectra, response);
        // Two requests: one for the code 3 answer and one for the code 0 answer.
        assertEquals(2, server.getRequestCount());
        assertEquals("/getresponse/?email=ana@lab.org&id=SPECTRA_D.csv", server.takeRequest().getPath());
        // Runs only the post that shows the result text, leaving the hide step queued.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("Peak at 431.0 nm", response.getText().toString());
        assertEquals(View.VISIBLE, response.getVisibility());
        // Draining the rest of the queue runs the hide step.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, response.getVisibility());
    }
}
