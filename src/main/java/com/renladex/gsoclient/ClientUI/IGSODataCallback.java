/*
 * Callbacks a screen implements to hear of provider status changes, finished data calls with their
 * error result, server data changes, and requests to close itself.
 */
package com.renladex.gsoclient.ClientUI;

import com.renladex.gsoclient.Data.GSODataCall;
import com.renladex.gsoclient.Data.GSODataError;
import com.renladex.gsoclient.Data.IGSODataProvider;

public interface IGSODataCallback {
    public abstract void onStatusChanged(IGSODataProvider.STATUS status);

    public abstract void onGSODataChanged(GSODataCall call, GSODataError.ERROR error);

    public abstract void onGSOServerDataChanged();

    public abstract void finishActivity();
}
