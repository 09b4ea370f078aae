/*
 * Wraps one WAV resource in a media player. load creates and prefetches the player, play starts
 * it, isPlaying reports whether it is running, and unload closes it and drops it. Load errors are
 * ignored and player stays null, so play does nothing and isPlaying returns false.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class Sound {
   private final String path;

   private Player player;

   protected Sound(String path) {
      this.path = path;
   }

   // Load resources for the clip
   protected final void load() {
      // If already loaded
      if (player != null) return;

      try {
         // The path is resolved as a class resource, so a leading slash means the root of the
         // application archive.
         player = Manager.createPlayer(this.getClass().getResourceAsStream(path), "audio/x-wav");
         // Prefetch acquires resources
         player.prefetch();
      } catch (IOException e) {
      } catch (MediaException e) {}
   }

   // Close player when not needed
   protected final void unload() {
      // If not loaded
      if (player == null) return;

      player.close();
      // Clearing the reference lets a later load build a new player.
      player = null;
   }

   // Currently playing?
   protected final boolean isPlaying() {
      if (player == null) {
         return false;
      } else {
         return player.getState() == Player.STARTED;
      }
   }

   // Play clip
   protected final void play() {
      if (player != null) {
         try {
            // Prefetches again if the player is still unrealized before starting it.
            if (player.getState() == Player.UNREALIZED) player.prefetch();
            player.start();
         } catch (MediaException e) {}
       }
   }
}
