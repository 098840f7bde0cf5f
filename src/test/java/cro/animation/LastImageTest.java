/*
 * Runs the "Last Image" menu item against a real image server and against a port with nothing
 * listening. The first test saves settings, reopens the menu and checks the exact request URL and
 * the size of the shown picture. The second test checks the two-line error form. Both tests check
 * that Back returns to the same menu object.
 */
package cro.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import satellite.animation.ScreenProbe;

public class LastImageTest {

    private Satellite midlet;
    private Displayable menu;

    /**
     * Set the property before Phone.start so the MIDlet built there can read the address. The
     * first test points it at a running server, the second at a port nothing listens on.
     */
    private void start(String server) throws Exception {
        System.setProperty("satellite.server", server);
        midlet = Phone.start();
        menu = Phone.current();
    }

    /**
     * The menu is titled "Satellite", so the wait ends only once a screen with an empty title has
     * replaced it.
     */
    private Form result() throws Exception {
        Phone.choose("Last Image");
        Phone.await("the result", () -> "".equals(Phone.current().getTitle()));
        return (Form) Phone.current();
    }

    @Test
    public void lastImageAsksForTheStoredSettingsAndShowsTheImage() throws Exception {
        int port = Phone.freePort();
        Process server = Phone.startServer(port);
        try {
            start("127.0.0.1:" + port);
            Phone.choose("Settings");
            Form settings = (Form) Phone.current();
            ((ChoiceGroup) settings.get(0)).setSelectedIndex(0, true);
            ((ChoiceGroup) settings.get(1)).setSelectedIndex(2, true);
            ((ChoiceGroup) settings.get(2)).setSelectedIndex(2, true);
            // Save shows an alert, OK closes it, and Back leaves the settings form, so the menu is
            // current again when result() chooses from it.
            Phone.press("Save");
            Phone.press("OK");
            Phone.press("Back");

            Form result = result();
            // With size index 0 saved, the requested and returned picture is half the screen in
            // each direction.
            int width = new ScreenProbe().getWidth() / 2;
            int height = new ScreenProbe().getHeight() / 2;
            // randomString is read back from the MIDlet, so the URL can be matched whatever value
            // it made. The saved resolution index 2 appears as resolution=32 and the saved zoom
            // index 2 as zoom=1.
            assertEquals("http://127.0.0.1:" + port + "/~user/satellite2/satellite2_png.php?param=1&width=" + width
                    + "&height=" + height + "&random=" + midlet.randomString
                    + "&number=1&resolution=32&x0=468&y0=210&zoom=1", midlet.requestUrl);
            Image image = ((ImageItem) result.get(0)).getImage();
            assertEquals(width, image.getWidth());
            assertEquals(height, image.getHeight());
            Phone.press("Back");
            assertSame(menu, Phone.current());
        } finally {
            // Destroyed in finally, so a failed assertion does not leave the server process
            // running.
            server.destroy();
        }
    }

    @Test
    public void lastImageWithTheServerDownShowsNetworkError() throws Exception {
        start("127.0.0.1:" + Phone.freePort());
        Form result = result();
        assertEquals("Network error", ((StringItem) result.get(0)).getText());
        assertEquals("Unable to read data", ((StringItem) result.get(1)).getText());
        Phone.press("Back");
        assertSame(menu, Phone.current());
    }
}
