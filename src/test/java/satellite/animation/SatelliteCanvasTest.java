/*
 * Runs the Animation screen against a real image server and against a closed port. The first test
 * covers the downloaded frames, the animation thread and the way back to the prompt. The second
 * test checks that an empty canvas still paints. Both tests pass the server address through the
 * "satellite.server" system property before Phone.start.
 */
package satellite.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import cro.animation.Phone;
import cro.animation.Satellite;

public class SatelliteCanvasTest {

    @Test
    public void getShowsTheAnimationAndBackReturnsToTheMenu() throws Exception {
        int port = Phone.freePort();
        Process server = Phone.startServer(port);
        try {
            System.setProperty("satellite.server", "127.0.0.1:" + port);
            Satellite midlet = Phone.start();
            Displayable menu = Phone.current();
            Phone.choose("Animation");
            Form prompt = (Form) Phone.current();
            Phone.press("Get");
            SatelliteCanvas canvas = (SatelliteCanvas) Phone.current();
            // satelliteImage stays null until the frames have been loaded, so the size checks
            // below wait for it.
            Phone.await("the frames", () -> canvas.satelliteImage != null);
            ScreenProbe screen = new ScreenProbe();
            assertEquals(screen.getWidth(), canvas.imageWidth);
            assertEquals(screen.getHeight(), canvas.tileHeight);
            // Eight screen-high frames are stacked top to bottom in one image. For a
            // 240-pixel-high screen, for example, the image is 1920 pixels high.
            assertEquals(8 * screen.getHeight(), canvas.satelliteImage.getHeight());
            Phone.await("the next frame", () -> canvas.currentFrame != 0);

            // An alert over the last frame, which is held for 3 s, hides the canvas and shows it
            // again: one thread animates on.
            Phone.await("the last frame", () -> canvas.currentFrame == 7);
            // The alert closes itself after 500 ms, and the display then returns to the canvas
            // that it covered.
            Alert alert = new Alert("");
            alert.setTimeout(500);
            Display.getDisplay(midlet).setCurrent(alert);
            Phone.await("the alert", () -> Phone.current() == alert);
            Phone.await("the canvas", () -> Phone.current() == canvas);
            Phone.await("the next frame", () -> canvas.currentFrame != 0);
            // Exactly one live thread may be inside SatelliteCanvas.run. A second one would mean
            // that showing the canvas again started another animation loop.
            assertEquals(1, Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                    .anyMatch(frame -> frame.getClassName().equals(SatelliteCanvas.class.getName())
                            && frame.getMethodName().equals("run"))).count());

            Phone.press("Back");
            assertSame(menu, Phone.current());
            // The prompt is the same Form as before and still holds only its "Press get" text, so
            // Back must not leave the canvas or extra items on it.
            Phone.choose("Animation");
            assertSame(prompt, Phone.current());
            assertEquals(1, prompt.size());
            assertTrue(((StringItem) prompt.get(0)).getText().startsWith("Press get"));
        } finally {
            server.destroy();
        }
    }

    @Test
    public void getWithTheServerDownShowsAnEmptyCanvas() throws Exception {
        System.setProperty("satellite.server", "127.0.0.1:" + Phone.freePort());
        Phone.start();
        Displayable menu = Phone.current();
        Phone.choose("Animation");
        Phone.press("Get");
        SatelliteCanvas canvas = (SatelliteCanvas) Phone.current();
        // With no frames loaded, painting onto an off-screen image of the canvas's size must not
        // throw.
        canvas.paint(Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics());
        Phone.press("Back");
        assertSame(menu, Phone.current());
    }
}
