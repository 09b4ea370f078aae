import javax.microedition.lcdui.Graphics;

public final class Powerup {
   private short scrolled;
   private int   posX;
   private byte  frame, tick;

   protected int     posY;
   protected boolean alive;
   
   private boolean movingRight, movingDown;

   protected final void renderScrolling(Graphics g, int distance) {
      // scrolled is a short, so the running total must stay below 32767 or it wraps negative and
      // the powerup bounces again.
      scrolled += distance;

      tick++;
      if ((tick % 5) == 0) {
         frame++;
         if (frame == 4) frame = 0;
      }

      if (movingRight) {
         posX += 3;
      } else {
         posX -= 3;
      }

      if (movingDown) {
         posY += 3;
      } else {
         posY -= 3;
      }

      // Movement clamping to bounds
      if (scrolled < 1000) {
         // Right
         if (posX + 14 + 6 + 3 > 240) movingRight = false;
         if (posX - 6 - 3 <   0) movingRight = true;

         // Down
         if (posY + 14 + 6 + 3 > 320) movingDown = false;
         if (posY - 6 - 3 <   0) movingDown = true;
      } else {
         // Destroy when out of the screen bounds
         if (posX > 240 || posX + 14 < 0 || posY > 320 || posY + 14 < 0) {
            alive = false;
         }
      }

      g.drawRegion(Assets.powerup, 14 * frame, 0, 14, 14, 0, posX, posY, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Check if the Powerup collides with a target.
    * 
    * @param x  the x coord of target
    * @param y  the y coord of target
    * @return true if collided
    */
   protected final boolean collides(int x, int y) {
      // Collision
      if (posX + 4 > x && posX - 24 < x && posY + 4 > y && posY - 24 < y) {
         return true;
      } else {
         return false;
      }
   }

   // Reset Powerup
   protected final void reset() {
      alive = true;
      movingRight = Assets.randomBool();
      movingDown = true;

      tick = 0;
      scrolled = 0;

      // 226 = 240 − 14, which keeps the 14-pixel sprite's start fully on screen.
      posX = Assets.randomInt(226);
      posY = 3;
      frame = (byte)Assets.randomInt(4);
   }
}
