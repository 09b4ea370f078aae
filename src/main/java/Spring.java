import javax.microedition.lcdui.Graphics;

public final class Spring {
   private boolean hit, finished, stationary;
   private int     speed, minX, maxX, posX;
   private byte    tick, frame;

   protected int posY;
   protected boolean visible, offscreen;

   protected Spring(int startX, int startY, int vX, int minRangeX, boolean isStationary) {
      posX = startX;
      posY = startY;
      speed = vX;
      minX = minRangeX;
      stationary = isStationary;
      // The range width stays fixed: with minX 0 the max is 176, and the spring always has 220-44
      // pixels of travel.
      maxX = 220 - (44 - minX);
   }

   // Draw the Spring
   protected final void render(Graphics g) {
      // Once a spring falls below the screen it stops updating and is flagged offscreen
      // permanently.
      if (posY < 320) {
         // Movement
         if (!stationary) {
            posX += speed;

            if (posX < minX) {
               speed = -speed;
               posX = minX;
            }

            if (posX > maxX) {
               speed = -speed;
               posX = maxX;
            }
         }

         // Draw only on screen area
         if (posY + 32 > 0) {
            // Animate only when touched by Player. Last 2 frames
            if (!finished && hit) {
               tick++;
               if ((tick % 4) == 0) {
                  frame++;
                  if (frame == 3) {
                     frame = 2;
                     finished = true;
                  }
               }
            }
            visible = true;
            g.drawRegion(Assets.spring, 20 * frame, 0, 20, 26, 0, posX, posY, Graphics.TOP | Graphics.LEFT);
         }
         else {
            visible = false;
         }
      } else {
         offscreen = true;
      }
   }

   /**
    * Check if Spring collides with target.
    * 
    * @param x  the x coord of target
    * @param y  the y coord of target
    * @return true if collided
    */
   protected final boolean collides(int x, int y) {
      // Is Spring available for collision?
      if (finished || hit || offscreen) return false;

      // Collision
      hit = posX - 23 < x && posX + 11 > x && posY - 16 < y  && posY -  4 > y;

      return hit;
   }
}
