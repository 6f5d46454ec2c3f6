package unnamed;

import com.ea.engine.core.RenderState;

/**
 * Makes the engine's render states.
 */
public class RenderStates {

	public static RenderState create(int mode, int color, int flags) {
		return new RenderState(mode, color, flags);
	}
}
