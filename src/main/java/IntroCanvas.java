/*
 * Shows the intro image: the constructor blocks, retrying until /intro.png loads, and paint clears
 * the canvas to white and then draws the image at the top-left.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroCanvas extends Canvas {
  public IntroCanvas(Application parent) {
    //load the intro image, retrying until it succeeds
    while (introImage == null) {
      try {
        introImage = Image.createImage("/intro.png");
      } catch (IOException e) { }
    }
  }

  public final void paint(Graphics g) {
    g.setColor(255, 255, 255);
    // The white fill covers any screen area that the image does not reach.
    g.fillRect(0, 0, getWidth(), getHeight());
    g.drawImage(introImage, 0, 0, Graphics.TOP | Graphics.LEFT);
  }

  public Image introImage = null;
}
