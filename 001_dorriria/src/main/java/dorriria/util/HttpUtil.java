/*
 * Fetches a URL as text, as a file, or as parsed JSON. All three go through open, which turns any
 * status other than 200 into an IOException naming the code, the message and the URL. Each closes
 * its stream with try-with-resources.
 */
package dorriria.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class HttpUtil {

    private static InputStream open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // Only 200 passes, so other success codes such as 204 also throw.
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + c.getResponseCode() + " " + c.getResponseMessage() + ": " + url);
        }
        return c.getInputStream();
    }

    public static String getString(String url) throws IOException {
        try (InputStream in = open(url)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Downloads url into file, making its parent directories.
     */
    public static void get(String url, File file) throws IOException {
        try (InputStream in = open(url)) {
            // Parent directories are made only after the connection succeeds, so a failed request
            // creates none; an existing file is overwritten.
            file.getAbsoluteFile().getParentFile().mkdirs();
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static Object getJson(String url) throws IOException, ParseException {
        try (InputStream in = open(url)) {
            // Returns json-simple values, such as a JSONObject or a JSONArray, depending on the
            // top-level JSON.
            return new JSONParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }
}
