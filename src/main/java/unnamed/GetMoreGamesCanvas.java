/*
 * Full-screen menu with two buttons cut from one image: open the more-games URL from the
 * application property, or exit. Direction keys toggle the selection, FIRE acts on it, and a touch
 * acts on the button hit. Sprites load once, in the first paint. After that, updateFrame, called
 * on each GameLoop tick, sets sprite frames to show the selection. showNotify starts a loop thread
 * and hideNotify stops it.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.midlet.MIDlet;

public final class GetMoreGamesCanvas extends LoopCanvas {
	public final MIDlet midlet;
	private String propertyName;
	public String moreGamesUrl;
	public boolean imagesLoaded = false;
	private Sprite goButton, exitButton;
	private int selected;
	public String imagePath;
	
	public GetMoreGamesCanvas(MIDlet midlet) {
		this.midlet = midlet;
		propertyName = "Basic-Get-More-URL";
		this.selected = 0;
		this.imagePath = "/gmg.png";
		// Read once here; a null result means there is no link, and SplashCanvas exits instead of
		// showing this canvas.
		this.moreGamesUrl = readMoreGamesUrl();
	}
	
	/**
	 * Reads get more games application property
	 * @return get more games url or null, if not set
	 */
	private String readMoreGamesUrl() {
        String url = null;
        try {
            url = midlet.getAppProperty(propertyName);
        } catch (Exception e) {
        	return null;
        }
        if(url!=null && url.trim().length()==0)
        	return null;
        // The literal value GMGL counts as unset, just like a blank value.
        if(url!=null && url.trim().equals("GMGL"))
        	return null;
        return url;
    }
	
	protected final void updateFrame() {
		// Sprites stay null until the first paint, so loop ticks before that do nothing.
		if(goButton!=null && exitButton!=null) {
			// With selection 0, go shows frame 1 and exit frame 2; with selection 1 they show
			// frames 0 and 3.
			if(selected==0) {
				goButton.setFrame(1);
				exitButton.setFrame(2);
			} else {
				goButton.setFrame(0);
				exitButton.setFrame(3);
			}
		}
	}

	protected final void keyPressed(int keyCode) {
        int  action;
        if ((action = getGameAction(keyCode)) == Canvas.UP
		 ||  action == Canvas.LEFT
		 ||  action == Canvas.DOWN
         ||  action == Canvas.RIGHT) {
          	// Any of the four directions flips between the only two choices.
          	if(selected == 0) selected = 1; else selected = 0;
        } else if (action == Canvas.FIRE){
        	if(selected==0) this.openMoreGamesAndExit(); else midlet.notifyDestroyed();
        }
    }
	
	private void openMoreGamesAndExit() {
    	// Clearing running ends the loop thread before the MIDlet is destroyed.
    	running = false;
    	try {
			midlet.platformRequest(moreGamesUrl);
		} catch (ConnectionNotFoundException e) {
			e.printStackTrace();
		}       
        // A ConnectionNotFoundException is only printed, so exit still follows.
        midlet.notifyDestroyed();
    }

    protected final void paint(Graphics g) {
    	g.setColor(0);
    	g.fillRect(0, 0, getWidth(), getHeight());
    	if (!imagesLoaded) {
    		final int height, width;
    		// The clip size stands in for the screen size when centring the buttons.
    		width = g.getClipWidth();
    		height = g.getClipHeight();
    		Image image = null;
    		try {
				image = Image.createImage(imagePath);
			} catch (IOException e) {
				e.printStackTrace();
				midlet.notifyDestroyed();
			}
    		Sprite go = null;
    		Sprite exit = null; 
    		try {
				// Each sprite frame is a quarter of the image width at full height, e.g. a 400×40
				// image gives 100×40 frames.
				go = new Sprite(image,image.getWidth()/4,image.getHeight());
				exit = new Sprite(image,image.getWidth()/4,image.getHeight());
			} catch (Exception e) {
				e.printStackTrace();
				midlet.notifyDestroyed();
			}
			this.goButton = go;
			this.exitButton = exit;
			// Buttons are centred horizontally, with go just above the middle and exit starting at
			// it; e.g. height 320 and frame height 40 give y1=120 and y2=160.
			final int x = (width-this.goButton.getWidth())/2,
			 		  y1 = height/2-this.goButton.getHeight(),
			 		  y2 = height/2;
			this.goButton.setPosition(x, y1);
			this.exitButton.setPosition(x, y2);
    		this.imagesLoaded = true;
    	}
		if(this.goButton!=null && this.exitButton!=null) {
			this.goButton.paint(g);
			this.exitButton.paint(g);
		}
	}

	protected final void pointerPressed(int x, int y) {
		final int action;
		// Both buttons share x and width, so one horizontal test covers both; edges are inclusive.
		if(x >= this.goButton.getX() && x <= this.goButton.getX()+this.goButton.getWidth()) 
			if(y >= this.goButton.getY() && y <= this.goButton.getY()+this.goButton.getHeight())
				action = 0;
			else if(y >= this.exitButton.getY() && y <= this.exitButton.getY()+this.exitButton.getHeight())
				action = 1;
			else action = -1;
		else action = -1;
		
		if(action==0) openMoreGamesAndExit();
		else if(action==1) midlet.notifyDestroyed();
	}

	protected final void showNotify() {
		super.showNotify();
		//start main game loop
		running = true;
		// A new loop thread is started on each show. The previous one ends, as hideNotify clears
		// running and it is no longer the canvas's loop.
		loop = new GameLoop(this);
		loopThread = new Thread(loop);
		loopThread.start();
	}

	protected final void hideNotify() {
		super.hideNotify();
		//stop main game loop
		running = false;
	}
}
