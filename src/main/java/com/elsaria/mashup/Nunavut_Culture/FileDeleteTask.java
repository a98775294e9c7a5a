/*
 * Deletes each given path on a background thread and hands the combined outcome to the callback on
 * the main thread.
 */
package com.elsaria.mashup.Nunavut_Culture;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given files in the background, then tells whether all of them are gone. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean result = true;
        for (String path : paths) {
            File file = new File(path);
            // A path counts as removed when delete succeeds or nothing exists there, so a missing
            // file plus a deleted one gives true; once any path fails, the result stays false.
            result &= file.delete() || !file.exists();
        }
        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        callback.onResult(result);
    }
}
