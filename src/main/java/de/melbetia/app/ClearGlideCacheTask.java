/*
 * Clears Glide's disk cache on the AsyncTask background thread, which Glide requires for that
 * call. A null application makes the task do nothing.
 */
package de.melbetia.app;

import android.os.AsyncTask;

import com.bumptech.glide.Glide;

public class ClearGlideCacheTask extends AsyncTask<Void, Void, Void> {
	
  private DSPApplication application;

  public ClearGlideCacheTask(DSPApplication application) {
    this.application = application;
  }
 
  @Override
  protected Void doInBackground(Void... parrs) {
    
    if(application == null) return null;
    
    Glide.get(application).clearDiskCache();
    
    return null;
  }
}
