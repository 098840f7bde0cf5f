/*
 * Drives the MIDlet's menu, record loading, Settings form, Help and About screens through Phone.
 * Each test starts a fresh MIDlet whose record store is kept in memory, so it begins with no
 * record. The record's five bytes are, in order: size index, resolution index, x0, y0 and zoom
 * index.
 */
package cro.animation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class SatelliteTest {

    private Satellite midlet;
    private Displayable menu;

    /**
     * Each test gets its own MIDlet, so a record saved in one test is never seen by another.
     */
    @Before
    public void start() throws Exception {
        midlet = Phone.start();
        menu = Phone.current();
    }

    @Test
    public void startShowsTheMenu() throws Exception {
        List list = (List) menu;
        assertEquals("Satellite", list.getTitle());
        String[] items = {"Animation", "Last Image", "Region", "Settings", "Help", "About"};
        assertEquals(items.length, list.size());
        for (int i = 0; i < items.length; i++) {
            assertEquals(items[i], list.getString(i));
        }
        // Select opens whatever item the untouched menu has selected. Back must then lead to the
        // very same List object, not a new one.
        Phone.press("Select");
        Phone.press("Back");
        assertSame(menu, Phone.current());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Phone.press("Exit");
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
    }

    /**
     * A 4-byte record is ignored, so x0 and y0 keep 78 and 35. Once the record is 5 bytes, {0, 2,
     * 10, 20, 1} is read as size 0, resolution 2, x0 10, y0 20 and zoom 1.
     */
    @Test
    public void startLoadsOnlyAFiveByteRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Satellite", true);
        // Added to an empty store, this becomes record 1, which setRecord(1, ...) later replaces.
        store.addRecord(new byte[] {0, 2, 10, 20}, 0, 4);
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        // Pausing and restarting makes the MIDlet load the record again without a new launch.
        access.pauseApp();
        access.startApp();
        assertEquals(78, midlet.x0);
        assertEquals(35, midlet.y0);

        store.setRecord(1, new byte[] {0, 2, 10, 20, 1}, 0, 5);
        access.pauseApp();
        access.startApp();
        assertEquals(0, midlet.sizeIndex);
        assertEquals(2, midlet.resolutionIndex);
        assertEquals(10, midlet.x0);
        assertEquals(20, midlet.y0);
        assertEquals(1, midlet.zoomIndex);
    }

    @Test
    public void settingsSaveStoresTheChosenValues() throws Exception {
        Phone.choose("Settings");
        Form form = (Form) Phone.current();
        ChoiceGroup size = (ChoiceGroup) form.get(0);
        ChoiceGroup resolution = (ChoiceGroup) form.get(1);
        ChoiceGroup zoom = (ChoiceGroup) form.get(2);
        // These are the choices with no stored record: size 1, resolution 1, zoom 0.
        assertEquals(1, size.getSelectedIndex());
        assertEquals(1, resolution.getSelectedIndex());
        assertEquals(0, zoom.getSelectedIndex());

        size.setSelectedIndex(0, true);
        resolution.setSelectedIndex(2, true);
        zoom.setSelectedIndex(2, true);
        Phone.press("Save");
        assertEquals("Settings saved...", ((Alert) Phone.current()).getString());
        // The chosen size 0, resolution 2 and zoom 2 are stored around the untouched x0 and y0 of
        // 78 and 35.
        assertArrayEquals(new byte[] {0, 2, 78, 35, 2}, Phone.record());
    }

    @Test
    public void settingsBackWithoutSaveChangesNothing() throws Exception {
        Phone.choose("Settings");
        Form form = (Form) Phone.current();
        ((ChoiceGroup) form.get(0)).setSelectedIndex(0, true);
        Phone.press("Back");
        assertSame(menu, Phone.current());
        assertNull(Phone.record());
        assertEquals(1, midlet.sizeIndex);

        Phone.choose("Settings");
        // This checks the Form object from the first visit, so reopening Settings must set its
        // choice back to the kept index 1.
        assertEquals(1, ((ChoiceGroup) form.get(0)).getSelectedIndex());
    }

    @Test
    public void helpAndAboutGoBackToTheMenu() throws Exception {
        Phone.choose("Help");
        Form help = (Form) Phone.current();
        assertEquals("Help", help.getTitle());
        assertTrue(((StringItem) help.get(0)).getText().startsWith("Application 'Satellite'"));
        Phone.press("Back");
        assertSame(menu, Phone.current());

        Phone.choose("About");
        Form about = (Form) Phone.current();
        assertTrue(about.get(0) instanceof ImageItem);
        assertTrue(((StringItem) about.get(1)).getText().startsWith("Satellite 2.0.0"));
        assertTrue(((StringItem) about.get(2)).getText().startsWith("AUTHOR:"));
        Phone.press("Back");
        assertSame(menu, Phone.current());
    }
}
