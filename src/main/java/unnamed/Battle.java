package unnamed;

import java.io.DataInputStream;

import com.ea.engine.core.ScreenHandler;

/**
 * A running battle: the layer drawn over the map while two sides of up to nine units fight, and
 * the commands the player gives each turn. Battle.instance is the running battle or null.
 */
public class Battle implements ScreenHandler {
	public static Battle instance;
	/** Cleared on the way back to the main menu. */
	public static boolean active;
	/** Drawn 20 px above a marked unit. */
	public static GameImage markerImage;
	/** Screen origin of the battle area. */
	public static int offsetX;
	public static int offsetY;
	/** Centres of the layout markers "baro" and "bati" (the two formations). */
	public static int baroCenterX;
	public static int baroCenterY;
	public static int batiCenterX;
	public static int batiCenterY;

	/** fresh: the server's reserved byte was 0 (a new battle); kind: the battle kind or turn. */
	public Battle(boolean fresh, short kind) {
		throw new UnsupportedOperationException("pending: battle");
	}

	/** Resets the per-battle static state of a new battle. */
	public static void initNewBattle() {
		throw new UnsupportedOperationException("pending: battle");
	}

	/** Whether the skill may be used in skill mode 0 (role's turn). */
	public static boolean checkSkillMode0(GameItem skill) {
		throw new UnsupportedOperationException("pending: battle");
	}

	/** Whether the skill may be used in skill mode 1 (pet's turn). */
	public static boolean checkSkillMode1(GameItem skill) {
		throw new UnsupportedOperationException("pending: battle");
	}

	public static void setAutoFlag(boolean auto) {
		throw new UnsupportedOperationException("pending: battle");
	}

	/** Opens the battle item menu "baup". */
	public static void showPropMenu() {
		throw new UnsupportedOperationException("pending: battle");
	}

	/** Goes on after a sub-screen opened from the battle was closed with "!back". */
	public static void close() {
		throw new UnsupportedOperationException("pending: battle");
	}

	public void setWatchMode(boolean watching) {
		throw new UnsupportedOperationException("pending: battle");
	}

	/** Nine-slot unit arrays; ownIsB: the player's side is side B. */
	public void setSides(Entity[] own, Entity[] other, boolean ownIsB) {
		throw new UnsupportedOperationException("pending: battle");
	}

	public void setNames(String ownName, String otherName) {
		throw new UnsupportedOperationException("pending: battle");
	}

	public void setGuideMode(boolean guided) {
		throw new UnsupportedOperationException("pending: battle");
	}

	public void start() {
		throw new UnsupportedOperationException("pending: battle");
	}

	/** Enters a command state: 0 menu, 1 attack, 2 watch, 4 catch, 5 protect, 6 item, 7 skill. */
	public void sendAction(int code) {
		throw new UnsupportedOperationException("pending: battle");
	}

	/** Opens the battle skill menu "baus". */
	public void showSkillMenu() {
		throw new UnsupportedOperationException("pending: battle");
	}

	/** 0 or 1: which skill check (checkSkillMode0/1) applies. */
	public int getMode() {
		throw new UnsupportedOperationException("pending: battle");
	}

	public GameItem getSelected() {
		throw new UnsupportedOperationException("pending: battle");
	}

	public void setSelected(GameItem skill) {
		throw new UnsupportedOperationException("pending: battle");
	}

	/** The item chosen from bag page bag. */
	public void useProp(short bag, ItemSlot slot) {
		throw new UnsupportedOperationException("pending: battle");
	}

	public boolean isWaiting() {
		throw new UnsupportedOperationException("pending: battle");
	}

	public boolean canGoBack() {
		throw new UnsupportedOperationException("pending: battle");
	}

	public boolean isFinished() {
		throw new UnsupportedOperationException("pending: battle");
	}

	public boolean isRunning() {
		throw new UnsupportedOperationException("pending: battle");
	}

	public void defend() {
		throw new UnsupportedOperationException("pending: battle");
	}

	public void flee() {
		throw new UnsupportedOperationException("pending: battle");
	}

	/** Cancels auto battle. */
	public void handleQxzd() {
		throw new UnsupportedOperationException("pending: battle");
	}

	/** Starts auto battle. */
	public void handleZdzd() {
		throw new UnsupportedOperationException("pending: battle");
	}

	public void resume() {
		throw new UnsupportedOperationException("pending: battle");
	}

	/** Disposes this battle. */
	public void clear() {
		throw new UnsupportedOperationException("pending: battle");
	}

	public void prepare() {
		throw new UnsupportedOperationException("pending: battle");
	}

	public void setReady(boolean ready) {
		throw new UnsupportedOperationException("pending: battle");
	}

	/** Plays the round packets (2300, 2302). */
	public void handlePackets(Packet[] packets) {
		throw new UnsupportedOperationException("pending: battle");
	}

	/** Reads a state update (2301) from the raw stream. */
	public void readUpdate(DataInputStream in) {
		throw new UnsupportedOperationException("pending: battle");
	}

	public boolean isPetUsed(int petId) {
		throw new UnsupportedOperationException("pending: battle");
	}

	public void selectPet(int petId) {
		throw new UnsupportedOperationException("pending: battle");
	}

	@Override
	public void paint(int layer, Painter g, int width, int height) {
		throw new UnsupportedOperationException("pending: battle");
	}

	@Override
	public boolean onKey(int layer, byte action, int key) {
		throw new UnsupportedOperationException("pending: battle");
	}

	@Override
	public boolean onPointer(int layer, byte action, int x, int y) {
		throw new UnsupportedOperationException("pending: battle");
	}
}
