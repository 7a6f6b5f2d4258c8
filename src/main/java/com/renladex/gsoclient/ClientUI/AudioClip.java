/*
 * Wraps a MediaPlayer for one raw resource with play, stop, loop and release, tracking whether the
 * clip is playing so that play() does not restart a running clip. stop pauses instead of
 * resetting, so the next play resumes where the clip stopped. release frees the player, after
 * which play does nothing.
 */
package com.renladex.gsoclient.ClientUI;

import android.content.Context;
import android.media.MediaPlayer;

public class AudioClip {
	
	private String _name;
	private MediaPlayer _player;
	private boolean _playing = false;
	private boolean _loop = false;
	
	public AudioClip(Context context, int resId) {
		// The resource name is kept only for the error message in stop.
		_name = context.getResources().getResourceName(resId);
		_player = MediaPlayer.create(context, resId);
		// Completion clears _playing so play() can start the clip again; with looping on, it
		// restarts at once and stays playing.
		_player.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
			public void onCompletion(MediaPlayer mp) {
				_playing = _loop;
				if (_loop) {
					mp.start();
				}
			}});
	}
	
	synchronized public void play() {
		if(!_playing && _player != null) {
			_playing = true;
			_player.start();
		}
	}
	
	synchronized public void stop() {	
		try {
			_loop = false;
			if (_playing) {
				_playing = false;
				_player.pause();
			}			
		} catch(Exception ex) {
			System.err.println("AudioClip::stop " + _name + " " + ex.toString());
		}
	}
	
	synchronized public void loop() {
		_loop = true;
		_playing = true;
		_player.start();
	}
	
	public void release() {
		if (_player != null) {
			_player.release();
			_player = null;
		}
	}

}
