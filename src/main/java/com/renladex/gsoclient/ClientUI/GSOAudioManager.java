/*
 * A lazily created singleton that loads four sound clips from raw resources and plays the clip
 * matching an AUDIOCLIP value while sounds are enabled. createInstance must run before
 * getInstance, which otherwise returns null. Later createInstance calls ignore their context and
 * return the existing instance.
 */
package com.renladex.gsoclient.ClientUI;

import android.content.Context;

import com.renladex.gsoclient.R;

public class GSOAudioManager
{
  public enum AUDIOCLIP {CLICK, PLANTSEED, KILLPLANT, PURCHASEPLANT}

  /**
   * Public and mutable; createInstance sets it the first time it finds it null.
   */
  public static GSOAudioManager _singleton;

  private boolean _sounds = true;
  private AudioClip _killPlantAudio;
  private AudioClip _growAudio;
  private AudioClip _clickAudio;
  private AudioClip _buyPlantAudio;

  public static GSOAudioManager createInstance(final Context context)
  {
    if (_singleton == null)
    {
      _singleton = new GSOAudioManager();
      _singleton.init(context);
    }

    return _singleton;
  }

  public static GSOAudioManager getInstance()
  {
    return _singleton;
  }

  public void init(Context context)
  {
    _killPlantAudio = new AudioClip(context, R.raw.killplant);
    _growAudio = new AudioClip(context, R.raw.plantgrow);
    _clickAudio = new AudioClip(context, R.raw.clickclick);
    _buyPlantAudio = new AudioClip(context, R.raw.buyplant);
  }

  public void setPlaySounds(boolean sounds)
  {
    _sounds = sounds;
  }

  /**
   * Does nothing while sounds are off (they start on). Each enum value maps to exactly one clip.
   */
  public void play(AUDIOCLIP clip)
  {
    if (_sounds)
    {
      switch (clip)
      {
        case CLICK:
          _clickAudio.play();
          break;

        case PLANTSEED:
          _growAudio.play();
          break;

        case KILLPLANT:
          _killPlantAudio.play();
          break;

        case PURCHASEPLANT:
          _buyPlantAudio.play();
          break;
      }
    }
  }
}
