/*
 * Records cancel times on the main thread in onStartCommand and runs each download request later
 * on the worker thread in onHandleIntent. The two sides share only the concurrent cancels map.
 * Before any byte is written, a request passes a cancel check, an HTTP request with an optional
 * Accept header, a status check and a content type check. It then streams into the target file,
 * sending a PROGRESS broadcast per chunk. Every request ends in exactly one of CANCELLED, ERROR or
 * DOWNLOADED, sent through the local broadcast manager under BROADCAST plus that name.
 */
package com.daldavan.thomasarya.relademicinta;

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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time. Every broadcast carries the request's
 * extras. action.CANCEL stops a running or queued download of its URI that was requested before
 * the cancel's TIMESTAMP.
 */
public class FileDownloader extends IntentService
{
  private static final String ACTION_CANCEL = "com.example.audioapp.FileDownloader.action.CANCEL";
  private static final String BROADCAST = "com.example.audioapp.FileDownloader.broadcast.";

  /**
   * Time of the last cancel of each URI.
   */
  private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();

  public FileDownloader ()
  {
    super("FileDownloader");
  }

  /**
   * Runs on the main thread before the request is queued, so a cancel reaches the running download.
   */
  @Override
  public int onStartCommand (Intent intent, int flags, int startId)
  {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      String fromURI = intent.getStringExtra("com.example.audioapp.extra.FROM_URI");
      if (fromURI != null) {
        // Without a TIMESTAMP extra the cancel takes the current time, so it covers every request
        // of that URI already made. A later cancel of the same URI replaces the earlier time.
        cancels.put(fromURI, intent.getLongExtra("com.example.audioapp.extra.TIMESTAMP",
            System.currentTimeMillis()));
      }
    }
    // Cancel intents are passed on and queued like any other request, and onHandleIntent drops
    // them.
    return super.onStartCommand(intent, flags, startId);
  }

  private boolean isCancelled (Intent request)
  {
    Long cancelTime = cancels.get(request.getStringExtra("com.example.audioapp.extra.FROM_URI"));
    // A request with no TIMESTAMP counts as 0, so any recorded cancel of its URI stops it. A
    // request stamped 1000 survives a cancel at 999 but not one at 1000.
    return (cancelTime != null
        && request.getLongExtra("com.example.audioapp.extra.TIMESTAMP", 0) <= cancelTime);
  }

  private void broadcast (Intent request, String name, String errorMessage)
  {
    Intent in = new Intent(BROADCAST + name);
    in.addCategory(Intent.CATEGORY_DEFAULT);
    // Copies all of the request's extras, so receivers can match a broadcast to its FROM_URI and
    // TO_PATH.
    in.putExtras(request);
    if (errorMessage != null) {
      in.putExtra("com.example.audioapp.extra.ERROR_MESSAGE", errorMessage);
    }
    LocalBroadcastManager.getInstance(this).sendBroadcast(in);
  }

  @Override
  protected void onHandleIntent (Intent request)
  {
    if (request == null || ACTION_CANCEL.equals(request.getAction())) {
      return;
    }
    // A download cancelled while still queued is stopped here, before any connection is opened or
    // file created.
    if (isCancelled(request)) {
      broadcast(request, "CANCELLED", null);
      return;
    }
    File toFile = new File(request.getStringExtra("com.example.audioapp.extra.TO_PATH"));
    HttpURLConnection conn = null;
    try {
      conn = (HttpURLConnection) new URL(
          request.getStringExtra("com.example.audioapp.extra.FROM_URI")).openConnection();
      String accept = request.getStringExtra("com.example.audioapp.extra.ACCEPT_HEADER");
      if (accept != null) {
        conn.setRequestProperty("Accept", accept);
      }
      int code = conn.getResponseCode();
      // Only codes of 400 and up count as failures; the response body is then never read and no
      // file is created.
      if (code >= 400) {
        broadcast(request, "ERROR", "HTTP " + code + " " + conn.getResponseMessage());
        return;
      }
      String type = conn.getContentType();
      // Parameters after the first semicolon are dropped, so "audio/wav; rate=x" compares as
      // "audio/wav", and a missing type compares as "".
      type = (type == null ? "" : type.replaceAll(";.*$", "").trim());
      ArrayList<String> refused = request.getStringArrayListExtra(
          "com.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES");
      if (refused != null && refused.contains(type)) {
        broadcast(request, "ERROR", "unacceptable type " + type);
        return;
      }
      // This is -1 when the server sends no length, and it is passed on unchanged as TOTAL_BYTES.
      long total = conn.getContentLength();
      broadcast(request, "DOWNLOADING", null);
      toFile.getParentFile().mkdirs();
      long done = 0;
      boolean cancelled = false;
      try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
        byte[] buffer = new byte[16384];
        // The cancel check runs before each read, so a cancel takes effect within one 16384-byte
        // chunk. cancelled records whether the loop stopped for that reason rather than at the end
        // of the stream.
        for (int n; !(cancelled = isCancelled(request)) && (n = in.read(buffer)) > 0; ) {
          out.write(buffer, 0, n);
          done += n;
          // Each progress broadcast is built on a copy of the request, so the request itself never
          // carries PROGRESS_BYTES into the final broadcast.
          Intent progress = new Intent(request);
          progress.putExtra("com.example.audioapp.extra.PROGRESS_BYTES", done);
          progress.putExtra("com.example.audioapp.extra.TOTAL_BYTES", total);
          broadcast(progress, "PROGRESS", null);
        }
      }
      if (cancelled) {
        // A cancelled download removes its partial file before reporting.
        toFile.delete();
        broadcast(request, "CANCELLED", null);
      } else {
        broadcast(request, "DOWNLOADED", null);
      }
    } catch (IOException | RuntimeException e) {
      // Any failure, including one from a read partway through, removes whatever was written; a
      // null exception message is sent as "null".
      toFile.delete();
      broadcast(request, "ERROR", String.valueOf(e.getMessage()));
    } finally {
      if (conn != null) {
        conn.disconnect();
      }
    }
  }
}
