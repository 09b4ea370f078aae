/*
 * Drives the whole game the way a player does: each test starts the MIDlet headless through Host,
 * presses keys or game actions, then polls private fields read by reflection (chiefly the menu's
 * state) until the expected screen or value appears. In these tests, state 1 is the idle menu, 2 a
 * menu transition, 3 options, 4 help, 5 about and 6 the exit dialog. The private helpers build on
 * one another: moveTo steps the menu cursor, open fires an item, play opens item 0 and returns the
 * GameScreen, and pause/resume toggle the right soft key. The player and game fields are only
 * written between pause and resume, because pause joins the loop thread first. The midlet field is
 * shared with the @After method, which ends whatever MIDlet the test left running.
 */
import java.nio.file.Files;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Config;

import static org.junit.Assert.*;

/** One test per job of the game, each run as a player runs it: the MIDlet in MicroEmulator, keys pressed. */
public class JobsTest {
   private Jumpy midlet;

   @After
   public void endTheMidlet() throws Exception {
      // Tests that leave through the exit dialog have already ended the MIDlet and wait for its
      // context to become null, so this check skips destroying it a second time.
      MIDletContext context = MIDletBridge.getMIDletContext(midlet);
      if (context != null) context.getMIDletAccess().destroyApp(true);
   }

   @Test
   public void startShowsTheSplashThenTheMenu() {
      midlet = Host.start();
      // Once started, the menu is the current displayable, its intro has finished, and the bitmap
      // font reports 8-pixel glyphs.
      assertSame(Host.menu(), Host.current());
      assertFalse((Boolean) Host.get(Host.menu(), "introActive"));
      assertEquals(8, BitmapFont.charWidth);
   }

   @Test
   public void menuCursorWrapsAndFireOpensTheItem() {
      midlet = Host.start();
      // UP from the first of five items wraps to index 4, and state 2 is visible while the move
      // animates before the menu settles back to 1.
      Host.action(Canvas.UP);
      Host.waitFor("the cursor to wrap to the last item, in transition", () -> cursor() == 4 && Host.state() == 2);
      Host.waitFor("the transition", () -> Host.state() == 1);
      Host.action(Canvas.DOWN);
      Host.waitFor("the cursor to wrap to the first item", () -> cursor() == 0);
      // Item 1 is Options, and FIRE opens it as state 3.
      moveTo(1);
      Host.action(Canvas.FIRE);
      Host.waitFor("the options screen", () -> Host.state() == 3);
   }

   @Test
   public void optionsToggleSoundVibrationAndLevel() {
      midlet = Host.start();
      MainCanvas menu = Host.menu();
      open(1);
      // The clips array is a private static of SoundManager, so it is read through the class. FIRE
      // on the first option turns sound on, gives every clip a player and plays clips[0].
      Object[] clips = (Object[]) Host.get(SoundManager.class, "clips");
      Host.action(Canvas.FIRE);
      Host.waitFor("sound on and a clip played", () -> Host.get(SoundManager.class, "current") == clips[0]);
      assertTrue(menu.optionStates[0]);
      for (Object clip : clips) assertNotNull(Host.get(clip, "player"));
      Host.action(Canvas.DOWN);
      // The left soft key toggles the vibration option just as FIRE does.
      Host.key(Host.LEFT_SOFT);
      Host.waitFor("vibration on", () -> menu.optionStates[1]);
      Host.action(Canvas.DOWN);
      // The third option switches the level from day to night, giving dayNightIndex 1.
      Host.action(Canvas.FIRE);
      Host.waitFor("night", () -> menu.dayNightIndex == 1);
      // DOWN from the last of three options wraps the cursor to 0.
      Host.action(Canvas.DOWN);
      Host.waitFor("the cursor wrapped to the top", () -> optionCursor() == 0);
      // Turning sound off releases every clip's player. The wait watches clips[5], and the loop
      // below then checks all of them.
      Host.action(Canvas.FIRE);
      Host.waitFor("sound off and the clips unloaded", () -> !menu.optionStates[0] && Host.get(clips[5], "player") == null);
      for (Object clip : clips) assertNull(Host.get(clip, "player"));
      Host.action(Canvas.UP);
      Host.waitFor("the cursor wrapped to the bottom", () -> optionCursor() == 2);
      // Leaving Options resets its cursor to 0 but keeps the vibration and night settings.
      Host.key(Host.RIGHT_SOFT);
      Host.waitFor("the menu", () -> Host.state() == 1);
      assertEquals(0, optionCursor());
      assertTrue(menu.optionStates[1]);
      assertEquals(1, menu.dayNightIndex);
   }

   @Test
   public void helpScreenReturnsOnEitherSoftKey() {
      screenReturnsOnEitherSoftKey(2, 4);
   }

   @Test
   public void aboutScreenReturnsOnEitherSoftKey() {
      screenReturnsOnEitherSoftKey(3, 5);
   }

   /**
    * Item 2 gives state 4 (help) and item 3 gives state 5 (about). The cursor stays on the item,
    * so the FIRE below reopens the same screen.
    */
   private void screenReturnsOnEitherSoftKey(int item, int screen) {
      midlet = Host.start();
      open(item);
      Host.waitFor("the screen", () -> Host.state() == screen);
      Host.key(Host.LEFT_SOFT);
      Host.waitFor("the menu", () -> Host.state() == 1);
      Host.action(Canvas.FIRE);
      Host.waitFor("the screen", () -> Host.state() == screen);
      Host.key(Host.RIGHT_SOFT);
      Host.waitFor("the menu", () -> Host.state() == 1);
   }

   @Test
   public void exitDialogReturnsOrSavesAndEnds() {
      midlet = Host.start();
      // Night is chosen first so that the saved level can be checked after the exit.
      chooseNight();
      moveTo(4);
      Host.action(Canvas.FIRE);
      Host.waitFor("the exit dialog", () -> Host.state() == 6);
      // In the exit dialog, the right soft key cancels and the left soft key confirms, saves and
      // ends the MIDlet.
      Host.key(Host.RIGHT_SOFT);
      Host.waitFor("the menu", () -> Host.state() == 1);
      Host.action(Canvas.FIRE);
      Host.waitFor("the exit dialog", () -> Host.state() == 6);
      Host.key(Host.LEFT_SOFT);
      Host.waitFor("the end of the MIDlet", () -> MIDletBridge.getMIDletContext(midlet) == null);
      // The static fields are zeroed before load, so the values asserted below can only come from
      // the saved record.
      SaveData.level = 0;
      SaveData.score = 0;
      assertTrue(SaveData.load());
      assertEquals(1, SaveData.level);
      assertEquals(10000, SaveData.score);
   }

   @Test
   public void playBuildsTheChosenLevelAndRunsIt() {
      midlet = Host.start();
      chooseNight();
      GameScreen game = play();
      Player2 player = (Player2) Host.get(game, "player");
      // The player turns active on its first bounce.
      Host.waitFor("a bounce on the first platform", () -> player.active);
      Host.waitFor("energy to drain and the score to rise",
            () -> (Integer) Host.get(game, "energy") < 40000 && (Integer) Host.get(game, "score") > 0);
      // More than half of the 240×320 screen in one colour is taken as the sign that the night
      // level is the one being drawn.
      assertTrue(Host.count(0x141446) > 240 * 320 / 2);
      pause(game);
      // Off the left edge and holding LEFT (pressed here, released only after the wrap), the
      // player must reappear past x 200. Its facing is then 2.
      player.posX = -20;
      player.posY = 160;
      player.velocity = 4;
      Host.set(game, "score", 20000);
      Host.display().keyPressed(game.getKeyCode(Canvas.LEFT));
      resume(game);
      Host.waitFor("the player to wrap to the right edge", () -> player.posX > 200);
      Host.display().keyReleased(game.getKeyCode(Canvas.LEFT));
      assertEquals(2, player.facing);
      Host.waitFor("the high score to follow the score", () -> game.highScore >= 20000);
   }

   @Test
   public void thingsOnTheWayScoreAndSound() {
      midlet = Host.start();
      // Sound is switched on in Options and the right soft key returns to the menu, so the clips
      // asserted below are actually played.
      open(1);
      Host.action(Canvas.FIRE);
      Host.key(Host.RIGHT_SOFT);
      GameScreen game = play();
      pause(game);
      // Only the thing placed at the player meets it: the rest of the level is moved out of the way,
      // and nothing scrolls or scores but what is met.
      Host.set(game, "outOfEnergy", true);
      for (String things : new String[] {"platforms", "coins", "springs", "elastics", "helixes", "enemies"}) {
         // Moving every listed thing to y -10000 puts it far above the 320-pixel screen.
         for (Object thing : (Vector<?>) Host.get(game, things)) Host.set(thing, "posY", -10000);
      }
      Object[] clips = (Object[]) Host.get(SoundManager.class, "clips");
      Player2 player = (Player2) Host.get(game, "player");

      Coin coin = (Coin) thing(game, "coins", 0);
      // The coin is placed exactly at the player and gives 250 points with clips[2].
      assertEquals(250, meet(game, coin, 0, 0, () -> (Boolean) Host.get(coin, "collected")));
      assertSame(clips[2], Host.get(SoundManager.class, "current"));

      // Energy is set to 37499 just before resuming, and the test then expects the powerup to come
      // alive.
      Host.set(game, "energy", 37499);
      resume(game);
      Powerup powerup = (Powerup) Host.get(game, "powerup");
      Host.waitFor("a powerup", () -> powerup.alive);
      pause(game);
      // The powerup gives 500 points, sets ammo to 3 and plays clips[5].
      assertEquals(500, meet(game, powerup, 0, 0, () -> (Byte) Host.get(game, "ammo") == 3));
      assertSame(clips[5], Host.get(SoundManager.class, "current"));

      Enemy stomped = (Enemy) thing(game, "enemies", 0);
      // The enemy sits 14 pixels below the falling player, so the player lands on it, worth 500
      // points.
      assertEquals(500, meet(game, stomped, 0, 14, () -> stomped.dead));

      Enemy shotDown = (Enemy) thing(game, "enemies", 1);
      // This enemy sits 60 pixels above the player. Once the aim reaches its posY + 9, FIRE shoots
      // it down for 250 points and spends one shot, leaving 2 of the 3.
      place(game, shotDown, 0, -60);
      int before = (Integer) Host.get(game, "score");
      resume(game);
      Host.waitFor("the aim at the enemy", () -> (Integer) Host.get(game, "targetY") == shotDown.posY + 9);
      Host.action(Canvas.FIRE);
      Host.waitFor("the shot to hit", () -> shotDown.dead);
      pause(game);
      assertEquals(250, (Integer) Host.get(game, "score") - before);
      assertEquals(2, (byte) (Byte) Host.get(game, "ammo"));

      Spring spring = (Spring) thing(game, "springs", 0);
      // A spring at offset (5, 10) gives 400 points, shows the effect and plays clips[3].
      assertEquals(400, meet(game, spring, 5, 10, () -> (Boolean) Host.get(game, "bouncing")));
      assertTrue((Boolean) Host.get(game, "showingEffect"));
      assertSame(clips[3], Host.get(SoundManager.class, "current"));

      Elastic elastic = (Elastic) thing(game, "elastics", 0);
      // An elastic 20 pixels below gives 200 points, boosts the player and plays clips[4].
      assertEquals(200, meet(game, elastic, 0, 20, () -> (Boolean) Host.get(game, "bouncing")));
      assertTrue((Boolean) Host.get(player, "boosted"));
      assertSame(clips[4], Host.get(SoundManager.class, "current"));

      Helix helix = (Helix) thing(game, "helixes", 0);
      assertEquals(200, meet(game, helix, 0, 0, () -> (Boolean) Host.get(game, "onHelix")));
      resume(game);
      // While riding, the helix keeps its posX 4 pixels to the right of the player's.
      Host.waitFor("the helix to carry the player", () -> player.active && helix.posX == player.posX + 4);
      pause(game);

      Enemy above = (Enemy) thing(game, "enemies", 2);
      // An enemy only 10 pixels above the player ends the game instead of being stomped, so it
      // stays alive.
      place(game, above, 0, -10);
      resume(game);
      Host.waitFor("the game to end", () -> (Boolean) Host.get(game, "gameOver"));
      assertFalse(above.dead);
   }

   @Test
   public void pauseResumesOrLeavesToTheMenuAndBack() {
      midlet = Host.start();
      GameScreen game = play();
      pause(game);
      // The paused overlay is recognised by one pixel near the bottom centre.
      Host.waitFor("the pause overlay", () -> Host.pixel(120, 318) == 0x036c00);
      Player2 player = (Player2) Host.get(game, "player");
      int y = player.posY;
      resume(game);
      Host.waitFor("the game to go on", () -> player.posY != y);
      pause(game);
      // The left soft key in pause leaves for the menu, and FIRE on item 0 returns to the same
      // game, still paused and with the same player.
      Host.key(Host.LEFT_SOFT);
      Host.waitFor("the menu", () -> Host.current() == Host.menu() && Host.state() == 1);
      Host.action(Canvas.FIRE);
      Host.waitFor("the game", () -> Host.current() == game);
      assertSame(player, Host.get(game, "player"));
      assertTrue((Boolean) Host.get(game, "paused"));
      resume(game);
      Host.waitFor("the game to go on", () -> Host.get(game, "thread") != null && player.posY != y);
   }

   @Test
   public void gameOverAndVictoryReturnToTheMenuAndANewLevelFollows() throws InterruptedException {
      midlet = Host.start();
      GameScreen game = play();
      pause(game);
      Player2 player = (Player2) Host.get(game, "player");
      // At y 340 and inactive, the player is already below the 320-pixel screen, which leads to
      // game over.
      player.posY = 340;
      player.active = false;
      resume(game);
      Host.waitFor("game over", () -> (Boolean) Host.get(game, "gameOver"));
      // Hidden and shown again within a frame: the loop that ran before ends, one loop goes on.
      Thread loop = (Thread) Host.get(game, "thread");
      game.hideNotify();
      game.showNotify();
      loop.join(1000);
      assertFalse(loop.isAlive());
      // A FIRE pressed before endTimer passes 200 is ignored and the game stays current. The next
      // FIRE is accepted before 400.
      Host.action(Canvas.FIRE);
      Host.waitFor("200 frames", () -> (Short) Host.get(game, "endTimer") > 200);
      assertSame(game, Host.current());
      Host.action(Canvas.FIRE);
      Host.waitFor("the menu", () -> Host.current() == Host.menu());
      assertTrue((Short) Host.get(game, "endTimer") < 400);

      Host.waitFor("the idle menu", () -> Host.state() == 1);
      Host.action(Canvas.FIRE);
      Host.waitFor("the game", () -> Host.current() == game);
      // Starting again after game over gives a new player and clears gameOver.
      Player2 next = (Player2) Host.get(game, "player");
      assertNotSame(player, next);
      assertFalse((Boolean) Host.get(game, "gameOver"));
      pause(game);
      Castle castle = (Castle) Host.get(game, "goal");
      next.active = false;
      // A castle 10 pixels above the player completes the level and snaps the player to
      // castle.posX + 16. Here FIRE is accepted only after 400 frames and before 800.
      castle.posX = next.posX;
      castle.posY = next.posY - 10;
      resume(game);
      Host.waitFor("the castle", () -> (Boolean) Host.get(game, "levelComplete"));
      assertEquals(castle.posX + 16, next.posX);
      Host.waitFor("400 frames", () -> (Short) Host.get(game, "endTimer") > 400);
      Host.action(Canvas.FIRE);
      Host.waitFor("the menu", () -> Host.current() == Host.menu());
      assertTrue((Short) Host.get(game, "endTimer") < 800);
      assertTrue(midlet.needsSetup);
   }

   @Test
   public void savedOptionsLevelAndHighScoreAreBackOnTheNextStart() throws Exception {
      // The emulator keeps its record stores in files under its home, here a new folder.
      Object home = Host.get(Config.class, "meHome");
      // The original home is restored in finally so that later tests keep their usual record
      // stores.
      Host.set(Config.class, "meHome", Files.createTempDirectory("microemulator").toFile());
      try {
         midlet = Host.start("--rms", "file");
         open(1);
         // DOWN then FIRE twice turns vibration on and night on, while sound stays off as it was
         // at start.
         Host.action(Canvas.DOWN);
         Host.action(Canvas.FIRE);
         Host.action(Canvas.DOWN);
         Host.action(Canvas.FIRE);
         Host.waitFor("vibration on and night", () -> Host.menu().optionStates[1] && Host.menu().dayNightIndex == 1);
         Host.key(Host.RIGHT_SOFT);
         GameScreen game = play();
         pause(game);
         Host.set(game, "score", 23456);
         resume(game);
         Host.waitFor("a new high score", () -> game.highScore >= 23456);
         pause(game);
         int highScore = game.highScore;
         // Leaving through the menu's exit dialog saves the options, the level and the high score,
         // and the second start below must read them back.
         Host.key(Host.LEFT_SOFT);
         Host.waitFor("the menu", () -> Host.current() == Host.menu() && Host.state() == 1);
         moveTo(4);
         Host.action(Canvas.FIRE);
         Host.waitFor("the exit dialog", () -> Host.state() == 6);
         Host.key(Host.LEFT_SOFT);
         Host.waitFor("the end of the MIDlet", () -> MIDletBridge.getMIDletContext(midlet) == null);

         midlet = Host.start("--rms", "file");
         assertFalse(Host.menu().optionStates[0]);
         assertTrue(Host.menu().optionStates[1]);
         assertEquals(1, Host.menu().dayNightIndex);
         assertEquals(highScore, play().highScore);
      } finally {
         Host.set(Config.class, "meHome", home);
      }
   }

   private static int cursor() {
      return (Integer) Host.get(Host.menu(), "menuCursor");
   }

   private static int optionCursor() {
      return (Integer) Host.get(Host.menu(), "optionCursor");
   }

   private static void moveTo(int item) {
      while (cursor() != item) {
         // Each DOWN is expected to move the cursor one step, modulo the five items. Waiting for
         // state 1 makes every press start from an idle menu.
         int next = (cursor() + 1) % 5;
         Host.action(Canvas.DOWN);
         Host.waitFor("the next item", () -> cursor() == next && Host.state() == 1);
      }
   }

   private static void open(int item) {
      moveTo(item);
      Host.action(Canvas.FIRE);
      // Only Options is waited for here, and the callers of the other items wait for their own
      // screens.
      if (item == 1) Host.waitFor("the options screen", () -> Host.state() == 3);
   }

   /** Sets the level to night in Options and returns to the menu. */
   private static void chooseNight() {
      open(1);
      Host.action(Canvas.UP);
      Host.action(Canvas.FIRE);
      Host.waitFor("night", () -> Host.menu().dayNightIndex == 1);
      Host.key(Host.RIGHT_SOFT);
   }

   private static GameScreen play() {
      // Waiting for the idle menu first lets play be called just after a return from another
      // screen.
      Host.waitFor("the idle menu", () -> Host.state() == 1);
      open(0);
      Host.waitFor("the game screen", () -> Host.current() instanceof GameScreen);
      return (GameScreen) Host.current();
   }

   private static void pause(GameScreen game) {
      // The running loop thread is captured before pausing and then joined, so no loop touches the
      // game while the test writes its fields.
      Thread loop = (Thread) Host.get(game, "thread");
      Host.key(Host.RIGHT_SOFT);
      Host.waitFor("the pause", () -> (Boolean) Host.get(game, "paused"));
      try {
         loop.join();
      } catch (InterruptedException e) {
         throw new AssertionError(e);
      }
   }

   private static void resume(GameScreen game) {
      Host.key(Host.RIGHT_SOFT);
      Host.waitFor("the game to resume", () -> !(Boolean) Host.get(game, "paused"));
   }

   private static Object thing(GameScreen game, String things, int index) {
      return ((Vector<?>) Host.get(game, things)).elementAt(index);
   }

   /** Puts the thing beside the falling player (the game paused). */
   private static void place(GameScreen game, Object thing, int dx, int dy) {
      Player2 player = (Player2) Host.get(game, "player");
      // The player is fixed at (104, 160), inactive with jumpTick 0. Clearing bouncing, onHelix
      // and showingEffect makes each meet condition start false, even after an earlier meeting set
      // it.
      player.posX = 104;
      player.posY = 160;
      player.active = false;
      player.jumpTick = 0;
      Host.set(thing, "posX", player.posX + dx);
      Host.set(thing, "posY", player.posY + dy);
      Host.set(game, "bouncing", false);
      Host.set(game, "onHelix", false);
      Host.set(game, "showingEffect", false);
   }

   /** Lets the player meet the thing and returns the points that gave. */
   private static int meet(GameScreen game, Object thing, int dx, int dy, BooleanSupplier met) {
      place(game, thing, dx, dy);
      // The points are the score difference measured between this resume and the next pause.
      int before = (Integer) Host.get(game, "score");
      resume(game);
      Host.waitFor("the meeting", met);
      pause(game);
      return (Integer) Host.get(game, "score") - before;
   }
}
