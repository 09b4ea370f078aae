/*
 * Draws text and zero-padded numbers from a one-row font sheet of equal-width glyph cells. The
 * constructor has to run before any drawing, because it loads the sheet and sets the cell size
 * that every draw call reads.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
   private static Image sheet;
   protected static int charWidth, charHeight;
   
   protected BitmapFont() {
      sheet = Assets.loadImage("/fonts.png");
      // The sheet holds 62 glyphs side by side, so one cell is the sheet width divided by 62.
      charWidth  = (sheet.getWidth() / 62);
      charHeight = (sheet.getHeight());
   }

   protected static void drawChar(Graphics g, int charIndex, int x, int y) {
      // The cells start at character code 32, so code 48 ('0') is cell 16, taken from x = 16 *
      // charWidth.
      g.drawRegion(sheet, (charIndex - 32) * charWidth, 0, charWidth, charHeight, 0, x, y, Graphics.TOP | Graphics.LEFT);
   }

   protected static void drawText(Graphics g, byte[] buffer, int x, int y) {
      int cursor = x;
      for (byte i = 0; i < buffer.length; i++) {
         drawChar(g, buffer[i], cursor, y);
         cursor += charWidth;
      }
   }

   /**
    * Always draws exactly length digits, padding with leading zeros: 42 with length 4 uses a
    * starting base of 1000 and draws 0, 0, 4, 2.
    */
   protected static void drawNumber(Graphics g, int number, int length, int x, int y) {
      int cursor = x;
      int base = 1;
      // Pre Base (e.g., 10^4)
      for (int i = 1; i < length; i++) {
         base *= 10;
      }
      
      // Digits
      for (byte i = 0; i < length; i++) {
         // Draw digit
         drawChar(g, (number / base) + 48, cursor, y);
         // Each glyph advances the cursor one fixed cell width.
         cursor += charWidth;
         // Remove digit from number
         number -= base * (number / base);
         //Divide the base by 10
         base /= 10;
      }
   }
}
