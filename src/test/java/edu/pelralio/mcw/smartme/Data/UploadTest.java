/*
 * Exercises uploads against a local MockWebServer. setUp starts the server, makes AsyncTasks run
 * inline, and points the server preferences at it. Each test queues canned answers of the form
 * code, colon, message, triggers an upload, and reads back the recorded multipart request. The
 * tests check how answers map to UploadResult values and that bad settings send no request at all.
 * tearDown shuts the server down after each test.
 */
package edu.pelralio.mcw.smartme.Data;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import edu.pelralio.mcw.smartme.App;
import edu.pelralio.mcw.smartme.Gallery.GalleryActivity;
import edu.pelralio.mcw.smartme.R;
import edu.pelralio.mcw.smartme.Settings.Preferences;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own server and port.
     */
    MockWebServer server = new MockWebServer();
    Preferences prefs;

    @Before
    public void setUp() throws Exception {
        // The server must be started before url() is called below.
        server.start();
        // AsyncTasks run on the calling thread, so their work is done when execute returns.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable r) {
                r.run();
            }
        });
        prefs = Preferences.createInstance(RuntimeEnvironment.getApplication());
        // The base URL is stored without its trailing slash, and requests arrive at paths such as
        // /upload/image and /upload/data.
        prefs.put(Preferences.SERVER_ADDRESS, server.url("").toString().replaceAll("/$", ""));
        prefs.put(Preferences.SERVER_EMAIL, "ana@lab.org");
        prefs.put(Preferences.SERVER_UPLOAD, true);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    /** The value of the multipart field with the given name. */
    static String field(String body, String name) {
        // After name="x", the pattern skips the rest of that line, any header lines and the blank
        // line, then captures the value up to the next CR. It only reads single-line values, such
        // as the short texts written here.
        Matcher m = Pattern.compile("name=\"" + name + "\"[^\r]*\r\n(?:[^\r]+\r\n)*\r\n([^\r]*)").matcher(body);
        assertTrue(name, m.find());
        return m.group(1);
    }

    @Test
    public void galleryUploadSendsTheFileAndLogsItsCode() throws Exception {
        // The file goes into the Up directory, which the gallery is opened on below.
        write(new File(App.getDir("Up"), "FLI_X.jpg"), "jpeg bytes");
        server.enqueue(new MockResponse().setBody("0:Received FLI_X.jpg"));

        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class,
                new Intent().putExtra("file", "Up").putExtra("list", true)).setup().get();
        ListView list = gallery.findViewById(R.id.gal_layout_list);
        // A long click on the first row selects it, so that the upload menu action acts on that
        // file.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        shadowOf(gallery).clickMenuItem(R.id.action_upload);
        // Runs the posted upload. With the inline executor, the request has been sent by the time
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();

        // Waits up to five seconds for the request, so a missing upload fails instead of hanging.
        RecordedRequest r = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST /upload/image HTTP/1.1", r.getRequestLine());
        assertTrue(r.getHeader("Content-Type").startsWith("multipart/form-data; boundary="));
        String body = r.getBody().readUtf8();
        assertEquals("FLI_X.jpg", field(body, "filename"));
        assertEquals("ana@lab.org", field(body, "email"));
        assertEquals("jpeg bytes", field(body, "image"));
        assertTrue(body.contains("name=\"image\"; filename=\"FLI_X.jpg\"\r\nContent-Type: image/jpeg"));

        // The newest response-log entry holds the file name and the code 0 parsed from the answer
        // 0:Received FLI_X.jpg.
        ArrayList<String[]> log = Utils.getResponses();
        assertEquals("FLI_X.jpg", log.get(log.size() - 1)[1]);
        assertEquals("0", log.get(log.size() - 1)[2]);
    }

    @Test
    public void answerCodesAreReadAndBadSettingsSendNothing() throws Exception {
        File csv = write(new File(App.getDir("DRS"), "SPECTRA_Y.csv"), "Spectra,Wavelength,Exposure\n1.0,400.0,5");
        // Answers are served in queue order: code 4 is expected to give ERROR_EXISTS, and text
        // without a colon to give ERROR_RESPONSE.
        server.enqueue(new MockResponse().setBody("4:already uploaded"));
        server.enqueue(new MockResponse().setBody("no colon"));

        assertEquals(UploadResult.ERROR_EXISTS, Utils.upload(csv.getName(), csv));
        RecordedRequest r = server.takeRequest();
        assertEquals("/upload/data", r.getPath());
        String body = r.getBody().readUtf8();
        assertEquals("SPECTRA_Y.csv", field(body, "filename"));
        // Takes the part body that follows the text/csv header lines and blank line, up to the
        // next boundary, and checks it is the file unchanged.
        assertEquals("Spectra,Wavelength,Exposure\n1.0,400.0,5", body.split("text/csv\r\n(?:[^\r]+\r\n)*\r\n")[1].split("\r\n--")[0]);
        assertEquals(UploadResult.ERROR_RESPONSE, Utils.upload(csv.getName(), csv));

        // An email with no dot after @ gives ERROR_EMAIL, and an empty address gives
        // ERROR_ADDRESS. Neither reaches the server, so the count stays at the two answered
        // requests.
        prefs.put(Preferences.SERVER_EMAIL, "ana@lab");
        assertEquals(UploadResult.ERROR_EMAIL, Utils.upload(csv.getName(), csv));
        prefs.put(Preferences.SERVER_ADDRESS, "");
        assertEquals(UploadResult.ERROR_ADDRESS, Utils.upload(csv.getName(), csv));
        assertEquals(2, server.getRequestCount());

        prefs.put(Preferences.SERVER_ADDRESS, server.url("").toString().replaceAll("/$", ""));
        prefs.put(Preferences.SERVER_EMAIL, "ana@lab.org");
        // With the server shut down, the valid settings now give ERROR_UNREACH. tearDown then
        // shuts the server down a second time.
        server.shutdown();
        assertEquals(UploadResult.ERROR_UNREACH, Utils.upload(csv.getName(), csv));
    }

    @Test
    public void anAnswerWithoutACodeOrDataGivesACodeNotACrash() throws Exception {
        File csv = write(new File(App.getDir("DRS"), "SPECTRA_Z.csv"), "Spectra,Wavelength,Exposure\n1.0,400.0,5");
        // The first answer has a colon but its code is not a number, which gives ERROR_RESPONSE.
        // The second, 0: with an empty message, still counts as SUCCESS.
        server.enqueue(new MockResponse().setBody("Error: file too large"));
        server.enqueue(new MockResponse().setBody("0:"));
        assertEquals(UploadResult.ERROR_RESPONSE, Utils.upload(csv.getName(), csv));
        assertEquals(UploadResult.SUCCESS, Utils.upload(csv.getName(), csv));
    }
}
