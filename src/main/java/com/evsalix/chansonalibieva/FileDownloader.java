/*
 * Fetches a URL into a file path over HTTP and reports each step as a local broadcast:
 * DOWNLOADING, then PROGRESS for each chunk, then DOWNLOADED or ERROR. Request options can skip a
 * file that already exists, set the Accept header and refuse given MIME types. Because each
 * broadcast copies the request's extras, receivers can match it to their own request.
 */
package com.evsalix.chansonalibieva;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH. Every broadcast carries all the request's extras.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    private void send(Intent request, String event, String message, long progress, long total) {
        Intent intent = new Intent("com.example.musicapp.FileDownloader.broadcast." + event);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        if (message != null) {
            intent.putExtra("com.example.musicapp.extra.ERROR_MESSAGE", message);
        }
        // Byte counts are added only to PROGRESS events.
        if ("PROGRESS".equals(event)) {
            intent.putExtra("com.example.musicapp.extra.PROGRESS_BYTES", progress);
            intent.putExtra("com.example.musicapp.extra.TOTAL_BYTES", total);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        String from = request.getStringExtra("com.example.musicapp.extra.FROM_URI");
        File file = new File(request.getStringExtra("com.example.musicapp.extra.TO_PATH"));
        // Without OVERWRITE an existing file counts as done, and DOWNLOADED is sent with no
        // network request.
        if (!request.getBooleanExtra("com.example.musicapp.extra.OVERWRITE", false) && file.exists()) {
            send(request, "DOWNLOADED", null, 0, 0);
            return;
        }
        send(request, "DOWNLOADING", null, 0, 0);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = request.getStringExtra("com.example.musicapp.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 2xx, such as 404, takes the error path as an IOException.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code);
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.example.musicapp.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null) {
                // Parameters are dropped before comparing, and case is ignored, so audio/mpeg;
                // charset=x matches a refused Audio/MPEG.
                String mime = type.split(";")[0].trim();
                for (String refused : unacceptable) {
                    if (refused.equalsIgnoreCase(mime)) {
                        throw new IOException("Unacceptable content type " + mime);
                    }
                }
            }
            // -1 when the server sends no length, and receivers get that as TOTAL_BYTES.
            long total = connection.getContentLengthLong();
            long received = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    received += n;
                    // One PROGRESS broadcast per read of up to 8192 bytes, so a 1 MB file sends at
                    // least 128.
                    send(request, "PROGRESS", null, received, total);
                }
            }
            send(request, "DOWNLOADED", null, 0, 0);
        } catch (IOException e) {
            // Removes the partial file; with OVERWRITE set, a file that was already at this path
            // is removed as well.
            file.delete();
            // The message is the exception's toString, for example java.io.IOException: HTTP 404.
            send(request, "ERROR", e.toString(), 0, 0);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
