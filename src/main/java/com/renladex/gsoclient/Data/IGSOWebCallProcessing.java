/*
 * Gives the web caller its login and current data, and receives the saved raw response, the parsed
 * data and the final error code.
 */
package com.renladex.gsoclient.Data;

public interface IGSOWebCallProcessing {
	public GSODataError.ERROR webCallComplete(GSODataCall call, GSOServerDataCollection data);
	public void saveWebResult(GSODataCall call, GSODataError.ERROR error, String response);
	public void onPostExecute(GSODataCall call, GSODataError.ERROR error);
	public String name();
	public String password();
	public GSOServerDataCollection data();
}
