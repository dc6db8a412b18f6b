package com.basic.mobiledisco;

import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.RepaintTask;
import unnamed.SplashCanvas;

/**
 * The MIDlet: shows the splash and repaints it on a timer.
 *
 */
public final class MobileDisco extends MIDlet {
	private Timer timer;
	private boolean destroyed = false;

	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	protected final void startApp() {
		// The phone calls startApp again on resume; the splash and its timer are made once.
		if (this.timer == null) {
			SplashCanvas splash = new SplashCanvas(this);
			// The splash exits the MIDlet when it cannot load its logo or music.
			if (this.destroyed)
				return;
			Display.getDisplay(this).setCurrent(splash);
			this.timer = new Timer();
			// 40 ms a paint, so the 70-paint intro lasts under three seconds.
			this.timer.scheduleAtFixedRate(new RepaintTask(splash), 0, 40);
		}
	}

	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	protected final void pauseApp() {
	}

	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	protected final void destroyApp(boolean unconditional) {
		this.destroyed = true;
		this.stopTimer();
	}

	/**
	 * Stops repainting the splash.
	 */
	public final void stopTimer() {
		if (this.timer != null)
			this.timer.cancel();
	}

	/**
	 * Ends the MIDlet.
	 */
	public final void exitMIDlet() {
		this.destroyApp(true);
		this.notifyDestroyed();
	}
}
