/*
 * Splash screen: a logo, then random coloured flashes with backlight and vibration while music
 * loops. Paint runs only when something outside calls repaint, and each call advances the state:
 * an intro countdown first, then colour changes and fades. A key press during the intro skips it.
 * After the intro, pound or a touch stops the timer and the music and opens the more-games canvas,
 * or exits if no URL is set.
 */
package unnamed;

import com.basic.mobiledisco.MobileDisco;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * This class is responsible for showing the splash logo and then a flashing colored background while music plays. 
 *
 */
public final class SplashCanvas extends Canvas {
	private final MobileDisco host;
	private final RandomColorSource colorGenerator;
	private int introCountdown;
	private int frameCount;
	private int red,  green, blue;	
	
	private int width, height;
	private Image logo;

	private Player player;
	private InputStream musicStream;
	
	private boolean musicStarted = false;

	/**
	 * Creates splash using reference to parent MIDlet
	 * @param host
	 */
	public SplashCanvas(MobileDisco host){
		this.host = host;
		red = green = blue = 0;
		// Number of paints spent on the intro before the colour effect starts.
		introCountdown = 70;
		colorGenerator = new RandomColorSource();
		this.setFullScreenMode(true);
		this.width = getWidth();
		this.height = getHeight();
		try	{
			logo = Image.createImage("/ssc.png");
			int type = 0;
			String[] types = Manager.getSupportedContentTypes(null);
			for ( int i=0; i<types.length; i++ )
				if ( types[i].equals( "audio/amr" ) ) type = 2;
			// This loop runs second, so MIDI wins when both types are supported. If neither is
			// listed, player stays null and the call below throws into the catch that exits the
			// MIDlet.
			for ( int i=0; i<types.length; i++ )
				if ( types[i].equals( "audio/midi" ) ) type = 1;
			if( type == 2 ) {
				musicStream = this.getClass().getResourceAsStream( "/song.amr" );
				player = Manager.createPlayer( musicStream, "audio/amr" );
			}
			if ( type == 1 ) {
				musicStream = this.getClass().getResourceAsStream( "/song.mid" );
				player = Manager.createPlayer( musicStream, "audio/midi" );
			}        	
			player.prefetch();
			// The song repeats up to 100 times.
			player.setLoopCount(100);
			try {
				Thread.sleep(300);
			} catch (Exception e) {
			}
		} catch (Exception e) {
			e.printStackTrace();
			host.exitMIDlet();
		}
	}

	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.Canvas#paint(javax.microedition.lcdui.Graphics)
	 */
	protected final void paint(Graphics g) {
        // The music starts on the first paint after prefetch; musicStarted is set even if start
        // fails, so it is not retried.
        if (!musicStarted && player.getState() == Player.PREFETCHED){
			try {
				player.start();
			} catch (MediaException e) {
				e.printStackTrace();
			}
			musicStarted = true;
		}
		if (introCountdown>0) {
			// The logo is drawn only once, on the third paint (70, 69, 68). Later intro paints
			// draw nothing, so it stays on screen.
			if(introCountdown==68) {
				g.setColor(0,0,0);
				g.fillRect(0, 0, this.getWidth(), getHeight());
				g.drawImage(logo, width/2, height/2, Graphics.VCENTER | Graphics.HCENTER);
			}
			introCountdown--;
			return;
		}

		frameCount++;		
		// A new colour, flash and vibration come on every 11th paint.
		if(frameCount>10) {
			Display.getDisplay(host).flashBacklight(50);
			Display.getDisplay(host).vibrate(100);
			red = colorGenerator.nextComponent();
			green = colorGenerator.nextComponent();
			blue = colorGenerator.nextComponent();			
			// nextComponent yields only 0 or 240, so an all-black pick is forced to red.
			if (red+green+blue==0) red=240;
			frameCount = 0;
		}		

		width = g.getClipWidth();
		height = g.getClipHeight();
		g.setColor(red, green, blue);
		g.fillRect(0, 0, width, height);
		// Steps of 20 from 240 land exactly on 0, so the fade never goes negative; each flash
		// lasts 11 paints and ends at 20.
		if(red>0) red-=20;
		if(green>0) green-=20;
		if(blue>0) blue-=20;
	}	

	/* (non-Javadoc)
	 * @see javax.microedition.lcdui.Canvas#keyPressed(int)
	 */
	protected final void keyPressed(int keyCode){
		// During the intro, any key, pound included, only skips the intro.
		if(introCountdown>0) {
			introCountdown = 0;
			return;
		}

		switch (keyCode) {

		case KEY_POUND:
			introCountdown = 0;
			//close and move user to get more games menu
			host.stopTimer();
			// The music ends with the splash.
			player.close();
			try {
				musicStream.close();
			} catch (Exception e) {
			}
			String gmg = "/gmg_en.png"; // set default English get more image splash
			// Only the first two letters are checked, so "fr-FR" selects /gmg_fr.png and any other
			// language keeps English.
			String locale = System.getProperty("microedition.locale");
			if (locale != null && locale.length() >= 2) {
				String lang = locale.substring(0,2);
				if ( lang.equals("de") || lang.equals("fr") )
				{
					gmg = "/gmg_"+lang+".png"; //use localized image if German or French user
				}
			}
			// The new canvas reads the URL in its constructor; null means there is no menu to
			// show.
			GetMoreGamesCanvas moreGames = new GetMoreGamesCanvas(host);
			moreGames.imagePath = gmg;
			moreGames.imagesLoaded = false;
			if (moreGames.moreGamesUrl != null) {
				Display display = Display.getDisplay(moreGames.midlet);
				if (display != null) {
					display.setCurrent(moreGames);
				}
			} else {
				//no get more games url configured, just exit
				moreGames.midlet.notifyDestroyed();
			}
			break;
		default:
			// After the intro, other keys have no effect because the countdown is already 0.
			introCountdown = 0;
			break;

		}
	}
	
	protected final void pointerPressed(int x, int y) {
		// A touch acts like pound: it skips the intro if one is running, and otherwise leaves the
		// splash.
		keyPressed(KEY_POUND);
	}
}
