package unnamed;

/** Progress bar widget: value of max. */
public class ProgressBar extends BattleWidget {
	protected int value;
	protected int max;

	public void setProgress(int value, int max) {
		this.value = value;
		this.max = max;
	}
}
