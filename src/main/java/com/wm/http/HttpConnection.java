/*
 * Static helpers that perform blocking HTTP requests with HttpURLConnection and return the
 * response body as text. Each public call opens its own connection with fixed timeouts and adds
 * the caller's headers. It sends nothing (GET), a JSON body (POST), or a multipart form holding an
 * optional JSON field and files. It reads the body and disconnects in a finally block. Status
 * checks differ by path: GET relies on getInputStream failing, while the two POST paths accept
 * only 200 and throw otherwise. No connection state is shared between calls.
 */
package com.wm.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class HttpConnection {

    private final static String TWO_HYPHEN = "--";
    /**
     * Multipart lines end with CR LF, as the multipart form format requires.
     */
    private final static String CRLF = "\r\n";
    private final static String DEFAULT_CHARSET = "UTF-8";
    /**
     * Fixed boundary, written into the Content-Type header and before each part. The body ends
     * with it framed by two hyphens on each side.
     */
    private static final String BOUNDARY = "*****";


    // Get HttpConnection
    private static HttpURLConnection getHttpURLConnection(String mRequestUrl)
            throws Exception {

        // openConnection does not connect yet; the request is sent once output or the response is
        // first requested.
        URL url = new URL(mRequestUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        // Timeouts are in milliseconds: 20 seconds to read, 15 seconds to connect.
        conn.setReadTimeout(20000);
        conn.setConnectTimeout(15000);

        return conn;
    }

    private static void addHeader(HttpURLConnection connection, List<RequestHeader> headerList) {
        // A null or empty list adds nothing. addRequestProperty appends, so a repeated key is sent
        // once per entry.
        if (connection != null && headerList != null && headerList.size() > 0) {
            for (RequestHeader requestHeader : headerList) {
                connection.addRequestProperty(requestHeader.getKey(), requestHeader.getValue());
            }
        }
    }

    public static String callGetService(String mRequestUrl, List<RequestHeader> headerList)
            throws Exception {

        HttpURLConnection urlConnection = getHttpURLConnection(mRequestUrl);
        // Unlike the POST paths, this one has no explicit status check. HttpURLConnection's
        // getInputStream throws for statuses of 400 and up, so those reach the caller as
        // exceptions.
        urlConnection.setRequestMethod("GET");
        try {
            addHeader(urlConnection, headerList);

            urlConnection.setDoInput(true);

            InputStream in = new BufferedInputStream(urlConnection
                    .getInputStream());

            return Parser.readStream(in);

        } finally {

            // Runs on success and on any exception, so the connection is always released.
            urlConnection.disconnect();
        }
    }

    public static String callPostService(String mRequestUrl, List<RequestHeader> headerList, String mRequestBody)
            throws Exception {

        HttpURLConnection urlConnection = getHttpURLConnection(mRequestUrl);
        try {
            urlConnection.setRequestMethod("POST");

            addHeader(urlConnection, headerList);

            urlConnection.setDoInput(true);
            urlConnection.setDoOutput(true);

            // Without a body, no Content-Type is set and nothing is written, but the request is
            // still a POST.
            if (mRequestBody != null) {
                // Send POST output.
                urlConnection.setRequestProperty("Content-Type", "application/json");
                OutputStream out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(mRequestBody.getBytes("UTF-8"));
                out.flush();
                out.close();

            }

            // The first getResponseCode call sends the request and reads the status. The second
            // call below reuses the stored value.
            Logger.d("RESPONSE CODE ", "> " + urlConnection.getResponseCode());

            // Only exactly 200 counts as success. For example, a 201 throws "Please try again
            // 201".
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = new BufferedInputStream(urlConnection
                        .getInputStream());

                return Parser.readStream(in);

            } else {
                throw new Exception("Please try again " + urlConnection.getResponseCode());
            }

        } finally {
            urlConnection.disconnect();
        }
    }

    @SuppressWarnings("resource")
    public static String callPostFileService(String mRequestUrl, List<RequestHeader> headerList, String mRequestBody, List<FileToUpload> fileToUploads)
            throws Exception {

        HttpURLConnection httpUrlConnection = getHttpURLConnection(mRequestUrl);
        try {
            // The boundary in this header must match the one written between parts below.
            final String content_type = "multipart/form-data;boundary=" + BOUNDARY;

            addHeader(httpUrlConnection, headerList);
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setDoOutput(true);

            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setRequestProperty("Connection", "Keep-Alive");
            httpUrlConnection.setRequestProperty("Cache-Control", "no-cache");
            httpUrlConnection.setRequestProperty("Content-Type", content_type);

            OutputStream output = httpUrlConnection.getOutputStream();

            // The writer and the raw output share one stream. Text must be flushed before raw file
            // bytes are written, or the two would land out of order.
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(
                    output, "UTF-8"), true); // true = autoFlush, important!

            // The JSON body becomes a text form field named "json", followed by a CR LF.
            if (mRequestBody != null) {
                writer.append("--" + BOUNDARY).append(CRLF);
                writer.append("Content-Disposition: form-data; name=\"json\"").append("\r\n\r\n" + mRequestBody + "\r\n")
                        .flush();
            }

            // A null list sends only the JSON field, if any, and the closing boundary.
            if (fileToUploads != null) {
                addFilesToConnection(writer, output, fileToUploads, BOUNDARY);
            }

            // Each part already ends with its CRLF; the closing boundary ends every body, with or
            // without files.
            writer.append(TWO_HYPHEN + BOUNDARY + TWO_HYPHEN).append(CRLF)
                    .flush();

            // Closing the writer also closes output, so the next close has nothing left to do.
            writer.close();
            output.close();

            // As with plain POST, only 200 is accepted. For example, a 500 throws "Connection
            // Error 500".
            if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {

                InputStream in = new BufferedInputStream(httpUrlConnection.getInputStream());

                return Parser.readStream(in);

            } else {
                throw new Exception("Connection Error " + httpUrlConnection.getResponseCode());
            }

        } finally {

            httpUrlConnection.disconnect();
        }
    }

    /**
     * Writes one form part per entry that has a File or a path. Entries with neither are skipped
     * silently. A set File takes precedence over the path. Each part has a disposition line with
     * the upload name and file name, a Content-Type, a binary transfer-encoding line, a blank
     * line, the raw bytes and a CR LF.
     */
    private static void addFilesToConnection(PrintWriter writer,
                                             OutputStream output, List<FileToUpload> filesToUpload,
                                             String boundary) throws IOException {
        for (FileToUpload fileToUpload : filesToUpload) {
            if (fileToUpload.getFile() != null
                    || fileToUpload.getFilePath() != null) {

                File file;
                if (fileToUpload.getFile() == null) {
                    file = new File(fileToUpload.getFilePath());
                } else {
                    file = fileToUpload.getFile();
                }

                // The form field name is getUploadName, and a null upload name is written as the
                // text "null". The filename is the last path segment.
                writer.append(
                        TWO_HYPHEN + boundary + CRLF)
                        .append( // value
                                "Content-Disposition: form-data; name=\""
                                        + fileToUpload.getUploadName() + "\"; filename=\""
                                        + file.getName() + "\"").append(
                        CRLF);
                // The type is guessed from the file name's extension alone, and is plain bytes
                // when the extension is unknown.
                String contentType = URLConnection.guessContentTypeFromName(file.getName());
                writer.append(
                        "Content-Type: "
                                + (contentType != null ? contentType : "application/octet-stream"))
                        .append(CRLF);
                writer.append("Content-Transfer-Encoding: binary").append(CRLF);
                writer.append(CRLF).flush(); // Important!

                // Raw bytes go straight to output, after the writer was flushed just above.
                copyFileToOutputStream(file.getAbsolutePath(), output);

                output.flush(); // Important! Output cannot be closed.
                // Close is
                // called
                // outside
                // this method.
                writer.append(CRLF).flush();
                // Logs the path field, which is null when only a File was given.
                Logger.d("connection", "write file > " + fileToUpload.getFilePath());
            }
        }
    }

    /**
     * Streams the file in 4096-byte chunks; read returns -1 at end of file. Opening happens before
     * the try, so a missing file throws before any bytes are written.
     */
    private static void copyFileToOutputStream(String filePath,
                                               OutputStream output) throws IOException {
        FileInputStream inputStream = new FileInputStream(filePath);
        byte[] buffer = new byte[4096];
        int bytesRead = -1;
        try {
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
        } finally {
            // Closes the input even when writing to the connection fails.
            inputStream.close();
        }
    }

}
