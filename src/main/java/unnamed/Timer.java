package unnamed;

/** A scheduled task that applies a player's info reply (packet 527) a moment later. */
public class Timer implements Listener {
	private final Player player;
	private final Packet packet;

	public Timer(Player player, Packet packet) {
		this.player = player;
		this.packet = packet;
	}

	/** Reads the player's record ("role" fields) from the reply; one firing is enough. */
	@Override
	public boolean onTimer(int id) {
		player.load(packet.reader.stream, "role");
		return true;
	}

	/** The record is read: the player's character (animation, name, position) is built from it. */
	@Override
	public void stopTask(int id) {
		player.initCharacter();
	}

	@Override
	public String getTaskName() {
		return "Timer " + player.getName() + " " + packet.getCommand();
	}
}
