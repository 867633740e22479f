/*
 * Builds capture file names and paths, sends files and queries to the server set in Preferences
 * through OkHttp, and keeps a CSV log of upload results. UploadTask runs upload off the main
 * thread when auto-upload is enabled, then appends the code to responses.csv through logResponse,
 * which getResponses reads back. Each server method first checks the address and email in the same
 * way. All requests use the blocking execute call, so callers must stay off the Android main
 * thread.
 */
package edu.pelralio.mcw.smartme.Data;

import android.os.AsyncTask;

import edu.pelralio.mcw.smartme.App;
import edu.pelralio.mcw.smartme.Cam.CaptureData;
import edu.pelralio.mcw.smartme.Settings.Preferences;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Utils {

    /**
     * Built from the prefix, a "BW_" marker for black-and-white captures, the header, today's date
     * as MMddyy, then _D, _P, _S and _M fields and the extension. FLI names gain a "FLI_" prefix.
     * Two captures with the same fields on the same day get the same name.
     */
    public static String getFileName(boolean drs, String prefix, String ext, CaptureData data) {
        String name = "";
        // INCLUDE MEASUREMENT & SITE
        if (data.isBw())
            name += prefix + "BW_";
        else
            name += prefix;
        name += data.getHeader();

        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("MMddyy");
        Preferences prefs = Preferences.getInstance();

        name += sdf.format(c.getTime());
        name += "_D" + prefs.getString(Preferences.DEVICE_ID);
        name += "_P" + data.getPatientStr();
        name += "_S" + data.getSite();
        name += "_M" + data.getMeasurement();
        name += ext;

        if (!drs)
            name = "FLI_" + name;
        return name;
    }

    /**
     * With create false, only the path is computed and nothing on disk changes. Failures to create
     * the directory or file are only logged or printed, so the returned file may not exist.
     */
    public static File getFile(boolean drs, String prefix, String ext, CaptureData data, boolean create) {
        String name = getFileName(drs, prefix, ext, data);
        File dir;
        if (drs)
            dir = App.getDir("DRS");
        else
            dir = App.getDir("FLI");
        if (!dir.exists()) {
            if (create) {
                if (!dir.mkdirs()) {
                    App.log("failed to create directory");
                }
            }
        }
        File file = new File(dir.getPath() + File.separator + name);
        try {
            if (!file.exists()) {
                if (create)
                    file.createNewFile();
            }
            App.log("Saving to " + file.getCanonicalPath());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    // returns 0 for success, otherwise an error code
    public static int upload(String name, File file) {
        String type = "";
        Preferences prefs = Preferences.getInstance();
        String address = prefs.getString(Preferences.SERVER_ADDRESS);
        String email = prefs.getString(Preferences.SERVER_EMAIL);
        // test for invalid address
        if (address.equals("")) {
            return UploadResult.ERROR_ADDRESS;
        }
        if (!email.contains("@") || email.split("@").length < 2 || !email.split("@")[1].contains(".")) {
            return UploadResult.ERROR_EMAIL;
        }
        App.log("Making request to " + address + " for " + name + " with " + email);

        MultipartBody requestBody;
        // The ".jpg" suffix decides both the form part and the endpoint: an image/jpeg part under
        // "image" posted to /upload/image, or a text/csv part under "data" posted to /upload/data.
        if (name.endsWith(".jpg")) {
            // create multipart requestBody with image
            type = "image";
            requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("filename", name)
                    .addFormDataPart("email", email)
                    .addFormDataPart(type, name,
                            RequestBody.create(MediaType.parse("image/jpeg"), file))
                    .build();
        } else {
            // create multipart requestBody with csv file
            type = "data";
            requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("filename", name)
                    .addFormDataPart("email", email)
                    .addFormDataPart(type, name,
                            RequestBody.create(MediaType.parse("text/csv"), file))
                    .build();
        }
        return makeRequest(address + "/upload/" + type, requestBody);
    }

    public static String getResponse(String name) {
        Preferences prefs = Preferences.getInstance();
        String address = prefs.getString(Preferences.SERVER_ADDRESS);
        String email = prefs.getString(Preferences.SERVER_EMAIL);
        // test for invalid address
        if (address.equals("")) {
            return "9";
        }
        if (!email.contains("@") || email.split("@").length < 2 || !email.split("@")[1].contains(".")) {
            return "2";
        }
        App.log("Making request to " + address + " for " + name + " with " + email);

        // The email and name go into the query string exactly as stored.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(address + "/getresponse/?email=" + email + "&id=" + name)
                .build();
        try {
            Response resp = client.newCall(request).execute();
            return resp.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "5";
    }

    public static String checkVersion() {
        Preferences prefs = Preferences.getInstance();
        String address = prefs.getString(Preferences.SERVER_ADDRESS);
        String email = prefs.getString(Preferences.SERVER_EMAIL);
        // test for invalid address
        if (address.equals("")) {
            return "9";
        }
        if (!email.contains("@") || email.split("@").length < 2 || !email.split("@")[1].contains(".")) {
            return "2";
        }
        App.log("Making request to " + address + " for server version with " + email);

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(address + "/version")
                .build();
        try {
            Response resp = client.newCall(request).execute();
            return resp.body().string();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "7";
    }

    /**
     * The server answers "code:data". The number before the first colon is returned as the result
     * code and the data, which may be empty, is only logged. An answer with no colon or with no
     * number before it gives ERROR_RESPONSE, and a failed call gives ERROR_UNREACH.
     */
    public static int makeRequest(String url, RequestBody requestBody) {
        Request request = new Request.Builder()
                .url(url)
                .post(requestBody)
                .build();
        OkHttpClient client = new OkHttpClient();
        try {
            Response response = client.newCall(request).execute();
            String respStr = response.body().string();
            App.log("Got response: " + respStr);
            if (respStr.contains(":")) {
                // The -1 limit keeps trailing empty strings, so "0:" still has a parts[1] and
                // returns 0. "4:dup" returns 4.
                String[] parts = respStr.split(":", -1);
                App.log("Response data: " + parts[1]);
                return Integer.parseInt(parts[0]);
            }
            return UploadResult.ERROR_RESPONSE;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            return UploadResult.ERROR_RESPONSE;
        }
        return UploadResult.ERROR_UNREACH;
    }

    /**
     * Appends one row per call. Time is epoch milliseconds, and the header is written only when
     * the file did not exist before. Values are not quoted, so a comma in the name or data adds
     * columns.
     */
    public static void logResponse(String name, int code, String data) {
        File dir = App.getDir("Log");
        File file = new File(dir.getPath() + File.separator + "responses.csv");

        try {
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    App.log("Failed to create log directory");
                }
            }
            boolean newFile = !file.exists();
            BufferedWriter writer = new BufferedWriter(
                    new FileWriter(file, true)
            );
            if (newFile) {
                writer.write("Time, File Name, Response Code, Response\n");
            }
            writer.write(System.currentTimeMillis() + "," + name + "," + code + "," + data + "\n");
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the rows after the header, each split on commas, or an empty list when the directory
     * or file is missing.
     */
    public static ArrayList<String[]> getResponses() {
        ArrayList<String[]> responses = new ArrayList<>();
        File dir = App.getDir("Log");
        File file = new File(dir.getPath() + File.separator + "responses.csv");
        try {
            if (!dir.exists() || !file.exists()) {
                return responses;
            }
            BufferedReader reader = new BufferedReader(
                    new FileReader(file)
            );
            // skip header
            String line = reader.readLine();
            while((line = reader.readLine()) != null) {
                // split drops trailing empty strings, so a row logged with empty data, such as
                // "t,name,0,", yields three fields, not four.
                responses.add(line.split(","));
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return responses;
    }

    /**
     * Maps 0 to 3 to the letters T, C, M and P. Any other value, including negatives, gives "N".
     */
    public static String getSampleType(int type) {
        switch (type) {
            case 0:
                return "T";
            case 1:
                return "C";
            case 2:
                return "M";
            case 3:
                return "P";
            default:
                return "N";
        }
    }

    /**
     * Only the first file argument is used. It returns the upload code, or SUCCESS without
     * contacting the server or logging when auto-upload is off.
     */
    public static class UploadTask extends AsyncTask<File, Void, Integer> {

        @Override
        protected Integer doInBackground(File... args) {
            // get file name
            String name = args[0].getName();
            Preferences prefs = Preferences.getInstance();
            // check for auto-upload enabled
            if (prefs.getBoolean(Preferences.SERVER_UPLOAD)) {
                // upload to server
                int responseCode = upload(name, args[0]);
                logResponse(name, responseCode, "");
                return responseCode;
            }
            return UploadResult.SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer responseCode) {
            // Runs on the main thread after the upload, and only logs the code.
            App.log("Got response code: " + responseCode);
        }
    }

}
