package com.ea.product;

import android.provider.Settings;

import java.util.Vector;

import com.ea.android.eadroid.core.Framework;
import com.ea.engine.core.EaMIDlet;

import unnamed.Attributes;
import unnamed.BattleScreenHandler;
import unnamed.ChatController;
import unnamed.ClientCommandHandler;
import unnamed.Command;
import unnamed.CommandHandler;
import unnamed.Draw;
import unnamed.FileException;
import unnamed.GameCanvas;
import unnamed.GameController;
import unnamed.Game;
import unnamed.GameSession;
import unnamed.GuideManager;
import unnamed.ImageLoader;
import unnamed.KeypadForm;
import unnamed.ItemMenuHandler;
import unnamed.Logger;
import unnamed.MailScreenHandler;
import unnamed.MainFrameHandler;
import unnamed.NpcFrameTask;
import unnamed.Menu;
import unnamed.Menu2;
import unnamed.PacketBuilder;
import unnamed.PacketListener;
import unnamed.PetPanel;
import unnamed.RiskScene;
import unnamed.Scheduler;
import unnamed.SettingsStore;
import unnamed.SkillFrame;
import unnamed.TaskHandler;
import unnamed.TouchForm;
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
		if (!commandHandlers.contains(NpcFrameTask.instance))
			commandHandlers.addElement(NpcFrameTask.instance);
		// Commands go to ClientCommandHandler first: it hides the open menu, dialog and popup for
		// every command (handleRecharge) before the others act and show their own.
		commandHandlers.removeElement(ClientCommandHandler.instance);
		commandHandlers.insertElementAt(ClientCommandHandler.instance, 0);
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

	/**
	 * Called once the resource packs are loaded (MainFrameHandler.run, and after an update): the
	 * screen definitions, and the images the packs list (ui.pack: the widgets', face.pack: the
	 * faces') go into the ImageLoader cache.
	 */
	public void initResources() {
		Game.loadControls("control.cntl");
		ImageLoader.instance.loadAll("ui.pack");
		ImageLoader.instance.loadAll("face.pack");
	}

	/** Packet 250 "pxyup=y": an open game connection is opened again through the new proxyUrl. */
	public void refreshProxy() {
		if (proxyUrl.length() > 0 && packetBuilder.isConnected())
			packetBuilder.connect(proxyUrl);
	}

	/** Commands of the native text dialog (TextDialog) it is the listener of. */
	@Override
	public boolean handleCommand(Object cmd, Object[] args) {
		if (!"ok".equals(cmd) && !"back".equals(cmd))
			return false;
		getDisplay().setCurrent(getCanvas());
		return true;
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
		conn.connect(address);
	}

	public static boolean saveSettings() {
		return settings.save();
	}

	/**
	 * Reads the saved options; the network and traffic options start as "httpd" and "high"; the
	 * map's display options that the settings screen (syse) saved are put in force again.
	 */
	public static void loadSettings() {
		settings.load();
		resVersion = settings.getOrDefault("rver", resVersion);
		if (settings.get("netset") == null)
			settings.put("netset", "httpd");
		if (settings.get("fluxset") == null)
			settings.put("fluxset", "high");
		RiskScene.sceneState = Integer.parseInt(settings.getOrDefault("uhmp", "" + RiskScene.sceneState));
		RiskScene.hudMode = Integer.parseInt(settings.getOrDefault("umap", "" + RiskScene.hudMode));
		RiskScene.panY = Integer.parseInt(settings.getOrDefault("uanmt", "" + RiskScene.panY));
		RiskScene.panX = Integer.parseInt(settings.getOrDefault("oname", "" + RiskScene.panX));
		RiskScene.defaultSpeed = Integer.parseInt(settings.getOrDefault("mapsee", "" + RiskScene.defaultSpeed));
	}

	// ---- windows

	/** The open window with that key, or null. */
	public static <T extends Widget> T findScreen(String key) {
		return (T) Game.find(key);
	}

	public static Menu findMenu(Widget screen, String key) {
		return ((Menu2) screen).getMenu(key);
	}

	/** Builds the screen key on data and shows it. */
	public static <T extends Widget> T openScreen(String key, Attributes data) {
		return (T) Game.open(key, data, -1, null);
	}

	/** Builds the screen key on data without showing it. */
	public static <T extends Widget> T loadScreen(String key, Attributes data) {
		return (T) Game.load(key, data);
	}

	/** Opens the popup menu menuKey of the screen screenKey. */
	public static Menu openMenu(String screenKey, String menuKey) {
		Widget screen = findScreen(screenKey);
		Menu menu = screen instanceof Menu2 ? ((Menu2) screen).getMenu(menuKey) : null;
		if (menu != null)
			((Menu2) screen).showMenu(menu);
		return menu;
	}

	/** The touch layout of a screen (see isTouchUi). */
	public static <T extends Widget> T openTouchForm(String key, Attributes data) {
		return (T) Game.open(key, data, -1, TouchForm.class);
	}

	/** The keypad layout of a screen. */
	public static <T extends Widget> T openKeypadForm(String key, Attributes data) {
		return (T) Game.open(key, data, -1, KeypadForm.class);
	}

	public static void showPopup(String key, Attributes data) {
		Game.open(key, data, Game.POPUP, null);
	}

	/** Shows a built window: popup menu, screen or form. */
	public static void show(Widget w) {
		Game.show(w, -1);
	}

	/** Makes root the only screen (after clearScreens). */
	public static void setCurrent(Widget root) {
		Game.clear();
		Game.show(root, Game.SCREEN);
	}

	public static void clearScreens() {
		Game.clear();
	}

	public static void closeMenu() {
		Game.closeLayer(Game.MENU);
	}

	public static void closePopup() {
		Game.closeLayer(Game.POPUP);
	}

	/** Closes the open dialogs (layer Game.DIALOG), if any, and repaints; message boxes (ALERT) stay until their buttons close them. */
	public static void closeDialog() {
		Game.closeLayer(Game.DIALOG);
		Game.getInstance().refresh();
	}

	public static void closeInput() {
		Game.closeLayer(Game.INPUT);
	}

	public static void showMessage(String text) {
		showDialog(text, new String[] { "OK" }, new String[] { "close" });
	}

	/** A message with buttons; each button runs its command. */
	public static void showDialog(String text, String[] labels, String[] commands) {
		Game.show(createPrompt(text, labels, commands), Game.ALERT);
	}

	/** The small variant of showDialog (screen "salert"). */
	public static void showSmallAlert(String text, String[] labels, String[] commands) {
		Game.show(Game.prompt("salert", text, labels, commands), Game.ALERT);
	}

	/** Builds the showDialog box without showing it. */
	public static Menu createPrompt(String text, String[] labels, String[] commands) {
		return Game.prompt("alert", text, labels, commands);
	}

	public static void showToast(String text, int ms) {
		Game.toast(text, ms);
	}

	public static void showLoading() {
		Game.open("wait", null, Game.MENU, null);
	}

	public static void lock() {
		Game.lock(true);
	}

	public static void unlock() {
		Game.lock(false);
	}

	public static void refreshDisplay() {
		Game.getInstance().refresh();
	}

	/**
	 * The number box: its field shows value (the default), the user types a number up to max;
	 * confirming runs "onac", where getInputNumber/getInputTarget give the number and target (the
	 * handlers check the rest of what they take).
	 */
	public static void showNumberInput(String title, int value, int max, Widget target, String hint) {
		inputTarget = target;
		Game.numberInput(title, value, max, hint);
	}

	public static int getInputNumber() {
		return inputNumber;
	}

	public static <T extends Widget> T getInputTarget() {
		return (T) inputTarget;
	}

	/** The commands every handler passes on last (the number box and the message boxes). */
	public static boolean handleCommonCommand(Object cmd, Object[] args) {
		Widget box = "inok".equals(cmd) ? findScreen("input") : null;
		if (box == null)
			return "close".equals(cmd) && Game.closeTop();
		inputNumber = Game.readNumber(box);
		if (inputNumber > box.getData().getInt("max")) {
			// more than the caller takes: the box stays, showing that most
			box.getChild("num").setText(String.valueOf(box.getData().getInt("max")));
			return true;
		}
		if (inputTarget != null)
			inputTarget.setText(String.valueOf(inputNumber));
		Game.close(box);
		Game.dispatch(new Command("onac"));
		return true;
	}

	// ---- paint steps of the map scene (RiskScene.paint)

	/** Lets the loader and network threads run between the long steps of a paint. */
	public static void tick() {
		Thread.yield();
	}

	/** Off the game thread: waits until the game thread has painted the next frame (the window just shown). */
	public static void sync() {
		GameCanvas.instance.awaitFrame();
	}

	/** Has the view show the newest frame. */
	public static void flush() {
		GameCanvas.instance.getView().postInvalidate();
	}

	public static void collectGarbage() {
		System.gc();
	}

	/** Before a new map scene: frees the other players' sprites and the transformed images of the old one. */
	public static void releaseScene() {
		ImageLoader.instance.releaseAll();
		Draw.clearCache();
	}

	/** Ends an update of mode 1 (packet 25857): cached images are dropped and the resources taken in again. */
	public static void finishUpdate() {
		ImageLoader.instance.clear();
		Draw.clearCache();
		getInstance().initResources();
	}

	/**
	 * Start-up work of the APK build, before the splash timer: the device id the client info
	 * reports ("microedition.deviceId") is the Android id when the app settings leave it empty.
	 */
	public static void prepareApk() {
		if (getInstance().property("microedition.deviceId").length() == 0)
			Framework.getInstance().put("microedition.deviceId", Settings.Secure.getString(
					Framework.getInstance().getContext().getActivity().getContentResolver(), Settings.Secure.ANDROID_ID));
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
}
