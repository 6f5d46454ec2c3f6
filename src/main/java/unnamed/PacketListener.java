package unnamed;

/**
 * Receives server packets on the game thread; true means the packet was consumed.
 */
public interface PacketListener {

	/** The main handler of replies and pushes. */
	boolean handlePacket(Packet p);

	/** The secondary handler (error statuses, replies nobody else claims); usually false. */
	boolean handleOtherPacket(Packet p);
}
