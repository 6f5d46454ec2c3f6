package com.ea.product;

import java.io.IOException;
import java.util.Vector;

import com.ea.engine.core.EaMIDlet;

import unnamed.Attributes;
import unnamed.BattleScreenHandler;
import unnamed.ChatController;
import unnamed.ClientCommandHandler;
import unnamed.CommandHandler;
import unnamed.FileException;
import unnamed.GameController;
import unnamed.GameSession;
import unnamed.GuideManager;
import unnamed.ItemMenuHandler;
import unnamed.Logger;
import unnamed.MailScreenHandler;
import unnamed.MainFrameHandler;
import unnamed.Menu;
import unnamed.Menu2;
import unnamed.PacketBuilder;
import unnamed.PacketListener;
import unnamed.PetPanel;
import unnamed.Scheduler;
import unnamed.SettingsStore;
import unnamed.SkillFrame;
import unnamed.TaskHandler;
import unnamed.Widget;

/**
 * The game's MIDlet: owns the connections, the settings and the windows, and starts the handlers.
 */
public class MainMIDlet extends EaMIDlet implements CommandHandler {

	/** Game-server connection (every main number but the login's and the update's). */
	public static PacketBuilder packetBuilder = new PacketBuilder();

	/** Login-server connection (main 1). */
	public static PacketBuilder loginConnection = new PacketBuilder();

	/** Update-server connection (main 101). */
	public static PacketBuilder updateConnection = new PacketBuilder();

	/** The saved options (uname, upass, uid, rver, netset, fluxset, deft, rua, map options). */
	public static SettingsStore settings = new SettingsStore("settings", "/settings");

	/** The account's login session. */
	public static GameSession session = new GameSession();

	/** Client info sent at login; read from the app properties in onStart. */
	public static String channelId = "";
	public static String version = "";
	public static String resVersion = "";
	public static String userAgent = "";
	public static String deviceSeries = "";
	public static String testMode = "";
	public static String serviceInfo = "";

	/** Server-given addresses (packet 250: pxyurl, resurl). */
	public static String proxyUrl = "";
	public static String resourceUrl = "";

	/** Command handlers in the order Game.dispatch asks them. */
	public static final Vector commandHandlers = new Vector();

	/** The number typed into the number box and the widget it was opened for (or null). */
	static int inputNumber;
	static Widget inputTarget;

	public static MainMIDlet getInstance() {
		return (MainMIDlet) EaMIDlet.getInstance();
	}

	/**
	 * Reads the app properties, creates and registers the handlers, then starts the front end
	 * (MainFrameHandler timer 258: splash and loading).
	 */
	@Override
	protected void onStart() {
		version = property("MIDlet-Version");
		channelId = property("channel");
		deviceSeries = property("series");
		userAgent = property("ua");
		testMode = property("test");
		serviceInfo = property("service");
		Object[] handlers = { MainFrameHandler.getInstance(), ClientCommandHandler.getInstance(),
				GameController.getInstance(), BattleScreenHandler.getInstance(), ChatController.getInstance(),
				MailScreenHandler.getInstance(), TaskHandler.getInstance(), ItemMenuHandler.getInstance(),
				SkillFrame.getInstance(), PetPanel.getInstance(), GuideManager.getInstance() };
		for (int i = 0; i < handlers.length; i++) {
			PacketBuilder.addListener((PacketListener) handlers[i]);
			if (!commandHandlers.contains(handlers[i]))
				commandHandlers.addElement(handlers[i]);
		}
		Scheduler.instance.schedule(MainFrameHandler.instance, 258, 0L);
	}

	@Override
	protected void onStop() {
		saveSettings();
	}

	private String property(String key) {
		String value = getProperty(key);
		return value == null ? "" : value;
	}

	/** Called once the resource packs are loaded (MainFrameHandler.run). */
	public void initResources() {
		throw new UnsupportedOperationException("pending: ui");
	}

	/** Reconnects through the new proxyUrl (packet 250 "pxyup=y"). */
	public void refreshProxy() {
		throw new UnsupportedOperationException("pending: net");
	}

	/** Commands of the native text dialog (TextDialog) it is the listener of. */
	@Override
	public boolean handleCommand(Object cmd, Object[] args) {
		throw new UnsupportedOperationException("pending: ui");
	}

	// ---- connections and settings

	/**
	 * Opens conn to its server: the login server of the app setting "login-server", the update
	 * server of resourceUrl, or the game server of the chosen area ("adss"). An address is
	 * "host:port", optionally with a scheme before and a path after.
	 */
	public static void connect(PacketBuilder conn) {
		String address;
		if (conn == loginConnection)
			address = getInstance().property("login-server");
		else if (conn == updateConnection)
			address = resourceUrl;
		else
			address = MainFrameHandler.instance.serverAddress;
		String hostPort = address;
		int scheme = hostPort.indexOf("://");
		if (scheme >= 0)
			hostPort = hostPort.substring(scheme + 3);
		int slash = hostPort.indexOf('/');
		if (slash >= 0)
			hostPort = hostPort.substring(0, slash);
		int colon = hostPort.lastIndexOf(':');
		try {
			if (colon < 0)
				throw new IOException("no port in server address");
			conn.connect(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
		} catch (IOException e) {
			Logger.error("connect " + address, e);
		} catch (NumberFormatException e) {
			Logger.error("connect " + address, e);
		}
	}

	public static boolean saveSettings() {
		return settings.save();
	}

	public static void loadSettings() {
		settings.load();
		resVersion = settings.getOrDefault("rver", resVersion);
	}

	// ---- windows

	/** The open window with that key, or null. */
	public static <T extends Widget> T findScreen(String key) {
		throw new UnsupportedOperationException("pending: ui");
	}

	public static Menu findMenu(Widget screen, String key) {
		return ((Menu2) screen).getMenu(key);
	}

	/** Builds the screen key on data and shows it. */
	public static <T extends Widget> T openScreen(String key, Attributes data) {
		throw new UnsupportedOperationException("pending: ui");
	}

	/** Builds the screen key on data without showing it. */
	public static <T extends Widget> T loadScreen(String key, Attributes data) {
		throw new UnsupportedOperationException("pending: ui");
	}

	/** Opens the popup menu menuKey of the screen screenKey. */
	public static Menu openMenu(String screenKey, String menuKey) {
		throw new UnsupportedOperationException("pending: ui");
	}

	/** The touch layout of a screen (see isTouchUi). */
	public static <T extends Widget> T openTouchForm(String key, Attributes data) {
		throw new UnsupportedOperationException("pending: ui");
	}

	/** The keypad layout of a screen. */
	public static <T extends Widget> T openKeypadForm(String key, Attributes data) {
		throw new UnsupportedOperationException("pending: ui");
	}

	public static void showScreen(String key, Attributes data) {
		throw new UnsupportedOperationException("pending: ui");
	}

	public static void showPopup(String key, Attributes data) {
		throw new UnsupportedOperationException("pending: ui");
	}

	/** Shows a built window: popup menu, screen or form. */
	public static void showMenu(Widget w) {
		throw new UnsupportedOperationException("pending: ui");
	}

	/** Makes root the only screen (after clearScreens). */
	public static void setCurrent(Widget root) {
		throw new UnsupportedOperationException("pending: ui");
	}

	public static void clearScreens() {
		throw new UnsupportedOperationException("pending: ui");
	}

	public static void closeMenu() {
		throw new UnsupportedOperationException("pending: ui");
	}

	public static void closePopup() {
		throw new UnsupportedOperationException("pending: ui");
	}

	/** Closes a message box, if one is open, and repaints. */
	public static void closeDialog() {
		throw new UnsupportedOperationException("pending: ui");
	}

	public static void closeInput() {
		throw new UnsupportedOperationException("pending: ui");
	}

	public static void showMessage(String text) {
		throw new UnsupportedOperationException("pending: ui");
	}

	/** A message with buttons; each button runs its command. */
	public static void showDialog(String text, String[] labels, String[] commands) {
		throw new UnsupportedOperationException("pending: ui");
	}

	/** The small variant of showDialog (screen "salert"). */
	public static void showSmallAlert(String text, String[] labels, String[] commands) {
		throw new UnsupportedOperationException("pending: ui");
	}

	/** Builds the showDialog box without showing it. */
	public static Menu createPrompt(String text, String[] labels, String[] commands) {
		throw new UnsupportedOperationException("pending: ui");
	}

	public static void showToast(String text, int ms) {
		throw new UnsupportedOperationException("pending: ui");
	}

	public static void showGuide(String key, Attributes data) {
		throw new UnsupportedOperationException("pending: ui");
	}

	public static void showLoading() {
		throw new UnsupportedOperationException("pending: ui");
	}

	public static void lock() {
		throw new UnsupportedOperationException("pending: ui");
	}

	public static void unlock() {
		throw new UnsupportedOperationException("pending: ui");
	}

	public static void refreshDisplay() {
		throw new UnsupportedOperationException("pending: ui");
	}

	public static void layout() {
		throw new UnsupportedOperationException("pending: ui");
	}

	/** Broadcasts a UI event (e.g. "frdy") with its data. */
	public static void postEvent(String key, Attributes data) {
		throw new UnsupportedOperationException("pending: ui");
	}

	/**
	 * The number box: the user types a number in min..max; confirming runs "onac", where
	 * getInputNumber/getInputTarget give the number and target.
	 */
	public static void showNumberInput(String title, int min, int max, Widget target, String hint) {
		throw new UnsupportedOperationException("pending: ui");
	}

	public static int getInputNumber() {
		return inputNumber;
	}

	public static <T extends Widget> T getInputTarget() {
		return (T) inputTarget;
	}

	/** The commands every handler passes on last (the number box and the message boxes). */
	public static boolean handleCommonCommand(Object cmd, Object[] args) {
		throw new UnsupportedOperationException("pending: ui");
	}

	// ---- paint steps of the map scene (RiskScene.paint)

	public static void tick() {
		throw new UnsupportedOperationException("pending: engine");
	}

	public static void sync() {
		throw new UnsupportedOperationException("pending: engine");
	}

	public static void flush() {
		throw new UnsupportedOperationException("pending: engine");
	}

	public static void collectGarbage() {
		System.gc();
	}

	public static void releaseScene() {
		throw new UnsupportedOperationException("pending: map");
	}

	/** Ends an update of mode 1 (packet 25857). */
	public static void finishUpdate() {
		throw new UnsupportedOperationException("pending: net");
	}

	/** Start-up work of the APK build, before the splash timer. */
	public static void prepareApk() {
		throw new UnsupportedOperationException("pending: account");
	}

	// ---- platform

	/** Opens url in the device's browser. */
	public static void openUrl(String url) {
		try {
			checkExists(url);
		} catch (FileException e) {
			Logger.error("openUrl " + url, e);
		}
	}

	public static String getPhoneNumber() {
		return getInstance().property("phone");
	}

	/** Touch layout: this port runs on touch screens. */
	public static boolean isTouchUi() {
		return true;
	}

	/** False: the one-second wait after preparing a map scene is kept. */
	public static boolean skipsDelay() {
		return false;
	}

	/** False: this port has no payment channel, so pay lists show their description. */
	public static boolean isPaymentAvailable() {
		return false;
	}

	/** Blink phases of the frame counter: fast every 4 frames, medium 8, slow 16. */
	public static boolean isFastBlinkOn() {
		return (Scheduler.instance.flags >> 2 & 1) == 1;
	}

	public static boolean isMediumBlinkOn() {
		return (Scheduler.instance.flags >> 3 & 1) == 1;
	}

	public static boolean isSlowBlinkOn() {
		return (Scheduler.instance.flags >> 4 & 1) == 1;
	}

	// ---- build variants: this is the Android (APK) build of none of the operator variants

	public static boolean isApkBuild() {
		return true;
	}

	public static boolean isCmccBuild() {
		return false;
	}

	public static boolean isCmccSgBuild() {
		return false;
	}

	public static boolean isNonCmccBuild() {
		return true;
	}

	public static boolean isUcwebBuild() {
		return false;
	}

	public static boolean is91Build() {
		return false;
	}

	public static boolean isDjBuild() {
		return false;
	}

	public static boolean isUcBuild() {
		return false;
	}

	public static boolean isPortalBuild() {
		return false;
	}

	public static boolean isOperatorBuild() {
		return false;
	}

	// Names other files call (same members). The close/repaint statements follow names.md §C.3:
	// M = closeMenu, P = closePopup, X = closeDialog, I = closeInput, by the file the call came from.

	/** ClientCommandHandler's (P1, P6) name for {@link #closeMenu}. */
	public static void hideMenu() {
		closeMenu();
	}

	/** GameController's name for {@link #closeMenu}. */
	public static void clearKeys() {
		closeMenu();
	}

	/** ClientCommandHandler's (P3) name for {@link #closeMenu}. */
	public static void hideLoading() {
		closeMenu();
	}

	/** ClientCommandHandler's (P4) name for {@link #closeMenu}. */
	public static void resetScreenStack() {
		closeMenu();
	}

	/** ClientCommandHandler's (P7) name for {@link #closeMenu}. */
	public static void refreshLayout() {
		closeMenu();
	}

	/** ClientCommandHandler's (P9) name for {@link #closeMenu}. */
	public static void updateScreen() {
		closeMenu();
	}

	/** ClientCommandHandler's (P1, P6) name for {@link #closePopup}. */
	public static void hidePopup() {
		closePopup();
	}

	/** GameController's name for {@link #closePopup}. */
	public static void resetKeys() {
		closePopup();
	}

	/** ClientCommandHandler's (P4) name for {@link #closePopup}. */
	public static void resetInputState() {
		closePopup();
	}

	/** ClientCommandHandler's (P7) name for {@link #closePopup}. */
	public static void refreshScreen() {
		closePopup();
	}

	/** ClientCommandHandler's (P9) name for {@link #closePopup}. */
	public static void serviceRepaints() {
		closePopup();
	}

	/** ClientCommandHandler's (P1, P6) name for {@link #closeDialog}. */
	public static void hideDialog() {
		closeDialog();
	}

	/** GameController's name for {@link #closeDialog}. */
	public static void updateDisplay() {
		closeDialog();
	}

	/** ClientCommandHandler's (P5) name for {@link #closeDialog}. */
	public static void requestRepaint() {
		closeDialog();
	}

	/** ClientCommandHandler's (P2) name for {@link #closeDialog}. */
	public static void refresh() {
		closeDialog();
	}

	/** ClientCommandHandler's (P4) name for {@link #closeDialog}. */
	public static void closeCurrentScreen() {
		closeDialog();
	}

	/** ClientCommandHandler's (P6) name for {@link #closeInput}. */
	public static void hideInput() {
		closeInput();
	}

	/** ClientCommandHandler's name for {@link #showMenu}. */
	public static void show(Widget w) {
		showMenu(w);
	}

	/** GameController's name for {@link #showMenu}. */
	public static void showScreen(Widget w) {
		showMenu(w);
	}

	/** ClientCommandHandler's name for {@link #showMenu} (the keypad form). */
	public static void showKeypadForm(Widget form) {
		showMenu(form);
	}

	/** ClientCommandHandler's name for {@link #showMenu} (the touch form). */
	public static void showTouchForm(Widget form) {
		showMenu(form);
	}

	/** ClientCommandHandler's name for {@link #showMessage}. */
	public static void showAlert(String text) {
		showMessage(text);
	}

	/** GameController's name for {@link #openScreen}. */
	public static <T extends Widget> T openWindow(String key, Attributes data) {
		return openScreen(key, data);
	}

	/** ClientCommandHandler's name for {@link #openScreen}. */
	public static <T extends Widget> T openDialog(String key, Attributes data) {
		return openScreen(key, data);
	}

	/** ClientCommandHandler's name for {@link #openScreen}. */
	public static <T extends Widget> T openForm(String key, Attributes data) {
		return openScreen(key, data);
	}

	/** ClientCommandHandler's name for {@link #openScreen}. */
	public static <T extends Widget> T openPanel(String key, Attributes data) {
		return openScreen(key, data);
	}

	/** GameController's name for {@link #openScreen} (a screen built on data: imenu, wdzp, ckzp, ckzb). */
	public static <T extends Widget> T openMenu(String key, Attributes data) {
		return openScreen(key, data);
	}

	/** ClientCommandHandler's and GameController's name for {@link #getInputNumber}. */
	public static int getInputValue() {
		return getInputNumber();
	}

	/** ClientCommandHandler's name for {@link #channelId}. */
	public static String getChannelId() {
		return channelId;
	}

	/** ClientCommandHandler's name for {@link #handleCommonCommand}. */
	public static boolean handleInputAction(Object cmd, Object[] args) {
		return handleCommonCommand(cmd, args);
	}

	/** ClientCommandHandler's name for {@link #handleCommonCommand}. */
	public static boolean handleInputCommand(Object cmd, Object[] args) {
		return handleCommonCommand(cmd, args);
	}

	/** ClientCommandHandler's name for {@link #showNumberInput}. */
	public static void promptNumber(String title, int min, int max, Widget target, String hint) {
		showNumberInput(title, min, max, target, hint);
	}

	/** GameController's name for {@link #showNumberInput}. */
	public static void showInputBox(String title, int min, int max, Widget target, String hint) {
		showNumberInput(title, min, max, target, hint);
	}
}
