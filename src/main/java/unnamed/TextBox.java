package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The text box of play's dialogs and of the story pages: wraps its text to the box and shows it a few
// chars each frame, one box-full (page) at a time
public final class TextBox
{
  private static String text;
  private static boolean active;
  private static int pageStart;
  private static int pageEnd;
  private static int shown;

  public static void reset()
  {
    text = null;
    active = false;
  }

  public static void setActive(boolean on)
  {
    active = on;
  }

  // A dialog line's first char is the speaker's code and is not shown
  public static void drawDialog(Graphics g, String line, int color, int x, int y, int w, int h)
  {
    show(g, line, 1, 2, 0, color, x, y, w, h);
  }

  public static void drawTextBox(Graphics g, String page, int x, int y, int w, int h, int color, int speed, int lineGap)
  {
    show(g, page, 0, speed, lineGap, color, x, y, w, h);
  }

  public static boolean isComplete()
  {
    return shown >= pageEnd - pageStart;
  }

  public static boolean isFinished()
  {
    return text != null && isComplete() && pageEnd >= text.length();
  }

  public static void showAll()
  {
    shown = text.length();
  }

  public static boolean nextPage()
  {
    if (pageEnd >= text.length()) {
      return false;
    }
    pageStart = pageEnd;
    shown = 0;
    return true;
  }

  // A line that closes a talk ends in a space
  public static boolean hasNext()
  {
    return text != null && !text.endsWith(" ");
  }

  private static void show(Graphics g, String line, int start, int speed, int lineGap, int color, int x, int y, int w, int h)
  {
    if (!active || !line.equals(text)) {
      text = line;
      active = true;
      pageStart = start;
      shown = 0;
    }
    if (shown < text.length()) {
      shown += speed;
    }
    g.setClip(x, y, w, h);
    g.setColor(color);
    pageEnd = wrap(g, x, y, w, h, lineGap);
  }

  // Draws the shown chars of the page line by line and answers where the page ends
  private static int wrap(Graphics g, int x, int y, int w, int h, int lineGap)
  {
    Font font = g.getFont();
    int lineHeight = font.getHeight() + lineGap;
    int bottom = y + h;
    int lineStart = pageStart;
    int width = 0;
    int i = pageStart;
    for (; i <= text.length(); i++) {
      int charWidth = i < text.length() ? font.charWidth(text.charAt(i)) : 0;
      if (i == text.length() || width + charWidth > w) {
        int drawn = Math.min(i, pageStart + shown);
        if (lineStart < drawn) {
          g.drawString(text.substring(lineStart, drawn), x, y, 20);
        }
        y += lineHeight;
        if (i == text.length() || y + font.getHeight() > bottom) {
          break;
        }
        lineStart = i;
        width = 0;
      }
      width += charWidth;
    }
    return i;
  }
}
