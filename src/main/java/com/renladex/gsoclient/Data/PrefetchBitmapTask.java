/*
 * Fetches each URL in the first list passed to execute() through
 * GSODataImageProvider.bitmapForUrl(url, false) on a background thread and discards the results.
 * It then broadcasts URI_DOWNLOADED from onPostExecute() to signal that the batch has finished.
 */
package com.renladex.gsoclient.Data;

import android.content.Intent;
import android.os.AsyncTask;

import com.renladex.gsoclient.ClientUI.GSOClient;

import java.util.List;

public class PrefetchBitmapTask extends AsyncTask<List<String>, Void, Void> {

    public static final String URI_DOWNLOADED = "com.renladex.gsoclient.URI_DOWNLOADED";

    protected Void doInBackground(List<String>... listOfListsOfUris) {

        List<String> listOfUris = listOfListsOfUris[0];

        // A null list skips the loop, but the broadcast is still sent.
        if(listOfUris != null) {
            for(String s : listOfUris) {
                GSODataImageProvider.getInstance().bitmapForUrl(s, false);
            }
        }

        return null;
    }

    protected void onPostExecute(Void v) {

        Intent intent = new Intent(URI_DOWNLOADED);
        GSOClient.getInstance().sendBroadcast(intent);

    }

}
