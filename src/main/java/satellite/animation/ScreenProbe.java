package satellite.animation;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A Canvas made only to read the screen's width and height.
 */
public class ScreenProbe extends Canvas
{
    protected void paint(Graphics g)
    {
    }
}
