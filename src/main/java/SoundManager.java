/**
 * Holds one Sound per path and plays clips by their index in paths, one at a time. play does
 * nothing while sound is disabled or the last clip is still running. setEnabled loads every clip
 * when turned on and unloads them when turned off, acting only when the state changes.
 */
public final class SoundManager {
   /** Filenames */
   private static final String[] paths = { "/jump.wav", "/destroy.wav", "/coin.wav", "/spring.wav", "/elastic.wav", "/powerup.wav" };

   /** Sound clips */
   private static final Sound[] clips = new Sound[paths.length];

   /**
    * A placeholder with no path is never loaded, so before the first play isPlaying is false.
    */
   private static Sound current = new Sound(null);

   private static boolean enabled;
   
   // ------------------------------------------------
   
   static {
      for (byte i = 0; i < paths.length; i++) {
         clips[i] = new Sound(paths[i]);
      }
   }
   
   protected static void play(int clipIdx) {
      if (!enabled || current.isPlaying()) return;
      (current = clips[clipIdx]).play();
   }

   protected static void setEnabled(boolean state) {
      if (state) {
         // Turn ON and load all if sound was Off
         if (!enabled) {
            enabled = true;
            for (byte i = 0; i < clips.length; i++) clips[i].load();
         }
      } else {
         // Turn OFF and unload all if sound was On
         if (enabled) {
            enabled = false;
            for (byte i = 0; i < clips.length; i++) clips[i].unload();
            current.unload();
         }
      }
   }
}
