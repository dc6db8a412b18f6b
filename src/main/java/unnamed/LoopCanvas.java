/*
 * Shared state a GameLoop reads (running flag, frame delay in ms, current loop); subclasses supply
 * updateFrame.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

abstract public class LoopCanvas extends Canvas {
	volatile boolean running = false;
	int frameDelay = 35;
	Thread loopThread;
	volatile GameLoop loop;
	
	public LoopCanvas() {
		this.setFullScreenMode(true);
	}
	
	protected abstract void updateFrame();
}
