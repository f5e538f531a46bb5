package unnamed;

import javax.microedition.lcdui.Graphics;

// Darkens (out) or uncovers the screen in 16 steps of black bands
public final class Fader
{
  private static int step;

  public static boolean fade(Graphics g, boolean out, int speed)
  {
    step += speed + 1;
    if (step > 16) {
      step = 16;
    }
    g.setClip(0, 0, 240, 320);
    g.setColor(0);
    for (int y = 0; y < 320; y += 16) {
      g.fillRect(0, y, 240, out ? step : 16 - step);
    }
    if (step < 16) {
      return false;
    }
    step = 0;
    return true;
  }
}
