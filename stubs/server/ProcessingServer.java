/*
 * Stand-in for the processing server, which can't be had. It is written from what the app sends
 * and reads (Data/Utils.java, Data/UploadResult.java) and is not compiled into the app. It uses
 * only the JDK:
 *
 *   java stubs/server/ProcessingServer.java [port]      (0 or none: any free port)
 *
 * It listens on the loopback address and prints the port. Point Settings -> Server Address at
 * 127.0.0.1:PORT (the app adds http://), set a valid email and turn upload on.
 *
 * POST /upload/image and /upload/data take multipart/form-data with the fields filename, email and
 * image or data, keep the file under a temp dir by email and name, and answer "code:data" with
 * UploadResult's codes: 0 success, 1 extension not .jpg (image) or .csv (data), 2 invalid email,
 * 3 the email's directory can't be made, 4 a file of that name already uploaded for that email,
 * 5 a missing field or a file that can't be stored, 6 the upload log can't be written.
 * GET /getresponse/?email=E&id=NAME answers "0:Peak at W nm", W the Wavelength of the row where
 * the uploaded spectra CSV's Spectra column peaks, or "3:..." while there is no result for it.
 * GET /version answers the server's version.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProcessingServer {

    static final String VERSION = "Processing server stand-in 1.0";
    static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\"");
    static Path root;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        root = Files.createTempDirectory("processing-server-");
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/upload/", ProcessingServer::upload);
        server.createContext("/getresponse/", ProcessingServer::response);
        server.createContext("/version", ex -> send(ex, VERSION));
        server.start();
        System.out.println("Storing uploads in " + root);
        System.out.println("Listening on http://" + server.getAddress().getAddress().getHostAddress()
                + ":" + server.getAddress().getPort());
    }

    // Same rule as the app: an '@' with a '.' in the part after it; no path separators.
    static boolean validEmail(String email) {
        return email.matches("[^@/\\\\]+@[^@/\\\\]*\\.[^/\\\\]*");
    }

    static void upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestURI().getPath().substring("/upload/".length());
        String ext = type.equals("image") ? ".jpg" : type.equals("data") ? ".csv" : null;
        if (!ex.getRequestMethod().equals("POST") || ext == null) {
            send(ex, 404, "not found");
            return;
        }
        Map<String, byte[]> form = parseMultipart(ex.getRequestHeaders().getFirst("Content-Type"),
                ex.getRequestBody().readAllBytes());
        if (form == null || !form.containsKey("filename") || !form.containsKey("email")
                || !form.containsKey(type)) {
            send(ex, "5:Missing filename, email or " + type);
            return;
        }
        String name = new String(form.get("filename"), StandardCharsets.UTF_8);
        String email = new String(form.get("email"), StandardCharsets.UTF_8);
        if (!name.endsWith(ext) || name.contains("/") || name.contains("\\")) {
            send(ex, "1:Expected a " + ext + " file name");
        } else if (!validEmail(email)) {
            send(ex, "2:Invalid email " + email);
        } else {
            send(ex, store(email, name, form.get(type)));
        }
    }

    static synchronized String store(String email, String name, byte[] content) {
        Path dir = root.resolve(email);
        Path file = dir.resolve(name);
        if (Files.exists(file))
            return "4:" + name + " already uploaded for " + email;
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            return "3:Cannot create directory for " + email;
        }
        try {
            Files.write(file, content);
        } catch (IOException e) {
            return "5:Cannot store " + name;
        }
        try {
            Files.write(root.resolve("uploads.log"), (System.currentTimeMillis() + "," + email + ","
                    + name + "," + content.length + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            try {
                Files.delete(file);
            } catch (IOException ignored) {
            }
            return "6:Cannot log " + name;
        }
        System.out.println("Stored " + file + " (" + content.length + " bytes)");
        return "0:Received " + name;
    }

    static void response(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                q.put(pair.substring(0, eq), URLDecoder.decode(
                        pair.substring(eq + 1).replace("+", "%2B"), "UTF-8"));
        }
        String email = q.getOrDefault("email", ""), id = q.getOrDefault("id", "");
        if (!validEmail(email)) {
            send(ex, "2:Invalid email " + email);
            return;
        }
        String peak = id.contains("/") || id.contains("\\") ? null : peak(root.resolve(email).resolve(id));
        send(ex, peak == null ? "3:No result for " + id : "0:" + peak);
    }

    /**
     * Reads a spectra CSV (header "Spectra,Wavelength,Exposure", then one row per column) and gives
     * "Peak at W nm" for the row with the largest Spectra value, or null if there is none.
     */
    static String peak(Path file) {
        if (!file.getFileName().toString().endsWith(".csv") || !Files.isRegularFile(file))
            return null;
        try {
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            if (lines.isEmpty())
                return null;
            List<String> header = Arrays.asList(lines.get(0).trim().split(","));
            int s = header.indexOf("Spectra"), w = header.indexOf("Wavelength");
            if (s < 0 || w < 0)
                return null;
            double best = Double.NEGATIVE_INFINITY, at = 0;
            for (String line : lines.subList(1, lines.size())) {
                String[] cols = line.trim().split(",");
                if (cols.length <= Math.max(s, w))
                    continue;
                double v = Double.parseDouble(cols[s]);
                if (v > best) {
                    best = v;
                    at = Double.parseDouble(cols[w]);
                }
            }
            return best == Double.NEGATIVE_INFINITY ? null
                    : String.format(Locale.ROOT, "Peak at %.1f nm", at);
        } catch (IOException | NumberFormatException e) {
            return null;
        }
    }

    /**
     * Splits a multipart/form-data body into its parts by field name. Binary-safe: the bytes between
     * a part's blank line and the next "\r\n--boundary" are kept as they are. Null if malformed.
     */
    static Map<String, byte[]> parseMultipart(String contentType, byte[] body) {
        if (contentType == null || !contentType.startsWith("multipart/form-data"))
            return null;
        int b = contentType.indexOf("boundary=");
        if (b < 0)
            return null;
        String boundary = contentType.substring(b + "boundary=".length()).split(";")[0].trim();
        if (boundary.startsWith("\"") && boundary.endsWith("\"") && boundary.length() > 1)
            boundary = boundary.substring(1, boundary.length() - 1);
        byte[] delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        // The first delimiter has no leading CRLF; starting 2 bytes early lets one pattern match all.
        int pos = indexOf(body, Arrays.copyOfRange(delim, 2, delim.length), 0);
        if (pos != 0)
            return null;
        pos = delim.length - 2;
        while (pos + 2 <= body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            int headersEnd = indexOf(body, blank, pos);
            if (headersEnd < 0)
                return null;
            String headers = new String(body, pos, headersEnd - pos, StandardCharsets.UTF_8);
            int end = indexOf(body, delim, headersEnd + blank.length);
            if (end < 0)
                return null;
            for (String h : headers.split("\r\n")) {
                Matcher m = NAME.matcher(h);
                if (h.toLowerCase(Locale.ROOT).startsWith("content-disposition:") && m.find())
                    parts.put(m.group(1), Arrays.copyOfRange(body, headersEnd + blank.length, end));
            }
            pos = end + delim.length;
        }
        return parts;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    static void send(HttpExchange ex, String text) throws IOException {
        send(ex, 200, text);
    }

    static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
