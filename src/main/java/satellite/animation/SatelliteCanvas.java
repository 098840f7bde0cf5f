package satellite.animation;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SatelliteCanvas extends Canvas implements Runnable 
{
        String imageUrl = "http://203.0.113.10/~demo/satellite/tmp/4321/sat.png";
        Image pendingImage;
        
        private int bitDepth;
        
        private Form logForm = new Form("");
        
        public Random random;
        public int randomValue;

        public String randomString;
        
        private int canvasWidth;
        private int canvasHeight;
        
        public String requestUrl;
        
        // Host, or host:port, of the image server, read in fetchSatellite
        String server;
        
        private static String progressMessage = "Files are downloading ... \n Please wait a moment...  \n";
	private Form downloadForm;
	private Display display;
        
        /**
         * This is the same store name as in SettingsCanvas, so both share record 1.
         */
        private final String recordStoreName = "Satellite";
        private RecordStore store;
        
        public byte size;
        public byte resolution;
        public byte x0;
        public byte y0;
        public byte zoom;
        
        public String userAgent;
        
        // Number of sprite frames
        static final int TILE_COUNT = 8;
        
        // Delay to advance from one frame to next
        static final int FRAME_DELAY_MS = 180;

        // Delay after the last frame before starting over
        static final int PAUSE_DELAY_MS = 3000;
        
        // Scroll factor per frame, which determines how far the image
        // is scrolled across the screen. Scale between 0 and 1024,
        // where 0 means no movement at all and 1024 means scrolling
        // the image all the way to the right side of the screen.
        static final int[] FRAME_OFFSETS = { 0, 0, 0, 0, 0, 0, 0, 0,0, 0, 0, 0, 0, 0, 0, 0, 0};

        // Image for sprite frames
        Image satelliteImage;

        // Width of the sprite image
        int imageWidth;

        // Height of one frame in the sprite image
        int tileHeight;

        // Number of the current frame 
        int currentFrame;

        // Horizontal room for scrolling: screen width minus image width.
        // The scroll position of a frame is
        //
        //            offset 
        //  x      = -------- * scale
        //            1024
        int scale;

        // Flag to keep track of the running state
        volatile boolean running;

        // The thread started by the latest show
        volatile Thread animator;

        // *** Constructor ***
        public SatelliteCanvas() 
        { 
        // The sprite image is loaded lazily when the canvas is shown
        satelliteImage = null;
        imageWidth = 0;
        tileHeight = 0;
        
        // running stays false until showNotify, so no thread exists before the canvas is shown.
        currentFrame = 0;     // Start with first frame
        scale = 0;
        running = false;      // Do not start running yet!
        }

        // *** Run when the canvas is shown ***
   
    protected void showNotify() 
    {   
        
        // Lazy load image, only once
        if (satelliteImage == null) {
            try
            {
                // Request the sprite image from the server, then load it
                try {
                    fetchSatellite();
                }catch (Exception e) {
                System.out.println(e.toString());
                }
                // This uses the same randomString that fetchSatellite sent as the random parameter,
                // so the image path and the request share one value.
                imageUrl = "http://" + server + "/~demo/satellite2/tmp/" + randomString + "/sat.png";
                satelliteImage = loadImage(imageUrl);

                if (satelliteImage != null) { imageWidth = satelliteImage.getWidth(); }
                // The sprite holds 8 frames stacked vertically, so an 800 pixel tall image gives
                // 100 pixel frames. If loading returned null, getHeight throws and the handler
                // below returns.
                tileHeight = satelliteImage.getHeight() / TILE_COUNT;          
            } catch (Exception e)
            {
                // On failure no thread is started and satelliteImage stays null, so the next
                // showNotify tries again.
                return;
            }
        }
        
        // Recalculate scroll room from current screen and image width
        scale = getWidth() - imageWidth;
        
        // Start animation
        running = true;
        currentFrame = 0;    
        // A new thread starts on every show. hideNotify clears running and interrupts the thread of
        // the show before, so its loop ends at once and not after its current sleep.
        animator = new Thread(this);
        animator.start();
    }
   
   
    // *** Method to halt the animation when no longer needed ***
    protected void hideNotify() 
    {
        // Note that the animation should be halted when the canvas
        // is no longer displayed to the user
        running = false;
        if (animator != null) animator.interrupt();
    }
   
    private Screen showDownloadForm() {
        if (downloadForm == null) {
            downloadForm = new Form("Downloading ...");     
            downloadForm.append(progressMessage);	
        }

        display.setCurrent(downloadForm);
	return downloadForm;
    }
        
    // *** Run method for updating the sprite frames ***
    public void run()  
    {
    	try 
        {
            while (running) {
                // Frame 7 is held for 3000 ms before wrapping to frame 0, and every other frame
                // for 180 ms.
                Thread.sleep((currentFrame == TILE_COUNT - 1) ? PAUSE_DELAY_MS 
                    : FRAME_DELAY_MS); 
           
                int oldFrame = currentFrame;       
		currentFrame = (currentFrame + 1) % TILE_COUNT;    
		int minScroll = FRAME_OFFSETS[oldFrame];
		int maxScroll = FRAME_OFFSETS[currentFrame];

		// Ordering the two offsets lets one repaint rectangle cover both the old and the new frame
		// position.
		if (FRAME_OFFSETS[oldFrame] > FRAME_OFFSETS[currentFrame]) 
                {
                    minScroll = FRAME_OFFSETS[currentFrame];	
                    maxScroll = FRAME_OFFSETS[oldFrame];	
		}
		// Shifting by 10 divides by 1024 for nonnegative products, so offset 512 with scale 48
		// gives 24.
		int x = minScroll * scale >> 10;
		int y = maxScroll * scale >> 10;
		// The width spans the image plus the distance between the two positions, covering both the
		// area left and the area entered.
		repaint(x, 0, imageWidth + y - x, tileHeight);
            }
        } catch (InterruptedException ie) 
            {
                // ignore
            }
    }
   
    // *** Callback method for redrawing animation frame ***
    public void paint(Graphics g)
    {
        g.setColor(0xffffff);
	g.fillRect(0, 0, getWidth(), getHeight());

	// Scroll image across the screen
	g.translate(FRAME_OFFSETS[currentFrame] * scale >> 10, 0);

	// Clip drawing of this frame only
	g.clipRect(0, 0, imageWidth, tileHeight);
	// Moving the image up by currentFrame times tileHeight puts that frame inside the clip at the
	// top.
	if (satelliteImage != null) {
	g.drawImage(satelliteImage, 0, - (currentFrame * tileHeight), 
		g.LEFT | g.TOP); }
    }
        
    private Image loadImage(String imageUrl) throws IOException 
    {
        ContentConnection connection = (ContentConnection)Connector.open(imageUrl);
        DataInputStream iStrm = null;
        ByteArrayOutputStream bStrm = null;
        Image image = null;
        
        try 
        {
            iStrm = connection.openDataInputStream();
            byte[] imageData;
            
            // get image file size
            int imageLen = (int)connection.getLength();
            
            // read all available bytes
            // when getLength returns -1 
            
            if (imageLen == -1) 
            {
                bStrm = new ByteArrayOutputStream();
                int ch;
                
                // With no known length, the stream is copied byte by byte until it ends.
                while ((ch = iStrm.read()) != -1) 
                {
                    bStrm.write(ch);
                }
                
                imageData = bStrm.toByteArray();
                bStrm.close();
            }
            
            else 
            {
                // create byte array
                imageData = new byte[imageLen];
                // read image data
                iStrm.readFully(imageData);
            }
            image = Image.createImage(imageData, 0, imageData.length);
        }
        
        finally 
        {
            if (iStrm != null) 
            {
                iStrm.close();
            }
            
            if (connection != null) 
            {
                connection.close();
            }
        }     
        return image;
    }
    
    private void fetchSatellite() throws IOException 
    {
        // These are the same defaults as in SettingsCanvas and stay in use when no valid record is
        // stored.
        size = 1;
        resolution = 1;
        x0 = 78;
        y0 = 35;
        zoom = 0;
        
        openStore();
        loadSettings();
        
        String configuration = 
            System.getProperty("microedition.configuration");
        String profiles = 
            System.getProperty("microedition.profiles");
        String platform = 
            System.getProperty("microedition.platform");

        String locale = System.getProperty("microedition.locale");
        
        String encoding = System.getProperty("microedition.encoding");
        
        server = System.getProperty("satellite.server");
        if (server == null) server = "203.0.113.10";
        
        
        // A missing property is concatenated as the text null.
        userAgent = "Platform/" + platform 
			+ " Profile/" + profiles 
			+ " Configuration/" + configuration
                        + " Content-Language/" + locale
                        + " Encoding/" + encoding;
        
        // A separate canvas is created only to read the screen size.
        Canvas c = new ScreenProbe();
        canvasWidth = c.getWidth();
	canvasHeight = c.getHeight();
        
        // Size 0 asks for half-size images, so 176 by 208 becomes 88 by 104.
        if (size==0)
        {
            canvasWidth/=2;
            canvasHeight/=2;
        }
        
        // Resolution 0, 1 and 2 map to 8, 16 and 32 bits. Any other value leaves bitDepth
        // unchanged.
        if (resolution==0) bitDepth=8;
        else if (resolution==1) bitDepth=16;
        else if (resolution==2) bitDepth=32;
        
        
        
        random = new Random();
        int randomMax = 12000;
        int factor1;
        int factor2;
        int randomMax2 = 1200;
        // Shifting out the sign bit keeps both values nonnegative before the modulo, so factor1 is
        // 0 to 11999 and factor2 is 0 to 1199. The largest product, 14,386,801, fits in an int.
        factor1 = (random.nextInt() >>> 1) % randomMax;
        factor2 = (random.nextInt() >>> 1) % randomMax2;
        randomValue = factor1 * factor2;
        randomString = Integer.toString(randomValue);
        
        int maxZoom=3;
        
        int coordinateScale=6;
        // Stored cursor positions are scaled by 6 for the request, so x0 78 becomes 468.
        int requestX0=x0*coordinateScale;
        int requestY0=y0*coordinateScale;
        int paramSelector=1;
        // Zoom is sent inverted against a maximum of 3, so a stored zoom of 0 is sent as 3.
        int requestZoom=maxZoom-zoom;
        int number=TILE_COUNT;            // number of frames to request
        
        HttpConnection connection = null;
        InputStream iStrm = null;
        ByteArrayOutputStream bStrm = null;
        
        requestUrl = "http://" + server + "/~demo/satellite2/satellite2_png.php?param=" + paramSelector + "&width=" + canvasWidth + "&height=" + canvasHeight + "&random=" + randomString + "&number=" + number + "&resolution=" + bitDepth + "&x0=" + requestX0 + "&y0=" + requestY0 + "&zoom=" + requestZoom + "";
        
        System.out.println(requestUrl);
        
        try 
        {
            connection = (HttpConnection)Connector.open(requestUrl);
            connection.setRequestMethod(HttpConnection.GET);
            connection.setRequestProperty("User-Agent", 
                                             userAgent);
            int respCode = connection.getResponseCode();
            
            if (respCode == HttpConnection.HTTP_OK) 
            {
                iStrm = connection.openInputStream();            
                int imageLen = (int)connection.getLength();
                
                if (imageLen == -1 && imageLen >= 0) 
                {  
                    logForm.append("Unable to read data");
                    
                } 
                
                else 
                { 
                    bStrm = new ByteArrayOutputStream();
                    byte[] bData = new byte[1000];
                    int actualSize = 0;

                    while ((actualSize = iStrm.read(bData)) != -1) 
                    {
                        bStrm.write(bData, 0, actualSize);
                    }

                    bStrm.close();
            
                    if (iStrm != null) 
                    {
                        iStrm.close();
                    }
            
                    if (connection != null) 
                    {
                        connection.close();
                    }
                   
                }
            }
        } 
        
        catch (Exception e) 
        {
            logForm.append("Network error");
            
        }
        
        finally
        {
            if (iStrm != null) 
            {
                iStrm.close();
            }
            if (connection != null) 
            {
                connection.close();
            }
        }
        
    }
    
    void openStore()
    {
        // Get or create the record store
        try {
            store = RecordStore.openRecordStore(recordStoreName, true);
        } catch (RecordStoreException rse) {
            store = null;
        }
    }
    
    void loadSettings()
    {
       if (store!=null)
       {
       byte[] array;
       try{
           array=store.getRecord(1);
       } catch (RecordStoreException e) { return; }
       
       if (array.length==5) // length should always match
       {
           System.out.println("size = " + array[0]);
           System.out.println("resolution = " + array[1]);
           System.out.println("x0 = " + array[2]);
           System.out.println("y0 = " + array[3]);
           System.out.println("zoom = " + array[4]);
                      
           size=array[0];
           resolution=array[1];
           x0=array[2];
           y0=array[3];
           zoom=array[4];
       }
       }
    }
    
    void closeStore()
    {
        if (store!=null)
        {
            try {
                store.closeRecordStore();
                // The reference is cleared only when closing succeeds.
                store = null;
            } catch (RecordStoreException rse) {}
        }
    }
}
