/*
 * Saves the device ringer mode before switching it and puts the saved mode back later, guarding
 * both steps with the instance lock.
 */
package jp.velberia.kmsplus.block;

import android.content.Context;
import android.media.AudioManager;

public class RingerController {
  // -2 means no ringer mode has been saved
  private int savedRingerMode = -2;
  public static RingerController instance;

  public static RingerController getInstance() {
    if (instance == null)
      instance = new RingerController();
    return instance;
  }

  public void restoreRingerMode(Context context) {
    synchronized(this) {
      AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      if (audioManager == null)
        return;
      
      // Resetting to -2 afterwards makes a second restore do nothing; a second save before a
      // restore records the mode that the first save set.
      if (-2 != savedRingerMode)
        audioManager.setRingerMode(savedRingerMode);
      savedRingerMode = -2;
    }
  }

  public void saveAndSetRingerMode(Context context, int mode) {
    synchronized(this) {
      AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      if (audioManager == null)
        return;
      
      savedRingerMode = audioManager.getRingerMode();
      audioManager.setRingerMode(mode);
    }
  }
}
