import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Jumpy MIDlet: loads the shared resources and saved options, and switches
 * between the menu and the game screen.
 */
public class Jumpy extends MIDlet {
   // Display
   private static Display display;

   private GameScreen gameCanvas;
   private MainCanvas  menu;
   protected boolean   needsSetup = true;

   /**
    * Order matters: Assets must load before BitmapFont, whose constructor reads the font image,
    * and SoundManager's static clips exist before options are applied below.
    */
   public Jumpy() {
      // Shared stuff always goes first
      new Assets();
      new BitmapFont();
      new SoundManager();
      new SaveData();
      
      // Main Menu
      menu = new MainCanvas(this);
      // Saved options replace the menu defaults only when a record was parsed; otherwise the menu
      // keeps its own initial states.
      if (SaveData.load()) {
         menu.optionStates[0] = SaveData.soundOn;
         menu.optionStates[1] = SaveData.vibrateOn;
         menu.dayNightIndex   = SaveData.level;
         // Index 0 is the sound effects option, which the sound manager follows.
         SoundManager.setEnabled(menu.optionStates[0]);
      }
   }
   
   /**
    * Shows the player the menu with the saved options
    */
   final protected void showMenu() {
      menu.resetGame();
      display.setCurrent(menu);
   }
   
   /* Starts Jumpy */
   public void startApp() {
      // The display is fetched on every start, since destroyApp sets the static to null and
      // vibrate() depends on it.
      display = Display.getDisplay(this);
      if (!menu.gameStarted) {
         showMenu();
      } else {
         showGame();
      }
   }

   /** Shows Game to the user. */
   final protected void showGame() {
      // The game screen is created once and reused; later calls only refresh options and show it.
      if (gameCanvas == null) gameCanvas = new GameScreen(this);
      // Get the saved options/modes - if not saved then they'll be the defaults
      if (menu != null) {
         gameCanvas.vibrateOn = menu.optionStates[1];
         gameCanvas.levelIndex = menu.dayNightIndex;
      }
      // Show
      display.setCurrent(gameCanvas);
      // Start Game
      if (needsSetup) {
         gameCanvas.initLevel();
         gameCanvas.startLoop();
         needsSetup = false;
      }
   }
   
   protected static void vibrate(int ms) {
      display.vibrate(ms);
   }

   @Override
   public void pauseApp() {}

   @Override
   public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
      // The high score is copied only if a game screen was ever created; otherwise the loaded or
      // default score is saved.
      if (gameCanvas != null) SaveData.score = gameCanvas.highScore;
      if (menu != null)
      {
         SaveData.soundOn   = menu.optionStates[0];
         SaveData.vibrateOn = menu.optionStates[1];
         SaveData.level     = menu.dayNightIndex;
      }
      // Save runs before teardown, while the menu and game objects still hold the current values.
      SaveData.save();
      // Dispose
      if (gameCanvas != null) {
         gameCanvas.stopLoop();
         gameCanvas = null;
      }
      menu = null;
      SoundManager.setEnabled(false);
      display = null;
      System.gc();
      notifyDestroyed();
   }
}
