import javax.microedition.lcdui.Graphics;

public final class Helix {
   /**
    * age is a short and never stops counting up while moving; it only matters below 36.
    */
   private short age;
   protected int posX;
   private int   speed;
   private byte  frame;

   protected int posY;
   protected boolean visible, moving, landed, dead;

   protected Helix(int x, int y) {
      posX = x;
      posY = y;
   }

   // Draw the Helix
   protected final void render(Graphics g) {
      // Cull outside
      if (posY + 22 > 0 && posY < 320) {
         // Wait for Moving
         if (!moving) {
            // After landing and before activation, age counts up while the frame cycles on every
            // call.
            if (landed) {
               age++;
               frame++;
               if (frame == 4) frame = 0;
            }
         } else {
            age++;
            // Parabolic trajectory
            if (age < 6) {
               posX += speed;
            } else if (age < 12) {
               posX += speed;
               posY += 1;
            } else if (age < 22) {
               posX += speed;
               posY += 2;
            } else {
               if (age < 36) posX += speed;
               posY += 3;
            }
         }
         visible = true;
         g.drawRegion(Assets.helix, 0, 16 * frame, 24, 16, 0, posX, posY, Graphics.TOP | Graphics.LEFT);
      }
      else {
         visible = false;
      }

      // Flag so we can free this object off screen
      if (posY >= 320) dead = true;
   }

   /**
    * Check if Helix collides with target.
    * 
    * @param x  the x coord of target
    * @param y  the y coord of target
    * @return  true if collided
    */
   protected final boolean collides(int x, int y) {
      // Collision
      if (!dead && !landed) {
         landed = ((posX + 13 > x) && (posX - 21 < x)
                && (posY + 7  > y) && (posY - 26 < y));
         // Resetting age here restarts the idle count used after a landing.
         if (landed) age = 0;
         return landed;
      }
      return false;
   }

   // Activate to start moving
   protected final void activate() {
      moving = true;
      age = 0;
      frame = 0;
      if (Assets.randomBool()) {
         speed = -2;
      } else {
         speed = 2;
      }
   }
}
