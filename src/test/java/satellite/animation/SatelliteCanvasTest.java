package satellite.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import cro.animation.Phone;

public class SatelliteCanvasTest {

    @Test
    public void getShowsTheAnimationAndBackReturnsToTheMenu() throws Exception {
        int port = Phone.freePort();
        Process server = Phone.startServer(port);
        try {
            System.setProperty("satellite.server", "127.0.0.1:" + port);
            Phone.start();
            Displayable menu = Phone.current();
            Phone.choose("Animation");
            Form prompt = (Form) Phone.current();
            Phone.press("Get");
            SatelliteCanvas canvas = (SatelliteCanvas) Phone.current();
            Phone.await("the frames", () -> canvas.satelliteImage != null);
            ScreenProbe screen = new ScreenProbe();
            assertEquals(screen.getWidth(), canvas.imageWidth);
            assertEquals(screen.getHeight(), canvas.tileHeight);
            assertEquals(8 * screen.getHeight(), canvas.satelliteImage.getHeight());
            Phone.await("the next frame", () -> canvas.currentFrame != 0);

            Phone.press("Back");
            assertSame(menu, Phone.current());
            Phone.choose("Animation");
            assertSame(prompt, Phone.current());
            assertEquals(1, prompt.size());
            assertTrue(((StringItem) prompt.get(0)).getText().startsWith("Press get"));
        } finally {
            server.destroy();
        }
    }
}
