import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Test helper: runs Jumpy in MicroEmulator's headless mode and sends keys the way a player's keys arrive. */
final class Host {
   /**
    * Key codes that the emulated device gives its left and right soft keys.
    */
   static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

   /** Starts the MIDlet in a fresh emulator (memory record store unless "--rms", "file" is given) and waits for the idle menu. */
   static Jumpy start(String... options) {
      // Four fixed options, then the caller's options, then the MIDlet class last; start("--rms",
      // "file") gives seven arguments.
      String[] args = new String[options.length + 5];
      args[0] = "--usesystemclassloader";
      args[1] = "--resizableDevice";
      args[2] = "240";
      args[3] = "320";
      System.arraycopy(options, 0, args, 4, options.length);
      args[args.length - 1] = "Jumpy";
      Headless.main(args);
      Jumpy midlet = (Jumpy) MIDletBridge.getCurrentMIDlet();
      // State 1 is the idle menu, reached only after the splash has ended.
      waitFor("the menu after the splash", () -> state() == 1);
      return midlet;
   }

   static DisplayAccess display() {
      return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess();
   }

   static Displayable current() {
      return display().getCurrent();
   }

   static MainCanvas menu() {
      return (MainCanvas) get(MIDletBridge.getCurrentMIDlet(), "menu");
   }

   static int state() {
      return ((Number) get(menu(), "state")).intValue();
   }

   static void key(int keyCode) {
      display().keyPressed(keyCode);
      display().keyReleased(keyCode);
   }

   /** Presses the key of a game action (Canvas.UP, FIRE, ...) on the current canvas. */
   static void action(int gameAction) {
      // The canvas maps the action to the device's own key code, so the game receives the same
      // code a real key press would send.
      key(((Canvas) current()).getKeyCode(gameAction));
   }

   static void waitFor(String what, BooleanSupplier condition) {
      // Gives up after 20 seconds, checking every 10 ms.
      long end = System.currentTimeMillis() + 20000;
      while (!condition.getAsBoolean()) {
         assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
         try {
            Thread.sleep(10);
         } catch (InterruptedException e) {
            throw new AssertionError(e);
         }
      }
   }

   /** A field's value, of an object or, given a class, a static one. */
   static Object get(Object target, String name) {
      try {
         return field(target, name).get(target);
      } catch (IllegalAccessException e) {
         throw new AssertionError(e);
      }
   }

   static void set(Object target, String name, Object value) {
      try {
         field(target, name).set(target, value);
      } catch (IllegalAccessException e) {
         throw new AssertionError(e);
      }
   }

   private static Field field(Object target, String name) {
      try {
         // A Class target means a static field of that class. getDeclaredField finds only fields
         // declared in that exact class, not inherited ones.
         Field field = (target instanceof Class ? (Class<?>) target : target.getClass()).getDeclaredField(name);
         field.setAccessible(true);
         return field;
      } catch (NoSuchFieldException e) {
         throw new AssertionError(e);
      }
   }

   /** The colour at (x, y) of what the current canvas paints on the screen. */
   static int pixel(int x, int y) {
      // The screen is read row by row, 240 pixels wide.
      return screen()[y * 240 + x];
   }

   /** How many pixels of what the current canvas paints have this colour. */
   static int count(int colour) {
      int count = 0;
      for (int pixel : screen()) if (pixel == colour) count++;
      return count;
   }

   private static int[] screen() {
      Image screen = Image.createImage(240, 320);
      // Paints the current displayable into an off-screen image rather than reading the emulator's
      // window.
      display().paint(screen.getGraphics());
      int[] rgb = new int[240 * 320];
      screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
      // Drops the alpha byte so colours compare as 0xRRGGBB.
      for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xffffff;
      return rgb;
   }
}
