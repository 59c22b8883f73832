/*
 * Writes one match's JSON object to the match cache on a background thread, one file per match id.
 * The task returns -1 when the arguments are rejected, null when storage is short, and 0 after the
 * write was tried.
 */
package de.melbetia.app;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.json.JSONObject;

public class SaveMatchTask extends AsyncTask<JSONObject, Integer, Integer>{
	private DSPApplication application = null;
	private String matchId = null;

	public SaveMatchTask(DSPApplication application, String matchId){
		this.application = application;
		this.matchId = matchId;
	}

	@Override
	protected Integer doInBackground(JSONObject... jSONObjects) {
        // The id must contain a non-space character, since it names the cache file.
        if(!isCancelled() && jSONObjects!=null && jSONObjects.length==1 && application != null && matchId != null && !"".equals(matchId.trim())){
            JSONObject data = jSONObjects[0];
            FileOutputStream outputStream = null;
            File dir = Helper.getMatchCacheDir(application);
                        if(data!=null){
                String text = data.toString();
                // The text may use at most 90% of usable space; e.g. 1,000 bytes free allows up to
                // 900.
                if(text!=null && dir.getUsableSpace() * 0.9 < text.getBytes().length * 1){
                return null;
            }
        }
        File file = Helper.getMatchCacheFile(dir,matchId);
        try {
        // Any earlier file for this match id is truncated and replaced.
        outputStream = new FileOutputStream(file);
        OutputStreamWriter writer = new OutputStreamWriter(outputStream);
        writer.write(data.toString());
        writer.flush();
        // Closing the writer closes the underlying stream too; the finally block repeats the close
        // for the path where an exception came first.
        writer.close();
        }
        catch (Exception e) {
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
