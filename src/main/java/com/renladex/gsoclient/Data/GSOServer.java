package com.renladex.gsoclient.Data;

public class GSOServer {

	
	public enum SERVER{
		PRODUCTION,
		TEST,
		LOCAL		
	}
	
	private static GSOServer _instance = null;

	private SERVER _server = SERVER.PRODUCTION;
	private SERVER _lastServer = SERVER.PRODUCTION;
		
	
	private final static String production_base_url = "https://api.example";

	
	private final static String test_base_url = "http://test-api.example";
	// A local server is named by the setting gso.local.url (the start and the tests point it at the
	// stand-in game server on this machine).
	private final static String local_base_url = System.getProperty("gso.local.url", "http://10.0.2.2:4000");
	
	
	 public static GSOServer getInstance() {
             if (GSOServer._instance == null)
            	 GSOServer._instance = new GSOServer();
             return GSOServer._instance;
         }

	 
	
	 
	 //returns true if server has just changed
	 public boolean serverChanged(){
		 // Reports each change only once: it copies _server into _lastServer, so a second call
		 // returns false until the server changes again.
		 if (_server != _lastServer){
			 _lastServer = _server;
			 return true;
		 }
		 
		 return false;
	 }
	 
	 
	 public String serverBaseUrl(){
		String url = "";
		switch (_server) {
		case PRODUCTION:
			url = production_base_url;
			break;
		case TEST:
			url = test_base_url;
			break;
		case LOCAL:
			url = local_base_url;
			break;
		// Any SERVER value without its own case gets the test URL.
		default:
			url = test_base_url;
		}
		
		 return url;
	 }
	 
	 //returns whether server changed as a result
	 public boolean setServer(SERVER serv){
		 _server = serv;
		 
		 // Setting the same server again returns false.
		 return serverChanged();
	 }
	
	 public SERVER getServer(){		 
		 return _server;
	 }
}
