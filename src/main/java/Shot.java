/*
 * Moves a projectile in a straight line toward a target point at 10 pixels per frame, cycling
 * through three animation frames. launch sets the start, the velocity and active. render moves and
 * draws the shot until it passes the left, right or top edge. collides clears active on a hit.
 */
import javax.microedition.lcdui.Graphics;

public final class Shot {
   private float posX, posY;
   private float velocityX, velocityY;
   private int targetX, targetY;
   private byte frame, tick;

   protected boolean active;

   // Launch the shot!
   protected final void launch(int startX, int startY, int destX, int destY) {
      posX = startX;
      posY = startY;
      targetX = destX;
      targetY = destY;

      // The velocity is the unit direction to the target times 10: from (0, 0) to (30, 40) the
      // distance is 50, giving (6, 8).
      final float deltaX = Math.abs(targetX - posX);
      final float deltaY = Math.abs(targetY - posY);

      final float distance = (float)Math.sqrt(deltaX * deltaX + deltaY * deltaY);

      if (targetX > posX) {
         velocityX =  (deltaX / distance) * 10;
      } else {
         velocityX = -(deltaX / distance) * 10;
      }

      if (targetY > posY) {
         velocityY =  (deltaY / distance) * 10;
      } else {
         velocityY = -(deltaY / distance) * 10;
      }

      // A random starting frame keeps shots fired together from animating in step.
      frame = (byte)Assets.randomInt(3);
      tick = 0;
      active = true;
   }

   // Draw the Shot
   protected final void render(Graphics g) {
      if (active) {
         tick++;
         if ((tick % 2) == 0) {
            frame++;
            if (frame == 3) frame = 0;
         }

         posX += velocityX;
         posY += velocityY;

         // The shot is still drawn on the frame it goes inactive.
         if (posX + 12 < 0 || posX > 240 || posY + 12 < 0) active = false;

         g.drawRegion(Assets.shot, 12 * frame, 0, 12, 12, 0, (int)posX, (int)posY, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Check if Shot collides with target.
    * 
    * @param x  the x coord of target
    * @param y  the y coord of target
    * @return true if collided
    */
   protected final boolean collides(int x, int y) {
      if (active
            && posX + 9 > x && posX - 27 < x
            && posY + 9 > y && posY - 27 < y
      ) {
         // A hit ends the shot, so it can register only one collision.
         active = false;
         return true;
      }
      return false;
   }
}
