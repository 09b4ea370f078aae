import javax.microedition.lcdui.Graphics;

public final class Elastic {
   private boolean hit, finished, stationary;
   private int     speed, minX, maxX, posX;
   private byte    tick, frame;

   protected int posY;
   protected boolean visible, offscreen;

   protected Elastic(int startX, int startY, int vX, int minRangeX, boolean isStationary) {
      posX = startX;
      posY = startY;
      speed = vX;
      minX = minRangeX;
      stationary = isStationary;
      // The range width is fixed: 210−34 = 176 pixels of travel from minX, the same as Spring.
      maxX = 210 - (34 - minX);
   }

   // Draw the Elastic
   protected final void render(Graphics g) {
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
         if (posY + 22 > 0) {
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
            g.drawRegion(Assets.elastic, 0, 16 * frame, 30, 16, 0, posX, posY, Graphics.TOP | Graphics.LEFT);
         }
         else {
            visible = false;
         }
      } else {
         offscreen = true;
      }
   }

   /**
    * Check if Elastic collides with target.
    * 
    * @param x  the x coord of target
    * @param y  the y coord of target
    * @return  true if collided
    */
   protected final boolean collides(int x, int y) {
      // Is Elastic available for collision?
      if (hit || offscreen) return false;

      // Collision
      hit = posX - 24 < x && posX + 17 > x && posY - 26 < y && posY - 16 > y;

      return hit;
   }
}
