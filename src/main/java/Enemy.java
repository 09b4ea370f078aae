import javax.microedition.lcdui.Graphics;

public final class Enemy {
   protected int    posX;
   // Signed horizontal speed of the alive enemy
   private int speedX;
   private byte frame, direction, tick;

   protected int     posY;
   protected boolean dead, visible;

   protected Enemy(int x, int y) {
      posX      = x;
      posY      = y;
      // Direction becomes 0 or 2, the sprite transform values; 0 pairs with leftward speed and 2
      // with rightward speed.
      direction = (byte)(Assets.randomInt(2) << 1);
      // Speed is 1 or 2 pixels per frame, negated for leftward movement.
      speedX   = Assets.randomRange(1, 2);
      if (direction == 0) speedX = -speedX;
   }

   // Draw the Enemy
   protected final void render(Graphics g) {
      // Only update and draw while within the screen rows
      if (posY + 36 > 0 && posY < 320) {
         // Animate only if alive
         if (!dead) {
            tick++;
            // Frames 0..3 change every sixth tick; frame 4 is reserved for the dead pose set by
            // kill().
            if ((tick % 6) == 0) frame++;
            if (frame == 4) { 
               frame = 0;
               tick = 0;
            }

            posX += speedX;

            // To the LEFT
            if (posX < 0)
            {
               speedX = -speedX;
               posX = 0;
               direction = 2;
            }
            
            // To the RIGHT
            if (posX > 210)
            {
               speedX = -speedX;
               posX = 210;
               direction = 0;
            }

         // Dead
         }
         else {
            // tick is a byte, so capping at 127 stops wraparound to negative, which would restart
            // the fall phases.
            if (tick < 127) tick++; // Limit so we never overflow
            // Fall phases: drift for 6 ticks, then sink 1 per tick, then sink 2; horizontal drift
            // stops after 18 ticks.
            if (tick < 6) {
               posX += speedX;
            } else if (tick < 12) {
               posX += speedX;
               posY += 1;
            } else {
               if (tick < 18) posX += speedX;
               posY += 2;
            }
         }

         // Draw
         visible = true;
         g.drawRegion(Assets.enemy, 30 * frame, 0, 30, 30, direction, posX, posY, Graphics.TOP | Graphics.LEFT);
      } else {
         visible = false;
      }
   }

   /**
    * Check if Enemy collides with target.
    * 
    * @param x  the x coord of target
    * @param y  the y coord of target
    * @return true if collided
    */
   protected final boolean collides(int x, int y) {
      if (!dead && visible) {
         if (posX + 20 > x && posX - 22 < x && posY + 13 > y && posY - 25 < y) {
            return true;
         } else {
            return false;
         }
      }
      return false;
   }

   /** Kills the Enemy */
   protected final void kill() {
      dead = true;
      frame = 4;

      // Rotate the sprite for the falling animation
      if (speedX < 0) {
         direction = 3;
      } else {
         direction = 1;
      }

      tick = 0;
   }
}
