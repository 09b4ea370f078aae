/*
 * Animates one firework in two phases. First a rocket climbs from the bottom edge as a streak in
 * random colours. It then bursts into 30 particles that spread in a ring, shrink and finally fall.
 * After 60 burst frames, reset launches a new rocket. render advances the animation one step on
 * each call.
 */
import javax.microedition.lcdui.Graphics;

public final class Fireworks {
   private float xs[], ys[];
   private byte timer, size;
   private short originX, originY;
   private boolean exploding;

   protected Fireworks() {
      // Each array holds one offset per particle from the burst origin, 30 in all.
      xs = new float[30];
      ys = new float[30];

      reset();
   }

   protected final void render(Graphics g) {
      if (!exploding) {
         g.setColor(Assets.randomInt(256), Assets.randomInt(256), Assets.randomInt(256));
         g.fillRect(originX, originY, 3, size + 1);

         // The rocket rises by its current size, so it slows as it climbs: 6 pixels per frame at
         // first, down to 1 above y 40.
         originY -= size;
         if      (originY <  40) { size = 1; }
         else if (originY <  60) { size = 2; }
         else if (originY < 110) { size = 3; }
         else if (originY < 170) { size = 4; }
         else if (originY < 240) { size = 5; }

         // Bursts only above y 160, with a 1 in 32 chance each frame, and always bursts once it
         // climbs above y 32.
         if (originY < 160 && (Assets.randomInt(32) == 0 || originY < 32)) exploding = true;
      }
      else {
         timer++;
         if (timer == 60) reset();

         // Fade size
         if      (timer < 15) { size = 4; }
         else if (timer < 30) { size = 3; }
         else if (timer < 45) { size = 2; }
         else if (timer < 60) { size = 1; }

         // Original positions X and Y
         for (byte i = 0; i < 30; i++) {
            // Explosion
            xs[i] += Math.cos(Math.toRadians(i * 12));
            // Particle i moves along angle i * 12 degrees, so the 30 particles cover a full circle
            // and each moves one pixel per frame.
            ys[i] += Math.sin(Math.toRadians(i * 12));

            // Gravity
            if (timer > 35) ys[i] += 1.75f;

            g.setColor(Assets.randomInt(256), Assets.randomInt(256), Assets.randomInt(256));
            g.fillRect((int)(xs[i] + originX), (int)(ys[i] + originY), size, size);
         }
      }
   }

   private void reset() {
      timer    = 0;
      size     = 6;
      exploding = false;

      originX = (short)Assets.randomRange(30, 210);
      originY = 320;

      // Clears the particle offsets so the next burst starts at its origin.
      for (byte i = 0; i < 30; i++) {
         xs[i] = 0;
         ys[i] = 0;
      }
   }
}
