/*
 * Background task that removes old files from named cache directories and then records when the
 * next cleanup is due. doInBackground resolves each parameter to a directory through
 * Helper.getCacheDir and walks it with deleteFiles and deleteRecursive. Afterwards it stores the
 * due time in shared preferences.
 */
package de.melbetia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DeleteCacheFilesTask extends AsyncTask<String, Void, Void> {

    private DSPApplication application;

    public DeleteCacheFilesTask(DSPApplication application) {

        this.application = application;
    }

    @Override
    protected Void doInBackground(String... params) {

        // With no application or no names, nothing is deleted and the due time is not written.
        if(application!=null && params!=null && params.length > 0) {
            for (String param : params) {
                File cacheDir = Helper.getCacheDir(application, param);
                deleteFiles(cacheDir);
            }

            // Info: Nächste Bereinigung in 3 Tagen
            Calendar c = Calendar.getInstance();
            c.setTime(new Date());
            // The due time is now plus CLEAR_CACHE_INTERVAL calendar days, stored as epoch
            // milliseconds.
            c.add(Calendar.DATE, DSPApplication.CLEAR_CACHE_INTERVAL);

            SharedPreferences settings = application.getSharedPreferences("SharedPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putLong("SP_KEY_CLEANUP_CACHED_ARTICLES", c.getTimeInMillis());
            // commit blocks until the value is written; doInBackground runs off the main thread.
            editor.commit();
        }

        return null;
    }

    private void deleteFiles(File directory) {

        // Only the directory's contents are handled; the named directory itself is never deleted.
        if(directory.isDirectory()) {
            File[] files = directory.listFiles();
            for(File file : files) {
                deleteRecursive(file);
            }
        }
    }

    private void deleteRecursive(File directory) {

        if(directory.isDirectory()) {
            for(File fileInDirectory : directory.listFiles()) {
                deleteRecursive(fileInDirectory);
            }
            // File.delete fails on a directory that still holds files, so a subdirectory is
            // removed only when every file in it was old enough to go.
            directory.delete();
        }
        else {
            Date createdOn = new Date(directory.lastModified());
            long differenceInDays = Helper.diff(new Date(), createdOn, TimeUnit.DAYS);
            // Info: Files, die älter als 30 Tage sind, sollen gelöscht werden
            if(differenceInDays > 30L) {
                directory.delete();
            }
        }
    }

    protected void onProgressUpdate(Integer... values) {
    }

    protected void onPostExecute(Long result) {
    }


}
