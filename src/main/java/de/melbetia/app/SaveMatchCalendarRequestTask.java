/*
 * Stores the JSON array for a match calendar on disk in a background task, naming the file after
 * the date passed to the constructor. The task returns -1 for rejected arguments, null when usable
 * space is short, and 0 after the write attempt.
 */
package de.melbetia.app;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.json.JSONArray;

public class SaveMatchCalendarRequestTask extends AsyncTask<JSONArray, Integer, Integer>{
	private DSPApplication application = null;
	private String date = null;

	public SaveMatchCalendarRequestTask(DSPApplication application, String date){
		this.application = application;
		this.date = date;
	}

    @Override
    protected Integer doInBackground(JSONArray... jsonArrays) {
        // Requires exactly one non-null array and a non-blank date; otherwise nothing is written.
        if(!isCancelled() && jsonArrays!=null && jsonArrays.length==1 && jsonArrays[0]!=null && application != null && date != null && !"".equals(date.trim())) {
            JSONArray data = jsonArrays[0];
            FileOutputStream outputStream = null;
            File dir = Helper.getMatchCalendarCacheDir(application);
                        if(data!=null){
                String text = data.toString();
                // Requires the text to fit within 90% of the directory's usable space; a 500-byte
                // array needs at least about 556 bytes free.
                if(text!=null && dir.getUsableSpace() * 0.9 < text.getBytes().length * 1){
                return null;
            }
        }
        // The file name comes from the date, so a second save for the same date replaces the
        // first.
        File file = Helper.getMatchCalendarCacheFile(dir,date);
        try {
        outputStream = new FileOutputStream(file);
        OutputStreamWriter writer = new OutputStreamWriter(outputStream);
        writer.write(data.toString());
        writer.flush();
        writer.close();
        }
        catch (Exception e) {
        // A failed write is only logged; the method still reaches return 0, so callers cannot tell
        // it apart from success.
        Log.d("save ",e.toString());
        } finally{
        if (outputStream != null) {
        try {
        outputStream.close();
        }
        catch (IOException e) {
        Log.e("Exception", "File write failed: " + e.toString());
        }
        }
        }
        return 0;

        }

		return -1;
    }

	@Override
	protected void onProgressUpdate(Integer... values) {

	}

	protected void onPostExecute(Long result) {

	}

}
