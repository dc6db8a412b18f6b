package unnamed;

import java.util.Random;

/**
 * Internal class used for generating random colors.
 *
 */
public final class RandomColorSource {
	private final Random random = new Random();
	
	/**
	 * Creates new random color source 
	 */
	public RandomColorSource() {
		// Fixed seed, so the color sequence is the same on every run.
		random.setSeed(1245);
	}
	
	/**
     * Creates new random component for RGB
     * @return random color component
     */
	public final int nextComponent() {
		int bit;
		// nextInt()%2 is -1, 0 or 1, and squaring turns -1 into 1, so this returns only 0 or 240.
		if((bit=random.nextInt()%2)<0)
			bit*=bit;
		return 240*bit;
	}
}
