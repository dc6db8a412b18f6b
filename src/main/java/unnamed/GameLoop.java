/*
 * Runs a canvas frame by frame: update, repaint, wait for the paint, then sleep out the rest of
 * frameDelay, until running clears or another loop replaces this one.
 */
package unnamed;

final class GameLoop implements Runnable {
	private final LoopCanvas canvas;

	GameLoop(LoopCanvas canvas){
		this.canvas=canvas;
	}

	public final void run() {
		long diff;
		while(canvas.running && canvas.loop == this){
			long frameStart = System.currentTimeMillis();

			//update frame
			canvas.updateFrame();
			canvas.repaint();
			canvas.serviceRepaints();

			//sleep required delay or less
			if((diff = System.currentTimeMillis()-frameStart) < canvas.frameDelay) {
				try {
					Thread.sleep(canvas.frameDelay-diff);
				} catch (Exception e) {}
			}
		}
	}
}
