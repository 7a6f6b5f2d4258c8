package com.renladex.gsoclient.Data;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Base of GSOWebCaller: a Service that works like Android's
 * IntentService. Intents are queued and handled one by one on one worker thread, and the
 * service stops itself when the queue is empty. It also honours the extras that
 * GSOWebCaller.createIntent writes: a "unique" call whose "group" still has a call queued is
 * dropped, and a call drops the queued calls of the group named by "clearsGroup" (-1 for none).
 * Only calls not yet started are dropped.
 */
public abstract class GSOIntentService extends Service {
	private final String _name;
	private final LinkedList<Intent> _pending = new LinkedList<Intent>();
	private Thread _worker = null;
	private int _lastStartId;
	
	public GSOIntentService(String name) {
		super();
		_name = name;
	}
	
	private Runnable worker = new Runnable() {
		@Override
		public void run() {
			while (true) {
				Intent intent;
				
				synchronized (_pending) {
					if (_pending.isEmpty()) {
						_worker = null;
						stopSelf(_lastStartId);
						return;
					}
					intent = _pending.removeFirst();
				}
				
				onHandleIntent(intent);
			}
		}
	};
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int group = intent.getIntExtra("group", -1);
		int clearsGroup = intent.getIntExtra("clearsGroup", -1);
		
		synchronized (_pending) {
			_lastStartId = startId;
			
			if (!(intent.getBooleanExtra("unique", false) && isQueued(group))) {
				if (clearsGroup != -1) {
					for (Iterator<Intent> it = _pending.iterator(); it.hasNext(); ) {
						if (it.next().getIntExtra("group", -1) == clearsGroup) {
							it.remove();
						}
					}
				}
				_pending.add(intent);
			}
			
			if (_worker == null) {
				_worker = new Thread(worker, "GSOIntentService[" + _name + "]");
				_worker.start();
			}
		}
		
		return START_NOT_STICKY;
	}
	
	// Called with the lock on _pending held
	private boolean isQueued(int group) {
		for (Intent queued : _pending) {
			if (queued.getIntExtra("group", -1) == group) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Runs on the worker thread, one intent at a time.
	 */
	protected abstract void onHandleIntent(Intent intent);
}
