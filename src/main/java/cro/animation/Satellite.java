/*
 * Runs a satellite-image client on a phone: a menu leads to an animation screen, a last-image
 * download, a region picker, settings, help and about screens. startApp sets default options,
 * loads any saved ones from a record store, and shows the menu. Choosing "Last Image" starts a
 * thread that sends an HTTP request built from the screen size, the options and a random id, then
 * loads a PNG from a path built from the same id. The five option bytes, the shared alert and
 * resultForm are used by both the UI callbacks and the download thread. The settings and region
 * screens write the options back as record 1.
 */
package cro.animation;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import satellite.animation.SatelliteCanvas;
import satellite.animation.ScreenProbe;
import satellite.animation.SettingsCanvas;

/**
 * Acts as the MIDlet, as the one CommandListener for every screen, and as the Runnable run by the
 * last-image download thread.
 */
public class Satellite extends MIDlet implements CommandListener, Runnable   {


    private Canvas canvas;
    /**
     * Region-picking canvas, built anew each time the Region menu item is chosen; its Back goes
     * through regionBackCommand, which reloads the saved options.
     */
    SettingsCanvas regionView;
    private Command exitCommand = new Command("Exit", Command.EXIT, 99);
    private Command regionBackCommand = new Command("Back", Command.BACK, 1);
    private Command helpCommand = new Command("Help", Command.SCREEN, 1);
    /**
     * Bundled map, loaded at most once by initRegionView and then kept; stays null if the resource
     * cannot be read.
     */
    public Image mapImage;
    /**
     * fetchImages replaces this with the full request URL, including its query parameters, before
     * it opens the connection.
     */
    String requestUrl = "http://203.0.113.10/~user/croweather/demo/8s.png";
    // Host, or host:port, of the image server, read in fetchImages
    String server;

    /**
     * Used by most forms; infoTicker appears on the about form and on the get prompt after it is
     * rebuilt.
     */
    private Ticker mainTicker=new Ticker("Satellite 2.0.0 BETA - All satellite images used are copyrighted by EUMETSAT");
    private Ticker infoTicker=new Ticker("Satellite 2.0.0 BETA (build 005)");

    /**
     * Also appended to getForm when Get is pressed.
     */
    private static String downloadingText="Files are downloading ... \n Please wait a moment...  \n";
    private Form downloadForm;
    private Form getForm;
    Image logo;

    private final String appName = "Satellite";
    private RecordStore recordStore;

    //Options saved into the RecordStore, byte for each option
    public byte sizeIndex;
    /**
     * fetchImages maps 0, 1 and 2 to a resolution of 8, 16 and 32; a sizeIndex of 0 halves the
     * screen size it sends.
     */
    public byte resolutionIndex;
    /**
     * Region origin, which fetchImages multiplies by six before sending; as bytes these hold -128
     * to 127, so the default 78 becomes 468.
     */
    public byte y0;
    public byte x0;
    /**
     * Index of the zoom choice (1x, 2x, 4x); fetchImages sends 3 minus this value, so 0 gives 3
     * and 2 gives 1.
     */
    public byte zoomIndex;

    private Form settingsForm;
    private ChoiceGroup sizeGroup;
    private ChoiceGroup resolutionGroup;
    private ChoiceGroup zoomGroup;
    private ChoiceGroup regionGroup;
    private Form regionForm;

    private Command saveCommand;

    private Display display;
    private Display canvasDisplay;

    private List mainMenu;
    /**
     * The order of these entries is the index that the switch in commandAction matches, so
     * reordering them needs the cases changed too.
     */
    private String[] menuItems = {"Animation", "Last Image", "Region", "Settings", "Help", "About"};
    Command exitAppCommand = new Command("Exit", Command.EXIT, 1);
    private Command exitMenuCommand = new Command("Exit", Command.EXIT, 2);
    private Command selectCommand = new Command("Select", Command.OK, 1);
    private Command getCommand= new Command("Get", Command.OK, 1);
    /**
     * Shared by several forms. commandAction first checks the displayable for the main menu, about
     * and settings forms. Back on any other screen falls to the general Back branch, which returns
     * to the menu.
     */
    private Command backCommand = new Command("Back", Command.BACK, 1);
    /**
     * Set to 0 for Animation and 1 for Last Image in commandAction.
     */
    public int selectedMode;
    /**
     * Becomes 1 once Get has been pressed; the Animation choice then rebuilds getForm, whose
     * commands and text the Get handler replaced.
     */
    public int downloadStarted;
    /**
     * One Alert reused for every message; each use overwrites its text, and the FOREVER timeout
     * set when saving stays on this same object for later messages.
     */
    private Alert alert = new Alert("Postavke");


    private Form aboutForm;
    private static String aboutText="Satellite 2.0.0\nExample Faculty\nExample Street 1, 00000 Example City\ntel:+000 0 0000000\nfax:+000 0 0000000\ne-mail:  john.doe@mail.example\nURL: http://satellite.example/~user/satellite\n\n";
    private static String authorsText="AUTHOR:\nprof.dr.sc John Doe\nJane Roe\nAlex Poe\n\ne-mail:\njohn.doe@mail.example\njane.roe@mail.example\nalex.poe@mail.example\n\nSpecial thanks to Sam Moe for testing the application on mobile device P900.\n";

    public Random random;
    /**
     * Request id made in fetchImages; randomString, its decimal text, ties the request to the
     * image path that run builds afterwards.
     */
    public int randomValue;
    public String randomString;
    /**
     * Recomputed by fetchImages on every download from the screen size and the current options.
     */
    private int width;
    private int height;
    private int resolution;
    private Form resultForm = new Form("");
    public String imageUrl;
    Image satelliteImage = null;
    private Thread thread;
    public Thread worker;
    public SatelliteCanvas view;

    private static String helpText="Application 'Satellite' offers an overview of the current weather situation over Europe via satellite images.\nIt is possible to see an animation for the previous 4 hours or just the last satellite image.\n\nAll satellite images used are copyrighted by EUMETSAT.\n\nNOTE: Timestamp on the images is in UTC (GMT).";
    private Form helpForm;
    public String userAgent;

    /**
     * Constructor
     */
    public Satellite() {
        // resultForm is set up once here, because run only replaces its items, not its ticker,
        // commands or listener.
        resultForm.setTicker(this.mainTicker);
        backCommand = new Command("Back", Command.BACK, 1);
        resultForm.addCommand(backCommand);
        resultForm.setCommandListener(this);
        // Added to settingsForm when showSettings first builds it.
        saveCommand = new Command("Save", Command.OK, 1);
        

    }


    /**
     * Runs at first start and again after each pause; every call resets the options to the
     * defaults below, and loadSettings then overwrites them if a valid stored record exists.
     */
    protected void startApp() throws MIDletStateChangeException {
        sizeIndex = 1;
        resolutionIndex = 1;
        downloadStarted = 0;
        //Default values
        x0 = 78;
        y0 = 35;
        zoomIndex = 0;
        // display is assigned first, as openStore shows an alert through it when the store fails.
        display=Display.getDisplay(this);
        // openStore must come before loadSettings, which does nothing while recordStore is null.
        openStore();
        loadSettings();
        showMenu();
        new Canvas() {
            private String message = "Press any key";
            private int x = getWidth() / 2;
            private int y = getHeight() / 2;

            public void paint(Graphics g) {
                g.setColor(255, 255, 255);
                g.fillRect(0, 0, getWidth(), getHeight());
                g.setColor(0, 0, 0);
                g.drawString(message, getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
                g.drawLine(x, y - 5, x, y + 5);
                g.drawLine(x - 5, y, x + 5, y);
            }

            protected void keyPressed(int keyCode) {
                if (keyCode == getKeyCode(FIRE)) {
                    message = "FIRE";
                } else if (keyCode == getKeyCode(LEFT)) {
                    message = "LEFT";
                    x--;
                } else if (keyCode == getKeyCode(RIGHT)) {
                    message = "RIGHT";
                    x++;
                } else if (keyCode == getKeyCode(UP)) {
                    message = "UP";
                    y--;
                } else if (keyCode == getKeyCode(DOWN)) {
                    message = "DOWN";
                    y++;
                } else {
                    message = getKeyName(keyCode);
                }
                repaint();
            }
        };
    }

    /**
     * Show download
     * @return
     */
    public Screen showDownloading() {

        // Built on the first call only; later calls just show the same form again.
        if (downloadForm == null) {
            downloadForm = new Form("Downloading ...");
            downloadForm.setTicker(this.mainTicker);
            downloadForm.append(downloadingText);
            downloadForm.setCommandListener(this);
        }
        display.setCurrent(downloadForm);
        return downloadForm;
    }

    /**
     * Show prompt
     * @return
     */
    private Screen showGetPrompt() {

        // Built once here; the Animation branch of commandAction rebuilds its contents after Get
        // has emptied it.
        if (getForm == null) {
            getForm = new Form("");
            getForm.addCommand(getCommand);
            getForm.addCommand(backCommand);
            getForm.setTicker(this.mainTicker);
            getForm.append("Press get and wait while all images download.");
            getForm.setCommandListener(this);
        }
        display.setCurrent(getForm);
        return getForm;
    }

    /**
     * Creates a new SettingsCanvas on every call, so the view starts fresh each visit, while the
     * map image is reused once loaded.
     */
    public void initRegionView() {
        regionView = new SettingsCanvas();
        regionView.addCommand(regionBackCommand);
        regionView.addCommand(helpCommand);
        regionView.setCommandListener(this);
        if (mapImage==null) {
            try {
                mapImage = Image.createImage("/8.png");
            } catch(java.io.IOException e) {
                // mapImage stays null, so the next call tries to load it again.
                System.err.println("Unable to locate or read .png file");
            }
        }
    }

    public void initCanvas() {
        if (canvas == null) {
                canvasDisplay = Display.getDisplay(this);
                new Canvas() {
                    private String message = "Press any key";
                    private int x = getWidth() / 2;
                    private int y = getHeight() / 2;

                    public void paint(Graphics g) {
                        g.setColor(255, 255, 255);
                        g.fillRect(0, 0, getWidth(), getHeight());
                        g.setColor(0, 0, 0);
                        g.drawString(message, getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
                        g.drawLine(x, y - 5, x, y + 5);
                        g.drawLine(x - 5, y, x + 5, y);
                    }

                    protected void keyPressed(int keyCode) {
                        if (keyCode == getKeyCode(FIRE)) {
                            message = "FIRE";
                        } else if (keyCode == getKeyCode(LEFT)) {
                            message = "LEFT";
                            x--;
                        } else if (keyCode == getKeyCode(RIGHT)) {
                            message = "RIGHT";
                            x++;
                        } else if (keyCode == getKeyCode(UP)) {
                            message = "UP";
                            y--;
                        } else if (keyCode == getKeyCode(DOWN)) {
                            message = "DOWN";
                            y++;
                        } else {
                            message = getKeyName(keyCode);
                        }
                        repaint();
                    }
                };
        }
    }

    /**
     * Show region settings
     * @return Screen
     */
    private Screen showRegion() {
        // Built once and reused; later calls keep the earlier selection in regionGroup.
        if (regionForm == null) {
            regionForm = new Form("Region ...");
            
            regionGroup = new ChoiceGroup("Odaberite region:", Choice.EXCLUSIVE);
            regionGroup.append("D2 - Europ", null);
            regionGroup.append("D3 - drugo", null);
            regionGroup.append("D4 - trece", null);
            regionForm.append(regionGroup);
            regionForm.append("bla bla..");
            regionForm.addCommand(selectCommand);
            regionForm.addCommand(backCommand);
            regionForm.setCommandListener(this);
        }
        display.setCurrent(regionForm);
        return regionForm;
    }

    /**
     * Show menu
     * @return Screen
     */
    private Screen showMenu() {
        // An IMPLICIT list, so a direct selection arrives as List.SELECT_COMMAND, which
        // commandAction handles the same as selectCommand.
        if (mainMenu == null) {
            mainMenu = new List("Satellite", Choice.IMPLICIT, menuItems, null);
            mainMenu.addCommand(selectCommand);
            mainMenu.addCommand(exitMenuCommand);
            mainMenu.setCommandListener(this);
        }
        display.setCurrent(mainMenu);
        return mainMenu;
    }
    

    private Screen showSettings() {

        if (settingsForm == null) {
            settingsForm = new Form("Settinge");
            sizeGroup = new ChoiceGroup("Size:", Choice.EXCLUSIVE);
            sizeGroup.append("small", null);
            sizeGroup.append("normal", null);
            settingsForm.append(sizeGroup);
            resolutionGroup = new ChoiceGroup("Resolution:", Choice.EXCLUSIVE);
            resolutionGroup.append("low", null);
            resolutionGroup.append("medium", null);
            resolutionGroup.append("high", null);
            settingsForm.append(resolutionGroup);
            zoomGroup = new ChoiceGroup("Zoom:", Choice.EXCLUSIVE);
            zoomGroup.append("1x", null);
            zoomGroup.append("2x", null);
            zoomGroup.append("4x", null);
            settingsForm.append(zoomGroup);
            settingsForm.append("----------\n");
            settingsForm.append("Description:\n");
            settingsForm.append("Data download will be faster if using size 'small' and resolution 'low'.\n\n");
            settingsForm.addCommand(backCommand);
            settingsForm.addCommand(saveCommand);
            settingsForm.setCommandListener(this);
        }

        // Selections are taken from the fields on every show, so choices left without Save are
        // replaced by the in-memory values.
        sizeGroup.setSelectedIndex(sizeIndex, true);
        resolutionGroup.setSelectedIndex(resolutionIndex, true);
        zoomGroup.setSelectedIndex(zoomIndex, true);
        display.setCurrent(settingsForm);
        return settingsForm;
    }

    private Screen showHelp() {

        // Built on first use and then reused.
        if (helpForm == null) {
            helpForm = new Form("Help");
            helpForm.addCommand(backCommand);
            helpForm.setTicker(this.mainTicker);
            helpForm.append(helpText);
            helpForm.setCommandListener(this);
        }
        display.setCurrent(helpForm);
        return helpForm;
    }

   private Screen showAbout() {
        if(aboutForm == null) {
            aboutForm = new Form("");
            aboutForm.setTicker(this.infoTicker);
            aboutForm.addCommand(backCommand);
            // If the logo cannot be read, the form still gets its text, without the image.
            try{
                Image image = Image.createImage("/fer.png");
                aboutForm.append(image);
            } catch(java.io.IOException e) {

            }
                aboutForm.append(aboutText);
                aboutForm.append(authorsText);
                aboutForm.setCommandListener(this);
        }
        display.setCurrent(aboutForm);
        return aboutForm;
   }

   /**
    * Body of the thread started by the Last Image choice. fetchImages must run before the image
    * URL is built, because it sets server and randomString, which that URL uses.
    */
   public void run() {

                showDownloading();
		display.setCurrent(downloadForm);
                // These passes delete items that an earlier run left on resultForm, so the new
                // messages and image are not mixed with old ones.
                if (resultForm.size()>0)
                    for (int i = 0; i < resultForm.size(); i++)
                    {
                        resultForm.delete(i);
                    }
                if (resultForm.size()>0)
                    for (int i = 0; i < resultForm.size(); i++)
                    {
                        resultForm.delete(i);
                    }
                if (resultForm.size()>0)
                    for (int i = 0; i < resultForm.size(); i++)
                    {
                        resultForm.delete(i);
                    }
                if (resultForm.size()>0)
                    for (int i = 0; i < resultForm.size(); i++)
                    {
                        resultForm.delete(i);
                    }
		try {
			// Exceptions are only printed, and the image load below is still tried.
			fetchImages();

		} catch (Exception e) {
			System.out.println(e.toString());
		}  
		
		// For example, with randomString "1500000" the path ends in /tmp/1500000/8.png on the same
		// server as the request.
		imageUrl = "http://"+server+"/~user/satellite2/tmp/"+randomString+"/8.png";
		try {
			// If loadImage throws, resultForm shows what fetchImages appended, such as
			// "Network error", and then "Unable to read data".
			if ((satelliteImage = loadImage(imageUrl)) != null) {
                                resultForm.append(satelliteImage);
			}
		} catch (Exception e) {
                        resultForm.append("Unable to read data");
		}
		// resultForm is shown last, whether it holds the image, error text or nothing.
		display.setCurrent(resultForm);
	  }


   /**
    * Closing the store here pairs with startApp opening it again on resume.
    */
   protected void pauseApp() {
        // startApp opens the store again on resume.
        closeStore();
   }

   /**
    * Builds a GET request from device properties, screen size, options and a fresh random id, then
    * reads the whole response and discards it. Besides sending the request it leaves server,
    * userAgent, width, height, resolution, randomValue, randomString and requestUrl set, and
    * errors appear as text on resultForm.
    */
   private void fetchImages() throws IOException {

                // Properties the device lacks come back null and appear as the text "null" in the
                // user agent.
                String configuration = System.getProperty("microedition.configuration");
                String profiles = System.getProperty("microedition.profiles");
                String platform = System.getProperty("microedition.platform");
                String locale=System.getProperty("microedition.locale");
                String encoding=System.getProperty("microedition.encoding");
                server = System.getProperty("satellite.server");
                if (server == null) server = "203.0.113.10";
                this.userAgent = "Platform/" + platform + " Profile/" + profiles+ " Configuration/" + configuration + " Content-Language/" + locale + " Encoding/" + encoding;

                // The size sent is read from a ScreenProbe instance.
                ScreenProbe view = new ScreenProbe();
                this.width = view.getWidth();
                this.height = view.getHeight();
                // For example, a 176x208 screen with size "small" sends 88x104.
                if (sizeIndex == 0)
                {
                    this.width = this.width/2;
                    this.height = this.height/2;
                }
                // Any other index leaves resolution at its previous value, which is 0 before the
                // first download.
                if (resolutionIndex == 0)
                    this.resolution = 8;
                else if (resolutionIndex == 1)
                    this.resolution = 16;
                else if (resolutionIndex == 2)
                    this.resolution = 32;

		//creating new random number which will be used for identification between imageViewer and phone
		random = new Random();
                // The unsigned shift clears the sign bit, so the factors lie in 0..11999 and
                // 0..1199 and the product is at most 14,386,801, which fits an int; for example,
                // 5000 and 300 give 1,500,000, and a zero factor gives 0.
                randomValue = ((random.nextInt() >>> 1) % (12000)) * ((random.nextInt() >>> 1) % (1200));
		randomString = Integer.toString(randomValue);

        // These locals hide the fields, so the stored option bytes keep their values; the defaults
        // 78 and 35 are sent as 468 and 210.
        int x0 = this.x0 * 6;
        int y0 = this.y0 * 6;
        int zoom = 3 - zoomIndex;
        HttpConnection hc = null;
        InputStream in= null;

		// With the defaults on a small 176x208 screen this sends width=88, height=104,
		// resolution=16, x0=468, y0=210 and zoom=3, plus the random id.
		requestUrl = "http://"+server+"/~user/satellite2/satellite2_png.php?param=1"+
                "&width="+width+
                "&height="+height+
                "&random="+randomString+
                "&number=1"+
                "&resolution="+resolution+
                "&x0="+x0 +
                "&y0="+y0 +
                "&zoom="+zoom;

        

		try {
				
			hc = (HttpConnection)Connector.open(requestUrl);
			
			hc.setRequestMethod(HttpConnection.GET);
                        hc.setRequestProperty("User-Agent", userAgent); 
			// A response other than HTTP_OK appends nothing and returns normally, so run still
			// tries the image.
			if (hc.getResponseCode()==HttpConnection.HTTP_OK) {

				in = hc.openInputStream();
				
				int length = (int)hc.getLength();
				// The body is read in 1000-byte chunks until the end of the stream; the collected
				// bytes are not used after the method returns.
				if (length!=-1 || length<0) {
					//read in
					int ch;
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buffer = new byte[1000];
					while ((ch = in.read(buffer)) != -1) {
						baos.write(buffer, 0, ch);
					}
					baos.close();
					return;
				}
				//unable to read data
                                resultForm.append("Unable to read data");
			}
		}
		catch (Exception e) {
			//network error
                   resultForm.append("Network error");
		} finally {
			// The input stream is closed before its connection.
			if (in!=null) in.close();
			if (hc!=null) hc.close();
		}
	}

    //loading image from path (e.g. http://images.example/picture.gif)
    private Image loadImage(final String imagePath) throws IOException {
            // Returns the decoded image, or lets an IOException from opening or reading the
            // connection reach the caller.
            Image image = null;
            final ContentConnection c = (ContentConnection)Connector.open(imagePath);
            DataInputStream stream = null;
            try {
                stream = c.openDataInputStream();
                final int size = (int)c.getLength();
                byte [] buffer = null;

                // A length of -1 means the server gave none, so the data is read byte by byte to
                // the end; otherwise readFully fills exactly that many bytes and throws
                // EOFException if the stream ends early.
                if (size == -1) {

                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    int data;

                    while ((data = stream.read()) != -1) {
                            baos.write(data);
                    }

                    buffer = baos.toByteArray();
                    baos.close();

                } else {
                    buffer = new byte[size];
                    stream.readFully(buffer);
                }
                // Image.createImage throws IllegalArgumentException for bytes it cannot decode;
                // run catches that as an Exception and shows "Unable to read data".
                image = Image.createImage(buffer, 0, buffer.length);

            } finally {
                    // If openDataInputStream throws, stream is still null and only the connection
                    // is closed.
                    if (stream != null) {
                        stream.close();
                    }
                    if (c != null) {
                        c.close();
                    }
            }
            return image;
    }
     

    /**
     * Reached from the exit handlers and exitApp as well as from the platform; its only work is
     * closing the store.
     */
    protected void destroyApp(boolean arg0)  throws MIDletStateChangeException
    {
        closeStore();
    }

    /**
     * Exceptions from destroyApp are ignored, so notifyDestroyed is still called.
     */
    private void exitApp() {
            try {
                    destroyApp(false);
            } catch (Exception e) {
            }

            notifyDestroyed();
    }

    /**
     * Branches on the screen for the main menu, about and settings forms, and on the command for
     * Get, Back, region Back, Help and the exit commands. Get is tested before the settings form,
     * and the general Back branch is reached only for screens without their own branch.
     */
    public void commandAction(Command command, Displayable displayable) {

        if (displayable == mainMenu) {
            if (command == exitMenuCommand) {
                exitApp();
            }
            else if (command == List.SELECT_COMMAND || command == selectCommand) {
                // The cases follow the order of menuItems.
                switch (mainMenu.getSelectedIndex()) {
                    case 0:
                    selectedMode = 0;
                    // After Get, getForm has lost its commands and text, so they are put back
                    // before it is shown again.
                    if (this.downloadStarted==1)
                    {
                        if (getForm.size()>0)
                        for (int i = 0; i < getForm.size(); i++)
                        {
                            getForm.delete(i);
                        }

                        getForm.addCommand(getCommand);
                        getForm.addCommand(backCommand);
                        getForm.setTicker(this.infoTicker);
                        getForm.append("Press get and wait while all images are download.");
                        getForm.setCommandListener(this);
                        display.setCurrent(getForm);
                    } else
                    showGetPrompt();
                    break;

                    case 1:
                    selectedMode = 1;
                    // The downloading screen is shown here, before the thread starts, and again
                    // inside run; commandAction returns at once while the new thread does the
                    // network work.
                    showDownloading();
                    display.setCurrent(downloadForm);
                    new Thread(this).start();
                        break;
                    case 2:
                    // A fresh region view is shown, and the repaint asks it to draw right away.
                    this.initRegionView();
                    Display.getDisplay(this).setCurrent(this.regionView);
                    this.regionView.repaint();
                    break;
                    case 3:
                    showSettings();
                        break;
                    case 4:
                    showHelp();
                        break;
                    case 5:
                    showAbout();
                        break;
                    // Reached only for an index outside the six menu items.
                    default:
                    alert.setString("Could not access options storage");
                    display.setCurrent(alert);
                        break;
                }
            }
        }
        
        else if (displayable == aboutForm) {
            if(command == backCommand)
                    showMenu();
        }
        else if (command == getCommand) {

            if (getForm.size()>0)
                for (int i = 0; i < getForm.size(); i++)
                {
                    getForm.delete(i);
                }
            getForm.removeCommand(getCommand);
            getForm.removeCommand(backCommand);
            getForm.append(downloadingText);
            // Marks the prompt as used so the next Animation choice rebuilds it.
            this.downloadStarted = 1;
            // A new animation canvas is made for each Get; its Back falls to the general Back
            // branch and returns to the menu.
            Displayable animationView = new SatelliteCanvas();
            animationView.addCommand(backCommand);
            animationView.setCommandListener(this);
            Display.getDisplay(this).setCurrent(animationView);

        }
        else if (displayable == settingsForm) {
            if (command == backCommand) {
                showMenu();
            }
            else if (command == saveCommand) {
                // The confirmation is shown first; saveSettings may replace it with an error alert
                // if the write fails.
                alert.setString("Settings saved...");
                alert.setTimeout(Alert.FOREVER);
                display.setCurrent(alert);
                // The choices reach the option bytes only on Save; getSelectedIndex returns 0 to 2
                // here, which fits a byte.
                sizeIndex = (byte)sizeGroup.getSelectedIndex();
                resolutionIndex = (byte)resolutionGroup.getSelectedIndex();
                zoomIndex = (byte)zoomGroup.getSelectedIndex();
                saveSettings();
            }
            
        }
         
        else if (command == backCommand) {
                // Reached by Back on the help, get, result, region-list and animation screens.
                showMenu();               
        }
        else if (command == regionBackCommand) {
            // The stored settings are reloaded, so any in-memory values not saved are replaced by
            // the last saved ones. The store is closed and opened again first, because a host may
            // hand each open its own copy of the records, and the region was saved through another.
            closeStore();
            openStore();
            loadSettings();
            showMenu();

        }
        else if (command == helpCommand) {
            // Besides the alert, the current region origin is printed to the console.
            alert.setString("Help \nPress '5' or Fire button to save settings");
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert);
            System.out.println("Save Options:");
            System.out.println("x0= " + x0);
            System.out.println("yo= " + y0);
        }
        else if (command == exitCommand) {
            try {
                    destroyApp(false);
                    notifyDestroyed();
            } catch (MIDletStateChangeException ex) {

            }
        }
        else if (command == exitAppCommand) {
            try {
                    destroyApp(false);
            } catch (Exception e) {
            }
            notifyDestroyed();
        }
    }
    /**
     * Creates the store if it does not exist; on failure recordStore is null, and save and load
     * then do nothing.
     */
    void openStore() {
    // store of option values
        try {
            recordStore = RecordStore.openRecordStore(appName, true);
        } catch (RecordStoreException rse) {
            alert.setString("Could not access options storage");
            display.setCurrent(alert);
            recordStore = null;
        }
    }

    /**
     * Writes the options as one 5-byte record in the order size, resolution, x0, y0, zoom;
     * loadSettings reads them back by the same positions.
     */
    void saveSettings() {
        if (recordStore != null) {
            byte[] raw = new byte[5];
            raw[0] = sizeIndex;
            raw[1] = resolutionIndex;
            raw[2] = x0;
            raw[3] = y0;
            raw[4] = zoomIndex;
            System.out.println("size = "+raw[0]);
            System.out.println("resolution = "+raw[1]);
            System.out.println("x0 = "+raw[2]);
            System.out.println("y0 = "+raw[3]);
            System.out.println("zoom = "+raw[4]);
            // overwrite record 1, adding it when it does not exist yet
            try {
                    // setRecord throws InvalidRecordIDException when record 1 does not exist yet;
                    // in a new store the first added record gets ID 1, so later saves overwrite
                    // it.
                    recordStore.setRecord(1, raw, 0, raw.length); // record number
            } catch (InvalidRecordIDException ex) {
                    try {
                            recordStore.addRecord(raw, 0, raw.length);
                    } catch (RecordStoreException rse) {
                            alert.setString("Could not add options record");
                            display.setCurrent(alert);
                    }
            } catch (RecordStoreException rse) {
                alert.setString("Could not save options");
                display.setCurrent(alert);
            }
        }
    }

    /**
     * A record whose length is not 5 is ignored; a missing record throws InvalidRecordIDException,
     * a RecordStoreException, which is caught. In both cases the current values stay.
     */
    void loadSettings() {
        if (recordStore != null) {
            try {
                byte[] raw = recordStore.getRecord(1);
                if (raw.length == 5) {
                    System.out.println("size = "+raw[0]);
                    System.out.println("resolution = "+raw[1]);
                    System.out.println("x0 = "+raw[2]);
                    System.out.println("y0 = "+raw[3]);
                    System.out.println("zoom = "+raw[4]);
                    sizeIndex = raw[0];
                    resolutionIndex = raw[1];
                    x0 = raw[2];
                    y0 = raw[3];
                    zoomIndex = raw[4];
                }
            } catch (RecordStoreException rse) {
                //this is okay--the default values are kept
            }
        }
    }

    /**
     * recordStore is set to null only when closing succeeds; on failure the reference is kept and
     * an alert is shown.
     */
    void closeStore() {
            if (recordStore != null) {
                try {
                        recordStore.closeRecordStore();
                        recordStore = null;
                } catch (RecordStoreException rse) {
                    alert.setString("Could not close options storage");
                    display.setCurrent(alert);
                }
            }
    }


}
