/*
 * Checks individual game objects directly: each test builds one, steps it frame by frame with
 * render calls on an off-screen 240×320 Graphics, and probes its collision methods at edge
 * coordinates. The MIDlet is started once in @BeforeClass and destroyed in @AfterClass, so the
 * tests share its record store and the static state of SaveData and BitmapFont.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/** The rules that the jobs rest on, in the game's own classes (the host started once for the art, the screen and the record store). */
public class RulesTest {
   private static Jumpy midlet;

   /**
    * Each test instance gets its own off-screen Graphics. What render draws is not checked here,
    * only how the object moves and what it reports.
    */
   private final Graphics g = Image.createImage(240, 320).getGraphics();

   @BeforeClass
   public static void startTheHost() {
      midlet = Host.start();
   }

   @AfterClass
   public static void endTheMidlet() throws Exception {
      MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
   }

   @Test
   public void platformLandsInAFourPixelWindowAndBreaksOnceTriggered() {
      Platform platform = new Platform(100, 200, true, true);
      // A platform at (100, 200) touches for y from 167 to 170 and x from 76 to 156, and nowhere
      // past those bounds.
      assertFalse(platform.touches(100, 171));
      assertTrue(platform.touches(100, 170));
      assertTrue(platform.touches(100, 167));
      assertFalse(platform.touches(100, 166));
      assertTrue(platform.touches(76, 170));
      assertFalse(platform.touches(75, 170));
      assertTrue(platform.touches(156, 170));
      assertFalse(platform.touches(157, 170));

      // Once triggered, this platform touches nothing and takes 24 render frames to be done.
      platform.trigger();
      assertFalse(platform.touches(100, 170));
      int frames = 0;
      while (!platform.done) {
         platform.render(g);
         frames++;
      }
      assertEquals(24, frames);

      // With both flags false, trigger and a frame of render leave posX at 100.
      Platform moving = new Platform(100, 200, false, false);
      moving.trigger();
      moving.render(g);
      assertEquals(100, moving.posX);
   }

   @Test
   public void coinIsCollectedOnceThenPlaysItsCollectFrames() {
      Coin coin = new Coin(100, 100);
      // A coin 9 pixels to the left misses. A hit counts once, then the collect animation runs 24
      // frames.
      assertFalse(coin.checkHit(109, 100));
      assertTrue(coin.checkHit(100, 100));
      assertFalse(coin.checkHit(100, 100));
      int frames = 0;
      while (!coin.done) {
         coin.render(g);
         frames++;
      }
      assertEquals(24, frames);
   }

   @Test
   public void springAndElasticAreHitOnce() {
      Spring spring = new Spring(100, 100, 0, 0, true);
      // A spring at y 100 collides at y 90 but not at 96, and only once.
      assertFalse(spring.collides(100, 96));
      assertTrue(spring.collides(100, 90));
      assertFalse(spring.collides(100, 90));

      // After one frame at y 320 the spring no longer collides.
      Spring fallen = new Spring(100, 320, 0, 0, true);
      fallen.render(g);
      assertFalse(fallen.collides(100, 310));

      Elastic elastic = new Elastic(100, 100, 0, 0, true);
      // An elastic at y 100 is hit at y 80 but not at 84, again only once.
      assertFalse(elastic.collides(100, 84));
      assertTrue(elastic.collides(100, 80));
      assertFalse(elastic.collides(100, 80));
   }

   @Test
   public void helixLandsOnceAndFallsAwayWhenActivated() {
      Helix helix = new Helix(100, 100);
      // A helix at (100, 100) is met at its own point but not 7 pixels lower, and only once.
      assertFalse(helix.collides(100, 107));
      assertTrue(helix.collides(100, 100));
      assertFalse(helix.collides(100, 100));

      helix.activate();
      // Once activated, 21 frames move the helix 26 down to y 126 and 42 sideways (2 per frame).
      // It is dead within 100 more frames.
      for (int i = 0; i < 21; i++) helix.render(g);
      assertEquals(126, helix.posY);
      assertEquals(42, Math.abs(helix.posX - 100));
      for (int i = 0; i < 100 && !helix.dead; i++) helix.render(g);
      assertTrue(helix.dead);
   }

   @Test
   public void enemyCollidesWhileAliveOnScreenAndFallsWhenKilled() {
      Enemy enemy = new Enemy(100, 100);
      // An enemy collides only after its first render, which may move posX, so the later probes
      // use that new x.
      assertFalse(enemy.collides(100, 100));
      enemy.render(g);
      int x = enemy.posX;
      assertTrue(enemy.collides(x, 100));
      assertFalse(enemy.collides(x, 113));
      assertFalse(enemy.collides(x + 20, 100));

      // Once killed, the enemy never collides. Its direction becomes 3 when speedX is negative and
      // 1 otherwise, and after 12 frames it is at y 108.
      enemy.kill();
      assertFalse(enemy.collides(x, 100));
      assertEquals((Integer) Host.get(enemy, "speedX") < 0 ? 3 : 1, (byte) (Byte) Host.get(enemy, "direction"));
      for (int i = 0; i < 12; i++) enemy.render(g);
      assertEquals(108, enemy.posY);
   }

   @Test
   public void playerJumpsInSlowingPhasesScrollsHighUpAndFallsFaster() {
      Player2 player = new Player2();
      // A jump from y 300 stays active for 25 frames and ends at y 239, 61 higher. 18 falling
      // frames then reach y 275 at velocity 3, and the next frame raises velocity to 4.
      player.posY = 300;
      player.active = true;
      int frames = 0;
      while (player.active) {
         player.render(g);
         frames++;
      }
      assertEquals(25, frames);
      assertEquals(239, player.posY);
      for (int i = 0; i < 18; i++) player.render(g);
      assertEquals(275, player.posY);
      assertEquals(3, player.velocity);
      player.render(g);
      assertEquals(4, player.velocity);

      // An active player at y 128 scrolls instead of moving, so posY stays 128.
      player.posY = 128;
      player.active = true;
      player.render(g);
      assertTrue(player.scrolling);
      assertEquals(128, player.posY);

      // Falling with jumpTick 0 stops the scroll, and the frame moves the player up to y 120.
      player.falling = true;
      player.jumpTick = 0;
      player.render(g);
      assertFalse(player.scrolling);
      assertEquals(120, player.posY);
   }

   @Test
   public void powerupBouncesInsideTheScreenUntilItHasScrolled1000() {
      Powerup powerup = new Powerup();
      powerup.reset();
      // 333 frames scrolling 3 pixels each make 999, so the powerup stays alive and inside 0..306
      // throughout. It must die within 120 further frames, once the total passes 1000.
      for (int i = 0; i < 333; i++) {
         powerup.renderScrolling(g, 3);
         assertTrue(powerup.alive);
         assertTrue(powerup.posY >= 0 && powerup.posY + 14 <= 320);
      }
      for (int i = 0; i < 120 && powerup.alive; i++) powerup.renderScrolling(g, 3);
      assertFalse(powerup.alive);
   }

   @Test
   public void shotFliesTenPixelsAFrameAtItsTargetHitsOnceAndLeavesAtTheTop() {
      Shot shot = new Shot();
      // From (100, 200) toward (130, 160) the offset is (30, -40), length 50. A 10-pixel step is
      // therefore (6, -8), giving (106, 192).
      shot.launch(100, 200, 130, 160);
      shot.render(g);
      assertEquals(106f, (Float) Host.get(shot, "posX"), 0.01f);
      assertEquals(192f, (Float) Host.get(shot, "posY"), 0.01f);
      assertTrue(shot.collides(106, 192));
      assertFalse(shot.collides(106, 192));

      // Fired straight up from y 5, the shot is still active at y -5 after one frame and inactive
      // after the second.
      shot.launch(100, 5, 100, -100);
      shot.render(g);
      assertTrue(shot.active);
      shot.render(g);
      assertFalse(shot.active);
   }

   @Test
   public void saveDataRoundTripsAndRejectsATooShortRecord() throws Exception {
      SaveData.score = 4321;
      SaveData.level = 1;
      SaveData.soundOn = true;
      SaveData.vibrateOn = false;
      SaveData.save();
      // Opposite values are set before load, so every assert proves that load read the record.
      SaveData.score = 0;
      SaveData.level = 0;
      SaveData.soundOn = false;
      SaveData.vibrateOn = true;
      assertTrue(SaveData.load());
      assertEquals(4321, SaveData.score);
      assertEquals(1, SaveData.level);
      assertTrue(SaveData.soundOn);
      assertFalse(SaveData.vibrateOn);

      RecordStore store = RecordStore.openRecordStore("Jumpy", false);
      int id = store.enumerateRecords(null, null, false).nextRecordId();
      // The first record is overwritten with a five-byte array, which load must reject by
      // returning false.
      store.setRecord(id, new byte[] {0, 0, 16, 0, 1}, 0, 5);
      store.closeRecordStore();
      assertFalse(SaveData.load());
   }

   @Test
   public void bitmapFontDrawsNumbersZeroPaddedToTheirLength() {
      // A sheet whose glyph cells differ in colour, so that the drawn cells tell which glyphs were drawn.
      Image sheet = Image.createImage(62 * 8, 8);
      Graphics cells = sheet.getGraphics();
      for (int i = 0; i < 62; i++) {
         // Cell i is filled with blue value i, so a sampled colour identifies the glyph it came
         // from.
         cells.setColor(0, 0, i);
         cells.fillRect(i * 8, 0, 8, 8);
      }
      Object font = Host.get(BitmapFont.class, "sheet");
      // The real sheet is swapped for this one and restored in finally for the other tests.
      Host.set(BitmapFont.class, "sheet", sheet);
      try {
         Image screen = Image.createImage(240, 320);
         BitmapFont.drawNumber(screen.getGraphics(), 42, 5, 0, 0);
         int[] row = new int[48];
         screen.getRGB(row, 0, 48, 0, 4, 48, 1);
         StringBuilder drawn = new StringBuilder();
         // The centre of each 8-pixel cell on row 4 is sampled, and blue + 32 gives the character,
         // so glyph i stands for character code i + 32. The fifth-cell check shows 42 is drawn as
         // five digits, "00042".
         for (int i = 0; i < 5; i++) drawn.append((char) ((row[i * 8 + 4] & 0xff) + 32));
         assertEquals("00042", drawn.toString());
         // Pixel 44 lies in the sixth cell, past the five drawn glyphs, so it keeps the mutable
         // image's white fill.
         assertEquals(0xffffff, row[44] & 0xffffff);
      } finally {
         Host.set(BitmapFont.class, "sheet", font);
      }
   }
}
