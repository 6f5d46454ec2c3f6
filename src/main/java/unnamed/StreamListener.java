/*
 * Callbacks for a stream becoming ready, failing or closing.
 */
package unnamed;

public interface StreamListener {
	public void onReady();
	public void onError();
	public void onClose();
}
