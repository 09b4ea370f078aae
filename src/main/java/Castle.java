import javax.microedition.lcdui.Graphics;

public final class Castle {
   /**
    * Constructor arguments are ignored; the castle always starts at these fixed coordinates and is
    * moved from outside.
    */
   protected int posX = 88, posY = -39968;

   protected Castle(int startX, int startY) {}

   // Draw the Castle
   protected final void render(Graphics g) {
      // Draw
      if (posY + 70 > 0) {
         g.drawRegion(Assets.castle, 0, 0, 64, 64, 0, posX, posY, Graphics.TOP | Graphics.LEFT);
      }
   }

   /**
    * Check if Castle collides with target.
    * 
    * @param x  the x coord of target
    * @param y  the y coord of target
    * @return true if collided
    */
   protected final boolean collides(int x, int y) {
      // Visible?
      if (posY + 64 < 0) return false;
      // Collision
      if (posX - 5 < x && posX + 37 > x && posY - 5 < y && posY + 37 > y) {
         return true;
      } else {
         return false;
      }
   }
}
