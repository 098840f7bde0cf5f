/*
 * Opens the Region screen and moves its cursor with key codes. Record 1 then shows what a save key
 * has stored.
 */
package satellite.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.Before;
import org.junit.Test;

import cro.animation.Phone;
import cro.animation.Satellite;

public class SettingsCanvasTest {

    private Satellite midlet;
    private Displayable menu;

    @Before
    public void showRegion() throws Exception {
        midlet = Phone.start();
        menu = Phone.current();
        Phone.choose("Region");
        assertTrue(Phone.current() instanceof SettingsCanvas);
    }

    @Test
    public void keysMoveTheCursorAndBackHandsItToTheNextRequest() throws Exception {
        // Starting from 78, 35, these moves end at 79, 34. Key 5 stores that with size and
        // resolution still 1 and zoom 0.
        Phone.keys(Canvas.KEY_NUM6, Canvas.KEY_NUM6, -4, Canvas.KEY_NUM4, -3,
                Canvas.KEY_NUM2, Canvas.KEY_NUM2, -1, Canvas.KEY_NUM8, -2, Canvas.KEY_NUM5);
        Phone.awaitRecord(new byte[] {1, 1, 79, 34, 0});
        Phone.press("Back");
        assertSame(menu, Phone.current());
        // After Back, the MIDlet holds the new x0 and y0 for its next request.
        assertEquals(79, midlet.x0);
        assertEquals(34, midlet.y0);
    }

    @Test
    public void theCursorStopsAtItsBounds() throws Exception {
        // 100 rounds are more than enough to reach the lower bound. The store shows the cursor
        // held at 0, 0 after code -5.
        for (int i = 0; i < 100; i++) {
            Phone.keys(Canvas.KEY_NUM4, Canvas.KEY_NUM2);
        }
        Phone.keys(-5);
        Phone.awaitRecord(new byte[] {1, 1, 0, 0, 0});
        // 120 rounds likewise reach the upper bound, stored by key 5 as 97, 97.
        for (int i = 0; i < 120; i++) {
            Phone.keys(-4, -2);
        }
        Phone.keys(Canvas.KEY_NUM5);
        Phone.awaitRecord(new byte[] {1, 1, 97, 97, 0});
    }

    @Test
    public void helpTellsHowToSave() throws Exception {
        Phone.press("Help");
        assertTrue(((Alert) Phone.current()).getString().contains("Press '5'"));
    }
}
