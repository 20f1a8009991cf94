package com.belnorio.boukhater.coran.quran.alagate;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and tells the callback whether they are all gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onResult(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean success = true;
        // An empty list of paths deletes nothing and reports success.
        for(String path : paths)
        {
            File file = new File(path);
            // A file that is already gone counts as deleted.
            if(file.exists() && !file.delete())
                success = false;
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        // Runs on the main thread. A null callback is allowed.
        if(callback != null)
            callback.onResult(success);
    }
}
