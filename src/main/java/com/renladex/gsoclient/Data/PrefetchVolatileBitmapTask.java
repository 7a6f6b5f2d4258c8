/*
 * Runs GSODataImageProvider.downloadBitmapIfNeeded(url, true) on a background thread for each URL
 * of the first list passed to execute(). It then broadcasts VOLATILE_URI_DOWNLOADED once all the
 * calls have returned.
 */
package com.renladex.gsoclient.Data;

import android.content.Intent;
import android.os.AsyncTask;

import com.renladex.gsoclient.ClientUI.GSOClient;

import java.util.List;

public class PrefetchVolatileBitmapTask extends AsyncTask<List<String>, Void, Void> {

    public static final String VOLATILE_URI_DOWNLOADED = "com.renladex.gsoclient.VOLATILE_URI_DOWNLOADED";

    protected Void doInBackground(List<String>... listOfListsOfUris) {

        List<String> listOfUris = listOfListsOfUris[0];

        if(listOfUris != null) {
            for(String s : listOfUris) {
                GSODataImageProvider.getInstance().downloadBitmapIfNeeded(s, true);
            }
        }

        return null;
    }

    /**
     * onPostExecute() runs on the main thread after the whole loop, and it runs even when the list
     * was null.
     */
    protected void onPostExecute(Void v) {
        Intent intent = new Intent(VOLATILE_URI_DOWNLOADED);
        GSOClient.getInstance().sendBroadcast(intent);
    }

}
