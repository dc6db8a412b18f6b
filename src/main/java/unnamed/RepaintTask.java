package unnamed;

import java.util.TimerTask;

/**
 * Timer task that repaints the splash canvas.
 *
 */
public final class RepaintTask extends TimerTask {
	private final SplashCanvas canvas;
	
	/**
     * Creates repaint task for selected canvas
     * @param canvas
     */
	public RepaintTask(SplashCanvas canvas){
		this.canvas = canvas;
	}
	
	/* (non-Javadoc)
	 * @see java.util.TimerTask#run()
	 */
	public final void run() {
		// Only queues a repaint; paint runs later and advances the splash state.
		canvas.repaint();
	}
}
