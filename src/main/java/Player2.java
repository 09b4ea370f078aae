/*
 * Moves and draws the player through a repeating jump. While active it rises with falling speed as
 * jumpTick grows. Once jumpTick passes 60 it switches to descending with rising speed. At or above
 * y 128 while not falling, it holds its position and sets scrolling instead. land, boost and
 * stopBoost only change flags and frames, which render reads on its next call.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The player character.
 */

public final class Player2 {
   private short tick;

   private boolean boosted, idle;
   private byte    frame;

   protected boolean falling, scrolling, active;
   protected byte  velocity, facing;
   protected int   jumpTick, posX = 104, posY = 160;

   protected Player2() {}

   /* Update and draw the player */
   protected final void render(Graphics g) {
      // Check for animation frame
      if (active) {
         // Boosting?
         if (boosted) {
            // Spring Boost Animation
            tick++;
            if ((tick % 2) == 0) {
               frame++;
               // During a boost the animation cycles frames 3 to 10, advancing every second call.
               if (frame == 11) frame = 3;
            }
         } else if (!idle) {
            frame = 0;
         }

         // Upwards Velocity
         if (jumpTick >= 0) { // Normal Jump
            // Starting from 0, the rise covers 4 pixels per frame up to jumpTick 20, then 3 up to
            // 35, 2 up to 57, then 1, and passes 60 after 25 frames.
            if      (jumpTick < 18) { velocity = 4; }
            else if (jumpTick < 34) { velocity = 3; }
            else if (jumpTick < 56) { velocity = 2; }
            else                    { velocity = 1; }
         } else if (jumpTick >= -45) { // Falling Off-Screen
            // A jumpTick from -45 to -1 gives speed 5; below -45 the previous velocity is kept.
            velocity = 5;
         }

         // In the scroll band posY stays fixed, but jumpTick still advances below, so the rise
         // still ends on time.
         if (posY <= 128 && !falling) { // Scroll
            scrolling = true;
         } else { // Move
            posY -= velocity;
            // When falling is set, posY drops by velocity twice, which doubles the rise speed.
            if (falling) posY -= velocity; // *2
            scrolling = false;
         }

         jumpTick += velocity;
         if (jumpTick > 60) {
            active = false;
            jumpTick = 0;
         }
      } else {
         // Downwards Velocity
         boosted = false;

         // Animate
         if (!idle) frame = 1;

         // The descent speeds up with time, 1 to 4 pixels per frame, and jumpTick keeps counting
         // from 0 after the rise reset it.
         if      (jumpTick < 6)  { velocity = 1; }
         else if (jumpTick < 18) { velocity = 2; }
         else if (jumpTick < 34) { velocity = 3; }
         else                    { velocity = 4; }

         jumpTick += velocity;
         posY += velocity;
      }

      // Draw
      g.drawRegion(Assets.actor, 32 * frame, 0, 32, 32, facing, posX, posY, Graphics.TOP | Graphics.LEFT);
   }

   // Land on platform
   protected final void land() {
      // Ends the jump and holds the landing frame; idle stops render from overwriting the frame.
      idle = true;
      active = false;
      frame = 2;
   }

   // Enable Spring Boost
   protected final void boost() {
      boosted = true;
      tick = 0;
      frame = 3;
   }

   // Stop the boost animation
   protected final void stopBoost() {
      frame = 0;
      boosted = false;
   }
}
