package com.brinorix.imagelight.plugin.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.apache.maven.plugin.logging.Log;
import org.json.JSONObject;

/**
 * Utility class for web-related operations such as downloading files and fetching API data.
 * <p>
 * This class provides methods to download files from a given URL and to fetch
 * API responses from a given API endpoint.
 * </p>
 */
public class WebUtils {

    private static final Log log = LogUtils.getLog();

    // Prevent instantiation
    private WebUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Downloads a file from the given URL and saves it to the specified destination path.
     * <p>
     * This method opens a connection to the given URL, retrieves the file size (if available),
     * and writes the data to the specified file path with a progress indicator in the console.
     * </p>
     *
     * @param fileUrl The URL of the file to download.
     * @param destFilePath The destination path where the file will be saved.
     * @throws IOException If an I/O error occurs while downloading the file.
     */
    public static void downloadSetup(String fileUrl, Path destFilePath) throws IOException {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            URL url = new URL(fileUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");

            // Fetch the file size (using getContentLengthLong if available)
            long fileSize = connection.getContentLengthLong();
            // The content length is -1 when the server does not send it. The download still
            // proceeds, only without a progress bar.
            if (fileSize <= 0) {
                log.warn("failed to get file size.");
            } else {
                // The size is logged in whole megabytes, rounded down: a 1.5 MB file logs 1MB, and
                // anything under 1 MB logs 0MB.
                log.info("file size: " + ((fileSize / 1024 / 1024) + "MB"));
            }
            in = connection.getInputStream();

            // An existing file at the destination is overwritten.
            try (OutputStream out = Files.newOutputStream(destFilePath, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                getDownloadProgress(in, out, fileSize);
                log.info("downloaded successfully.");
            }
        } catch (IOException e) {
            throw new IOException("Failed to download setup: ", e);
        } finally {
            // The input stream is outside the try-with-resources, so it is closed here. A close
            // failure is only logged and does not replace an earlier exception.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    log.warn("Failed to close input stream: " + e.getMessage(), e);
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Writes the data from the input stream to the output stream and displays a progress bar.
     * <p>
     * The progress is calculated based on the file size and is shown in the console as a progress bar.
     * </p>
     *
     * @param in The input stream from which data is read.
     * @param out The output stream where the data is written.
     * @param fileSize The total file size in bytes.
     * @throws IOException If an I/O error occurs during the file transfer.
     */
    private static void getDownloadProgress(InputStream in, OutputStream out, long fileSize) throws IOException {
        byte[] buffer = new byte[8192];
        long totalBytesRead = 0;
        int bytesRead;
        int progressBarLength = 50;

        while ((bytesRead = in.read(buffer)) != -1) {
            out.write(buffer, 0, bytesRead);
            totalBytesRead += bytesRead;
            if (fileSize > 0) {
                // Both values are computed in long arithmetic and then widened. For example, 500
                // of 1000 bytes gives 50 percent and 25 of the 50 bars.
                double progress = (totalBytesRead * 100) / fileSize;
                double progressBars = (totalBytesRead * progressBarLength) / fileSize;
                int roundedProgress = (int) Math.round(progress);
                int roundedBars = (int) Math.round(progressBars);

                String progressBar = "#".repeat(roundedBars) + "-".repeat(progressBarLength - roundedBars);
                // The carriage return redraws the bar on the same console line. It goes to
                // standard output, not to the Maven log.
                System.out.print("\r[" + progressBar + "] " + roundedProgress + "%");
            }
        }
        // This ends the progress line, and it runs even when no bar was drawn.
        System.out.println();
    }

    /**
     * Fetches the API data from the given API URL.
     * <p>
     * The method sends a GET request to the API URL, parses the response, and returns it as a {@link JSONObject}.
     * </p>
     *
     * @param apiUrl The URL of the API to fetch data from.
     * @param timeout The timeout for the connection in milliseconds.
     * @return The API response as a {@link JSONObject}.
     * @throws ProtocolException If there is an issue with the protocol.
     * @throws MalformedURLException If the URL format is incorrect.
     */
    public static JSONObject getApiData(String apiUrl, Integer timeout) throws ProtocolException, MalformedURLException {
        HttpURLConnection connection = null;
        // Protocol and URL errors are rethrown with a prefixed message but without the original
        // cause. Other I/O errors are wrapped as unchecked with the cause kept.
        try {
            URL url = new URL(apiUrl);
            log.info("Trying to get update info...");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // The timeout applies to opening the connection and, separately, to each wait for
            // data.
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);

            int responseCode = connection.getResponseCode();
            log.info("Response code: "+ responseCode);

            if (responseCode != HttpURLConnection.HTTP_OK) {
                // Any status other than 200 fails, and this RuntimeException is not caught by the
                // IOException handlers below.
                throw new RuntimeException("Failed to get update info. Response code: " + responseCode);
            }

            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                StringBuilder content = new StringBuilder();
                String inputLine;

                // readLine drops line breaks, which is harmless for JSON because they only occur
                // as whitespace between tokens.
                while ((inputLine = in.readLine()) != null) {
                    content.append(inputLine);
                }

                // A body that is not a JSON object makes the constructor throw a JSONException.
                return new JSONObject(content.toString());
            }
        } catch (ProtocolException e) {
            // If it's a protocol error, throw a ProtocolException with a message
            throw new ProtocolException("Failed to get update info. " + e.getMessage());
        } catch (MalformedURLException e) {
            // If it's a URL error, throw a MalformedURLException with a message
            throw new MalformedURLException("Failed to get update info. " + e.getMessage());
        } catch (IOException e) {
            // In case of other IO errors, throw a generic RuntimeException
            throw new RuntimeException("Failed to get update info. ", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
