package unnamed;

import java.util.Random;

/** Small helpers of the map scene: hit tests and random numbers. */
public final class Util {
	private static final Random RANDOM = new Random();

	private Util() {
	}

	/** Whether (px, py) lies in the rectangle at (x, y) of size w × h. */
	public static boolean inRect(int px, int py, int x, int y, int w, int h) {
		return px >= x && py >= y && px < x + w && py < y + h;
	}

	/** A random number from 0 to n - 1. */
	public static int random(int n) {
		return RANDOM.nextInt(n);
	}
}
