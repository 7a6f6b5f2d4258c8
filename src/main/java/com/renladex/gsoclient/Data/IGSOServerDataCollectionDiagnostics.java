/*
 * Two diagnostic hooks for a data collection: a boolean check and a dump.
 */
package com.renladex.gsoclient.Data;

public interface IGSOServerDataCollectionDiagnostics {  
	public boolean validate();
	public void dump();
}
