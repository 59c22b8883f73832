/*
 * Writes one article's JSON to its file in the article cache directory on a background thread,
 * keyed by the article id given to the constructor. The task returns -1 when the input or id is
 * unusable, null when storage is short, and 0 once a write was attempted.
 */
package de.melbetia.app;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;

import org.json.JSONObject;

public class SaveArticleTask extends AsyncTask<JSONObject, Integer, Integer>{
	private DSPApplication application = null;
	private String articleId = null;

	public SaveArticleTask(DSPApplication application, String articleId){
		this.application = application;
		this.articleId = articleId;
	}

	@Override
	protected Integer doInBackground(JSONObject... jSONObjects) {
		if(!isCancelled() && jSONObjects!=null && jSONObjects.length==1 && application != null && articleId != null && !"".equals(articleId.trim())){
			JSONObject data = jSONObjects[0];
			FileOutputStream outputStream = null;
			File dir = Helper.getArticleCacheDir(application);
			
			if(data!=null){
				String text = data.toString();
				// Skips the write when the text needs more than 90% of usable space: with 10,000
				// bytes free, a 9,500-byte text returns null.
				if(text!=null && dir.getUsableSpace() * 0.9 < text.getBytes().length * 1){
					return null;
				}
			}
			
			File file = Helper.getArticleCacheFile(dir,articleId);
			try {
				// FileOutputStream replaces any earlier file for this id rather than appending to
				// it.
				outputStream = new FileOutputStream(file);
				OutputStreamWriter writer = new OutputStreamWriter(outputStream);
				writer.write(data.toString());
				writer.flush();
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
