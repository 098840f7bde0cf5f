/*
 * Lets the user pick a map position with the keypad and stores it. The constructor opens the
 * "Satellite" record store and reads record 1, whose five bytes are size, resolution, x, y and
 * zoom, so the cursor starts where it was last saved, or at 78,35 when no valid record exists.
 * Each key press or repeat moves the cursor one pixel. The select key reopens the store and writes
 * the same five-byte layout back to record 1, which SatelliteCanvas.loadSettings reads in the same
 * order. The store field must be set by openStore before loadSettings or saveSettings do anything.
 */
package satellite.animation;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The SettingsCanvas shows a map with a cursor that can be moved with the keypad
 * and saves the chosen position to the record store.
 */
public class SettingsCanvas extends Canvas 
{
    private String lastKeyName = null;
    
    /**
     * Shared by all instances and loaded once from the application resources; if loading fails it
     * stays null, paint draws no map, and the next constructor tries again.
     */
    public static Image mapImage = null;
    
    private int defaultCursorXUnused = 10;   
    private int defaultCursorYUnused = 10;
    private int cursorX = 10;   
    private int cursorY = 10;
    private int stepSize = 20;
    private int savedFlag = 0;
    private int defaultCursorX;
    private int defaultCursorY;
    
    /**
     * Kept only to carry the stored zoom byte through to the next save; nothing on this canvas
     * changes it.
     */
    private int zoom;
    
    private byte size;
    private byte resolution;
    
    private final String recordStoreName = "Satellite";
    private RecordStore store;
    
    
    boolean visible = true;   // Tells us whether to display the cursor
    
    
    public SettingsCanvas()
    {
        // Defaults used when record 1 is missing or not five bytes long; loadSettings overwrites
        // them only from a valid record.
        size = 1;
        resolution = 1;
        defaultCursorX = 78;
        defaultCursorY = 35;
        zoom = 0;
        openStore();
        loadSettings();
        // Copied after loadSettings so the cursor starts at the stored position rather than the
        // default.
        cursorX = defaultCursorX;
        cursorY = defaultCursorY;
        
        
        if (mapImage == null) {
         try {
            mapImage = Image.createImage("/8.png");
            } catch (IOException e){
                System.err.println("Unable to locate or read .png file");  
            }
        }
        
        
    }
    
    /** Call this to change the visibility of the cursor */
    void toggleVisible()
    {
        visible = !visible;
        repaint();
    }
    
    /** Draw the map and the cursor at its current position */
    public void paint(Graphics g)
    {
        int width = this.getWidth();
        int height = this.getHeight();
        
        g.setColor(0xffffff);
        g.fillRect(0,0, width, height);
        
        // When hidden, only the white background is drawn.
        if (visible)
        {
            Font f = g.getFont();
            f.getHeight();
            f.stringWidth("Hello World!");
            g.setColor(0xff, 0x0, 0x0);
            g.setFont(f);
           
            if (mapImage != null) {
            g.drawImage(mapImage, 0, 0, g.LEFT | g.TOP);  }

            // Draw the cursor coordinates in bottom right corner
            g.setColor(0, 0, 0);
            
            // savedFlag is set by the select key and cleared at the start of every key event, so
            // the message stays until the next key.
            if(savedFlag == 1)
            {
                g.drawString( "Settings saved!!!" ,
                getWidth() / 2, getHeight() / 2,
                g.HCENTER | g.TOP);
            }
            
            // The two coordinates are centred 30 and 10 pixels from the right edge, 20 pixels
            // apart.
            g.drawString( Integer.toString(cursorX), getWidth() - 30, getHeight() - 12, g.HCENTER | g.TOP);
            g.drawString( Integer.toString(cursorY), getWidth() - 10, getHeight() - 12, g.HCENTER | g.TOP);
            
            g.setColor(0, 0, 0);
            g.setColor(0xff, 0x0, 0x0);
            // Two diagonals form a 7-by-7 X centred on the cursor.
            g.drawLine(cursorX - 3, cursorY - 3, cursorX + 3, cursorY + 3);
            g.drawLine(cursorX + 3, cursorY - 3, cursorX - 3, cursorY + 3);
        }
    }
    
    /**
     * Move the cursor or save the settings for the pressed key.
     * Raw key codes: -1 up, -2 down, -3 left, -4 right, -5 select.
     */
    protected void keyPressed(int keyCode)
    {
        savedFlag = 0;
        
        if(keyCode == Canvas.KEY_NUM4 || keyCode == -3)
        {
            if(cursorX > 0)
            {cursorX -= 1; }
        }
        else if(keyCode == Canvas.KEY_NUM6 || keyCode == -4)
        {
            // The cursor's right arm must stay on screen and under 100, so cursorX stops at 97:
            // from 96, 99 < 100 allows a step, and from 97, 100 < 100 stops it. This keeps the
            // value within the byte range saveSettings writes.
            if((cursorX + 3 < getWidth() - 1) && cursorX + 3 < 100)
            {cursorX += 1; }
        }
        else if(keyCode == Canvas.KEY_NUM2 || keyCode == -1)
        {
            if(cursorY > 0)
            {cursorY -= 1; }
        }
        else if(keyCode == Canvas.KEY_NUM8 || keyCode == -2)
        {
            // Same bound vertically, so cursorY stops at 97, or earlier on a short screen.
            if((cursorY + 3 < getHeight() - 1) && cursorY + 3  < 100)
            {cursorY += 1; }
        }
        else if( keyCode == Canvas.KEY_NUM5 || keyCode == -5)
        {
            // The store is reopened before each save, since saveSettings does nothing while store
            // is null.
            openStore();
            saveSettings();
            System.out.println("Options save.");
            savedFlag = 1;
        }
        
        lastKeyName = getKeyName(keyCode);
        
        repaint();  // Redraw screen with new position
    }
    
    /** Same handling as keyPressed for held keys. */
    protected void keyRepeated(int keyCode)
    {
        // Held keys step the cursor one pixel per repeat event, with the same bounds and save
        // handling as keyPressed.
        savedFlag = 0;
        
        if(keyCode == Canvas.KEY_NUM4 || keyCode == -3)
        {
            if(cursorX > 0)
            {cursorX -= 1; }
        }
        else if(keyCode == Canvas.KEY_NUM6 || keyCode == -4)
        {
            if((cursorX + 3 < getWidth() - 1) && cursorX + 3 < 100)
            {cursorX += 1; }
        }
        else if(keyCode == Canvas.KEY_NUM2 || keyCode == -1)
        {
            if(cursorY > 0)
            {cursorY -= 1;}
        }
        else if(keyCode == Canvas.KEY_NUM8 || keyCode == -2)
        {
            if((cursorY + 3 < getHeight() - 1) && cursorY + 3  < 100)
            {cursorY += 1;}
        }
        else if( keyCode == Canvas.KEY_NUM5 || keyCode == -5)
        {
            openStore();
            saveSettings();
            System.out.println("Options save.");
            savedFlag = 1;
        }
        
        lastKeyName = getKeyName(keyCode);
        
        repaint();  // Redraw screen with new position
    }
    
    void openStore()
    {
        // Get or create the record store
        try {
            // Passing true creates the store when absent; on failure store is null and both load
            // and save do nothing.
            store = RecordStore.openRecordStore(recordStoreName, true);
        } catch (RecordStoreException rse) {
            store = null;
        }
    }
    
    void saveSettings()
    {
        if (store!=null)
        {
            byte[] array=new byte[5]; // store the config object in the record store.
            array[0]=size;
            array[1]=resolution;
            // The key bounds keep cursor values at most 97, so these byte casts leave them
            // unchanged.
            array[2]=(byte) cursorX;
            array[3]=(byte) cursorY;
            array[4]=(byte) zoom;
            
            System.out.println("size = " + array[0]);
            System.out.println("resolution = " + array[1]);
            System.out.println("x0 = " + array[2]);
            System.out.println("y0 = " + array[3]);
            System.out.println("zoom = " + array[4]);
            
            try{
                // Record 1 is overwritten when it exists; InvalidRecordIDException means it does
                // not, and addRecord on a new store gets ID 1, which both loadSettings methods
                // read back. Any other store error drops the save without notice.
                store.setRecord(1,array,0,array.length); // overwrites the data
            } catch (InvalidRecordIDException e) {
                try{
                    store.addRecord(array,0,array.length); // insert from scratch
                } catch (RecordStoreException f) {}
            } catch (RecordStoreException f) {}
        }
    }
    
    void loadSettings()
    {
       if (store!=null)
       {
       byte[] array;
       try{
           // A missing record throws here and leaves the defaults in place.
           array=store.getRecord(1);
       } catch (RecordStoreException e) { return; }
       
       // A record of any other length is ignored, keeping the defaults.
       if (array.length==5) // length should always match
       {
           System.out.println("size = " + array[0]);
           System.out.println("resolution = " + array[1]);
           System.out.println("x0 = " + array[2]);
           System.out.println("y0 = " + array[3]);
           System.out.println("zoom = " + array[4]);
           
           size=array[0];
           resolution=array[1];
           // Stored bytes are signed, but saved cursor values up to 97 read back as the same
           // numbers.
           defaultCursorX=array[2];
           defaultCursorY=array[3];
           zoom=array[4];
       }
       }
    }

}
