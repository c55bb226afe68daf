/*
 * Runs one File.delete on AsyncTask's background thread and hands the boolean result to an
 * optional callback on the main thread.
 */
package com.daldavan.thomasarya.relademicinta;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and tells the callback on the main thread.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean>
{
  public interface DeleteCallback
  {
    void onDeleteResult (boolean deleted);
  }

  private final DeleteCallback callback;

  public AsyncFileDeleter (DeleteCallback callback)
  {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground (String... paths)
  {
    // Only the first path is used; the result is false when the file is missing or cannot be
    // removed.
    return new File(paths[0]).delete();
  }

  @Override
  protected void onPostExecute (Boolean deleted)
  {
    if (callback != null) {
      callback.onDeleteResult(deleted);
    }
  }
}
