package unnamed;

/** A scheduled task that applies a player's info reply (packet 527) a moment later. */
public class Timer implements Listener {
	private final Player player;
	private final Packet packet;

	public Timer(Player player, Packet packet) {
		this.player = player;
		this.packet = packet;
	}

	@Override
	public boolean onTimer(int id) {
		throw new UnsupportedOperationException("pending: map");
	}

	@Override
	public void stopTask(int id) {
		throw new UnsupportedOperationException("pending: map");
	}

	@Override
	public String getTaskName() {
		return "Timer " + player.getName() + " " + packet.getCommand();
	}
}
