import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextUtils {
   // Returns the index at which the line has to break, or 0 when the rest of the text fits. A
   // line holds at least its first character, even one wider than maxWidth.
   public static int wrapIndex(String text, Font font, int maxWidth) {
      int width = 0;

      for(int i = 0; i < text.length(); ++i) {
         char ch = text.charAt(i);
         if (ch == '\n') {
            // The break index points past the newline, so the caller drops the '\n' from the line
            // and resumes after it.
            return i + 1;
         }

         width += font.charWidth(ch);
         if (width > maxWidth && i > 0) {
            // The character that overflowed starts the next line; breaking is per character, not
            // per word.
            return i;
         }
      }

      return 0;
   }

   public static int measureWidth(String text, Font font) {
      int width = 0;

      for(int i = 0; i < text.length(); ++i) {
         width += font.charWidth(text.charAt(i));
      }

      return width;
   }

   // Draws the text wrapped to maxWidth, skipping the first firstLine lines;
   // returns the final y and the number of lines that reached the bottom.
   public static int[] drawWrapped(Graphics g, String text, Font font, int maxWidth, int bottom, int firstLine, int x, int y, int lineGap) {
      int lineIndex = 0;
      int hiddenLines = 0;

      while(true) {
         int breakIndex = wrapIndex(text, font, maxWidth);
         if (breakIndex == 0) {
            // The last piece takes the same firstLine and bottom checks as the other lines.
            if (lineIndex >= firstLine && y < bottom) {
               g.drawString(text, x, y, 0);
               y += font.getHeight() + lineGap;
            }

            if (y >= bottom) {
               ++hiddenLines;
            }

            ++lineIndex;
            return new int[]{y, hiddenLines};
         }

         String line;
         // Only a newline break leaves a trailing character to strip; a width break keeps every
         // character up to breakIndex.
         if (text.charAt(breakIndex - 1) == '\n') {
            line = text.substring(0, breakIndex - 1);
         } else {
            line = text.substring(0, breakIndex);
         }

         if (lineIndex >= firstLine && y < bottom) {
            g.drawString(line, x, y, 0);
            y += font.getHeight() + lineGap;
         }

         // Once y reaches bottom, every remaining wrapped line is counted, whether or not it was
         // skipped by firstLine.
         if (y >= bottom) {
            ++hiddenLines;
         }

         ++lineIndex;
         text = text.substring(breakIndex, text.length());
      }
   }
}
