/*
 * Loads each game image once into shared static fields and supplies the random helpers used across
 * the game. The constructor fills the image fields, so it has to run before anything draws them;
 * Jumpy constructs it first. Every helper draws from one shared Random.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Image;

public final class Assets {
   private static final Random random = new Random();

   protected static Image background, title, actor, shield, powerup, shot,
                           enemy, coin, spring, elastic, helix, platform,
                           castle;

   /**
    * Assigns static fields, so constructing again reloads every image; an image that fails to load
    * is left null.
    */
   protected Assets() {
      background = loadImage("/g1");
      title      = loadImage("/title.png");
      actor      = loadImage("/actor.png");
      shield     = loadImage("/shield.png");
      powerup    = loadImage("/powerup.png");
      shot       = loadImage("/shot.png");
      enemy      = loadImage("/enemy.png");
      coin       = loadImage("/coin.png");
      spring     = loadImage("/spring.png");
      elastic    = loadImage("/elastic.png");
      helix      = loadImage("/helix.png");
      platform   = loadImage("/platform.png");
      castle     = loadImage("/castle.png");
   }

   /**
    * range must be positive, because Random.nextInt throws for zero or a negative bound.
    */
   protected static int randomInt(int range) {
      return random.nextInt(range);
   }
   
   protected static boolean randomBool() {
      // nextInt(2) returns 0 or 1 with equal odds, so each result is equally likely.
      if (random.nextInt(2) == 0) {
         return true;
      } else {
         return false;
      }
   }

   protected static Image loadImage(String fileName) {
      try {
         return Image.createImage(fileName);
      } catch (IOException ex) {
         return null;
      }
   }
   
   // Return a random integer between min and max, inclusive
   protected static int randomRange(int min, int max) {
      // For min 30 and max 210 this is nextInt(181), which gives 0 to 180, shifted to 30 to 210.
      return random.nextInt(max - min + 1) + min;
   }
}
