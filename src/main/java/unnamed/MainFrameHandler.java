/*
 * Runs the client's start-up and account front end. startLoad shows a splash screen and schedules
 * timer type 257; stopTask maps 257 to startLogin, which opens the loading screen, starts timer
 * 513 and runs the loader thread; stopTask maps 513 to the main menu. From there, handleCommand
 * turns menu and form commands into screens or login, register and password packets, and
 * handlePacket and handleOtherPacket react to server replies (account id, resource update, alerts,
 * area list, forced exit). The static userName and userPass are shared by every path and persisted
 * in settings on successful replies, while pageIndex, pageCount and pageSize give list screens a
 * paging cursor.
 */
package unnamed;

import com.ea.engine.core.EaMIDlet;
import com.ea.product.GameCommandListener;
import com.ea.product.MainMIDlet;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One object serves as packet listener, command handler, scheduler task and loader Runnable, so
 * the instance fields below are read and written from the network, UI, timer and loading-thread
 * paths alike.
 */
public class MainFrameHandler implements GameCommandListener, Listener, PacketListener, CommandHandler, SceneNames, Runnable
{
    /**
     * Created lazily by getInstance; the server's return-to-menu packet calls through this field
     * directly, so getInstance must have run before that packet arrives.
     */
    public static MainFrameHandler instance;
    /**
     * Shared account name; isEmptyAccount treats null and "" alike as no account, which picks the
     * quick-register buttons on the main screen.
     */
    public static String userName;
    /**
     * Shared password; filled from settings, the login or register form, or server packets, and
     * written back to settings only when an account-id reply arrives.
     */
    public static String userPass;
    /**
     * Holds whatever MainMIDlet.packetBuilder referred to when this class was initialised; a later
     * reassignment there is not followed. Used for every non-login packet built here.
     */
    public static PacketBuilder packetBuilder;
    /**
     * Sent after the client info in login and register packets; starts empty.
     */
    public static String extraInfo1;
    public static String extraInfo2;
    /**
     * Stored by requestUpdate only for a nonzero mode; 1 means the "auup" popup is showing and the
     * file-update reply must drive its progress bar. The update reply sets it back to 0.
     */
    private byte updateMode;
    public String key;
    /**
     * Paging cursor, 1-based; reset sets it to 1 and calcPages only lowers it to fit the page
     * count.
     */
    int pageIndex;
    /**
     * Number of pages, at least 1 after reset or calcPages.
     */
    int pageCount;
    int pageSize;
    int totalCount;
    /**
     * Compared by identity, not equality, in isPageEntry and isNotCurrent; reset clears it.
     */
    Attributes pageEntry;
    /**
     * Copied from settings when the settings screen opens and toggled by "chnet"; the toggle reads
     * it without a null check, so the screen must have been opened through "go(setg)" first.
     */
    private String netSetting;
    private String fluxSetting;
    /**
     * Received in the retry packet and shown in the dialog that timer 769 opens.
     */
    private String serverTag;
    public int startPage;
    public String extraText;
    /**
     * Starts at 10; timer 513 adds one per tick up to 99 and the loader thread raises it in steps,
     * only the thread setting 100.
     */
    private int loadProgress;
    /**
     * Placeholder id until an account-id reply supplies the real one.
     */
    public int userId;
    public byte userType;
    /**
     * Alert packets held back while the battle screen is current; queueIfBattle is the only code
     * here that fills it.
     */
    public Vector pendingPackets;
    /**
     * When true, client info reports channel "219" instead of the configured one and the login
     * reply skips saving the account; a form login resets it to false.
     */
    public boolean useAltChannel;
    /**
     * Maps a "sendpt(...)" command string to the leftover bytes of the alert that offered it; an
     * entry is removed once its button sends the packet.
     */
    Hashtable cachedAlerts;
    /**
     * When set, the next area list shows the register message with the account name and clears the
     * flag, so the message appears once.
     */
    public boolean registerPending;
    /** The game server picked in the area list (GameController); address = the area's "adss". */
    public int serverId;
    public String serverName;
    public String serverAddress;

    public MainFrameHandler() {
        // Pages are counted from 1, so the start page is 1 rather than 0.
        startPage = 1;
        extraText = "";
        loadProgress = 10;
        userId = 10001;
        userType = 0;
        pendingPackets = new Vector();
        useAltChannel = false;
        cachedAlerts = new Hashtable();
        registerPending = false;
    }

    static {
        // Account fields start empty so isEmptyAccount reports no account until settings or a
        // server reply fill them.
        MainFrameHandler.userName = "";
        MainFrameHandler.userPass = "";
        MainFrameHandler.packetBuilder = MainMIDlet.packetBuilder;
        MainFrameHandler.extraInfo1 = "";
        MainFrameHandler.extraInfo2 = "";
    }

    /**
     * Lazily creates the one shared handler on first call; later calls return the same object.
     */
    public static MainFrameHandler getInstance() {
        if (MainFrameHandler.instance == null) {
            MainFrameHandler.instance = new MainFrameHandler();
        }
        return MainFrameHandler.instance;
    }

    // Cuts the string off at the last occurrence of the delimiter.
    public static String trimAfterLast(String src, String delim) {
        // Null source or null delimiter returns the source unchanged, as does a source with no
        // occurrence.
        if (src == null) {
            return src;
        }
        if (delim == null) {
            return src;
        }
        // Each hit records its index and resumes the search one past it, so lastIdx ends at the
        // final hit; for "a/b/c" with "/" the hits are 1 and 3, the next search returns -1 and
        // ends the loop, and the result is "a/b".
        int startPos = 0;
        int lastIdx = -1;
        while (startPos != -1 || startPos >= src.length()) {
            final int idx = src.indexOf(delim, startPos);
            if (idx != -1) {
                lastIdx = idx;
                startPos = idx + 1;
            }
            else {
                startPos = idx;
            }
        }
        if (lastIdx != -1) {
            src = src.substring(0, lastIdx);
        }
        return src;
    }

    /**
     * Turns the byte array into a key with the platform default charset and returns the system
     * property, which is null when the property is not set.
     */
    private static String getSystemProperty(final byte[] prop) {
        final String key = new String(prop);
        return System.getProperty(key);
    }

    /**
     * Mode 2 does nothing at all. Mode 1 shows the "auup" popup with a waiting text; any mode
     * other than 2 sends an update request (101,1) with client info and a flag that is true only
     * for mode 1. Mode 0 leaves updateMode as it was.
     */
    private void requestUpdate(final byte mode) {
        if (mode != 2) {
            if (mode == 1) {
                final Attributes data = new Attributes();
                data.put("text", "Đang cập nhật dữ liệu hãy đợi");
                MainMIDlet.showPopup("auup", data);
            }
            MainMIDlet.updateConnection.createPacket((byte) 101, (byte)1).writeString(this.buildClientInfo()).writeBoolean(mode == 1).send();
            if (mode != 0) {
                this.updateMode = mode;
            }
        }
    }

    /**
     * Reloads the saved account, keeping the current static value when a setting is absent, then
     * chooses buttons: with no account only quick-register and register are enabled; with one,
     * quick login and register are enabled and quick-register is disabled.
     */
    private void setupLoginButtons(final Widget screen) {
        MainFrameHandler.userName = MainMIDlet.settings.getOrDefault("uname", MainFrameHandler.userName);
        MainFrameHandler.userPass = MainMIDlet.settings.getOrDefault("upass", MainFrameHandler.userPass);
        screen.getData();
        String[] disable = null;
        MainMIDlet.isCmccBuild();
        MainMIDlet.isCmccSgBuild();
        MainMIDlet.isNonCmccBuild();
        String[] enable;
        // Name and password both count: a saved name with an empty password still shows the
        // quick-register button.
        if (isEmptyAccount()) {
            enable = new String[] { "qregt", "regr" };
        }
        else {
            enable = new String[] { "quik", "regr" };
            disable = new String[] { "qregt" };
        }
        setButtonsEnabled(screen, enable, disable);
    }

    /**
     * A null screen does nothing, a null list is skipped and a name with no child is ignored. The
     * enable list runs first, so a name in both lists ends up disabled.
     */
    public static void setButtonsEnabled(final Widget screen, final String[] enable, final String[] disable) {
        if (screen == null) {
            return;
        }
        if (enable != null) {
            for (int i = 0; i < enable.length; ++i) {
                final Widget btn = screen.getChild(enable[i]);
                if (btn != null) {
                    btn.setEnabled(true);
                }
            }
        }
        if (disable != null) {
            for (int i = 0; i < disable.length; ++i) {
                final Widget btn = screen.getChild(disable[i]);
                if (btn != null) {
                    btn.setEnabled(false);
                }
            }
        }
    }

    public static void setButtonsVisible(final Widget screen, final String[] shown, final String[] hidden) {
        if (screen == null) {
            return;
        }
        // The first list is shown again (a menu kept by its screen hid some of them before); a
        // null entry stands for none.
        if (shown != null) {
            for (int i = 0; i < shown.length; ++i) {
                final Widget item = shown[i] == null ? null : screen.getChild(shown[i]);
                if (item != null) {
                    item.setVisible(true);
                }
            }
        }
        // A hidden name with no matching child is skipped; found children are hidden after the
        // shown list has been processed, so a name in both lists ends up hidden.
        if (hidden != null) {
            for (int i = 0; i < hidden.length; ++i) {
                final Widget item = screen.getChild(hidden[i]);
                if (item != null && item instanceof Widget) {
                    MainMIDlet.isCmccSgBuild();
                    MainMIDlet.isCmccBuild();
                    MainMIDlet.isNonCmccBuild();
                    item.setVisible(false);
                }
            }
        }
    }

    /**
     * Stores the credentials in the static fields before sending login packet (1,4) with name,
     * password, client info and both extra fields. Nothing is saved to settings here; that happens
     * when the account-id reply comes back.
     */
    private void saveAndSendLogin(final String uname, final String upass) {
        MainFrameHandler.userName = uname;
        MainFrameHandler.userPass = upass;
        MainMIDlet.loginConnection.createPacket((byte) 1, (byte)4).writeString(uname).writeString(upass).writeString(this.buildClientInfo()).writeString(MainFrameHandler.extraInfo1).writeString(MainFrameHandler.extraInfo2).send();
    }

    /**
     * Same rules as setButtonsEnabled: null screen returns, null lists and missing children are
     * skipped, and the disable list runs last.
     */
    public static void setBattleEnabled(final Widget screen, final String[] enable, final String[] disable) {
        if (screen == null) {
            return;
        }
        if (enable != null) {
            for (int i = 0; i < enable.length; ++i) {
                final Widget item = screen.getChild(enable[i]);
                if (item != null && item instanceof Widget) {
                    MainMIDlet.isCmccSgBuild();
                    MainMIDlet.isCmccBuild();
                    MainMIDlet.isNonCmccBuild();
                    item.setEnabled(true);
                }
            }
        }
        if (disable != null) {
            for (int i = 0; i < disable.length; ++i) {
                final Widget item = screen.getChild(disable[i]);
                if (item != null && item instanceof Widget) {
                    MainMIDlet.isCmccSgBuild();
                    MainMIDlet.isCmccBuild();
                    MainMIDlet.isNonCmccBuild();
                    item.setEnabled(false);
                }
            }
        }
    }

    /**
     * Reads title, text and a button count; with zero buttons only the text is shown as a message
     * and nothing is cached. Otherwise labels and commands are read in pairs, and title "small"
     * selects the small alert, any other title the full dialog.
     */
    private void processAlert(final Packet pk) {
        final String alertTitle = pk.readString();
        final String alertText = pk.readString();
        final short btnCount = pk.readShort();
        if (btnCount == 0) {
            MainMIDlet.showMessage(alertText);
        }
        else {
            // Collects only commands starting with "sendpt", because only those buttons later look
            // up the cached bytes.
            final Vector sendptCommands = new Vector();
            final String[] labels = new String[btnCount];
            final String[] commands = new String[btnCount];
            for (int j = 0; j < btnCount; ++j) {
                labels[j] = pk.readString();
                commands[j] = pk.readString();
                if (commands[j].startsWith("sendpt")) {
                    sendptCommands.addElement(commands[j]);
                }
            }
            if ("small".equals(alertTitle)) {
                // An already open alert of the same kind is closed first so only one stays on
                // screen.
                final Widget salert = MainMIDlet.findScreen("salert");
                if (salert != null) {
                    salert.close();
                }
                MainMIDlet.showSmallAlert(alertText, labels, commands);
            }
            else {
                final Widget alert = MainMIDlet.findScreen("alert");
                if (alert != null) {
                    alert.close();
                }
                MainMIDlet.showDialog(alertText, labels, commands);
            }
            // The rest of the packet is kept and resent by the "sendpt" buttons.
            try {
                // All remaining bytes are read once and the same array is stored under every
                // sendpt key; for buttons "close" and "sendpt(1,2,3)" with 5 bytes left, one entry
                // keyed "sendpt(1,2,3)" holds those 5 bytes. With nothing left nothing is cached.
                final int len = pk.reader.stream.available();
                if (len > 0) {
                    final byte[] buffer = new byte[len];
                    pk.reader.stream.read(buffer);
                    final int count = sendptCommands.size();
                    for (int i = 0; i < count; ++i) {
                        this.cachedAlerts.put(sendptCommands.elementAt(i).toString(), buffer);
                    }
                }
            }
            catch (Exception ex) {
                Logger.error("procAlert", ex);
            }
        }
    }

    /**
     * True when either credential is null or empty.
     */
    private static boolean isEmptyAccount() {
        return MainFrameHandler.userName == null || "".equals(MainFrameHandler.userName) || MainFrameHandler.userPass == null || "".equals(MainFrameHandler.userPass);
    }

    /**
     * Always returns "main", which gotoMain and the credential-reply branch use as the main screen
     * name.
     */
    private static String resetAndGetMain() {
        MainMIDlet.isUcwebBuild();
        MainMIDlet.is91Build();
        MainMIDlet.isDjBuild();
        MainMIDlet.isUcBuild();
        return "main";
    }

    /**
     * Builds the command text "go(main)" and dispatches it through Game; any exception is logged
     * instead of thrown.
     */
    private void gotoMain() {
        try {
            final StringBuffer command = new StringBuffer();
            command.append("go(").append(resetAndGetMain()).append(")");
            Game.dispatch(Game.parseCommand(command.toString(), null));
        }
        catch (Exception ex) {
            Logger.error("gomain", ex);
        }
    }

    /**
     * Opens the splash screen with its icon, loads the control definitions, prepares the APK build
     * when it applies, and schedules task type 257 (2000L). onTimer answers true for 257 and
     * stopTask maps it to startLogin.
     */
    private void startLoad() {
        final Attributes data = new Attributes();
        data.put("icon", ImageLoader.instance.load("feijoy.cpng"));
        MainMIDlet.openScreen("splg", data);
        Game.loadControls("control.cntl");
        if (MainMIDlet.isApkBuild()) {
            MainMIDlet.prepareApk();
        }
        Scheduler.instance.schedule(this, 257, 2000L);
    }

    /**
     * Builds a pipe-separated key=value string, e.g.
     * "ua=<agent>|dua=<series>|cnl=<channel>|ver=...". Channel is "219" when useAltChannel is set,
     * servId is "151" for the APK build and "150" otherwise. A missing setting or property is
     * appended by StringBuffer as the text "null". The result is also printed to standard output.
     */
    private String buildClientInfo() {
        final StringBuffer msg = new StringBuffer("ua=");
        // The "cnet" value carries its own trailing pipe, so "connecttype=" follows it without
        // another separator.
        msg.append(MainMIDlet.userAgent).append("|dua=").append(MainMIDlet.deviceSeries).append("|cnl=").append(this.useAltChannel ? "219" : MainMIDlet.channelId).append("|ver=").append(MainMIDlet.version).append("|phone=").append(MainMIDlet.getPhoneNumber()).append("|deviceId=").append(getDeviceId()).append("|cnet=").append("scket|").append("connecttype=").append(EaMIDlet.getInstance().getProperty("microedition.connecttype")).append("|frame=").append(Scheduler.getFrameTime()).append("|flux=").append(MainMIDlet.settings.get("fluxset")).append("|rver=").append(MainMIDlet.resVersion).append("|test=").append(MainMIDlet.testMode).append("|deft=").append(MainMIDlet.settings.get("deft")).append("|servId=").append(MainMIDlet.isApkBuild() ? "151" : "150").append("|rua=").append(MainMIDlet.settings.get("rua")).append("|osnm=").append(getSystemProperty(com.ea.engine.core.PropertyKeys.osName)).append("|jvhm=").append(getSystemProperty(com.ea.engine.core.PropertyKeys.javaHome)).append("|osus=").append(getSystemProperty(com.ea.engine.core.PropertyKeys.osUser)).append("|optors=").append(EaMIDlet.getInstance().getProperty("microedition.operators")).append("|rlsver=").append(EaMIDlet.getInstance().getProperty("microedition.releaseVersion"));
        final String clientMsg = msg.toString();
        System.out.println("clientMsg=-===" + clientMsg);
        return clientMsg;
    }

    private static String getDeviceId() {
        return EaMIDlet.getInstance().getProperty("microedition.deviceId");
    }

    /**
     * Stores total and page size, then counts pages by ceiling division; total 23 with 10 per page
     * gives 2 remainder 3, so 3 pages. A zero or negative total or size counts as 1 page.
     */
    public final String calcPages(final int total, final int itemsPerPage) {
        this.totalCount = total;
        this.pageSize = itemsPerPage;
        int pages;
        if (total <= 0 || itemsPerPage <= 0) {
            pages = 1;
        }
        else {
            pages = total / itemsPerPage;
            if (total % itemsPerPage != 0) {
                ++pages;
            }
        }
        // Records the new count and pulls pageIndex down to it; with pageIndex 5 and 3 pages the
        // label reads "3／ 3". An index below 1 is not raised.
        if (this.pageIndex > (this.pageCount = pages)) {
            this.pageIndex = this.pageCount;
        }
        return new StringBuffer().append(this.pageIndex).append("／ ").append(pages).toString();
    }

    /**
     * Clears the list when given and always resets the paging state, so a null list still resets
     * paging.
     */
    public final void resetList(final ItemList list) {
        if (list != null) {
            list.clear();
        }
        this.reset();
    }

    /**
     * With a null list nothing happens, not even the page recalculation. Otherwise the page text
     * goes into the label when it is a Label, and the list is emptied for the caller to refill
     * with the current page.
     */
    public final void updatePageLabel(final ItemList list, final int total, final int itemsPerPage, final Widget label) {
        if (list != null) {
            MainMIDlet.isCmccSgBuild();
            MainMIDlet.isCmccBuild();
            MainMIDlet.isNonCmccBuild();
            final String info = this.calcPages(total, itemsPerPage);
            if (label != null) {
                if (label instanceof Label) {
                    ((Label)label).setText(info);
                }
                else if (label instanceof Label) {
                    ((Label)label).setText(info);
                }
            }
            list.clear();
        }
    }

    @Override
    public final boolean onTimer(final int type) {
        boolean ret = false;
        switch (type) {
            case 257: {
                ret = true;
                break;
            }
            case 513: {
                // This step and the loading thread's last one (100) may not overwrite each other.
                synchronized (this) {
                    if (this.loadProgress < 99) {
                        ++this.loadProgress;
                    }
                }
                // The current screen's "load" child is cast to ProgressBar, so that child must be
                // a progress bar when this timer runs.
                final ProgressBar bar = (ProgressBar) Game.getCurrentScreen().getChild("load");
                if (bar != null) {
                    bar.setProgress(this.loadProgress, 100);
                }
                // Ticks alone stop at 99, so this only becomes true after the loading thread has
                // set 100 at its end.
                if (this.loadProgress >= 100) {
                    ret = true;
                    break;
                }
                break;
            }
            case 769: {
                // Shows serverTag in a text dialog with the midlet as listener; the timer keeps
                // running, since this case returns false.
                final TextDialog dialog = new TextDialog("Địa chỉ lệnh", 2);
                dialog.setDisplay(EaMIDlet.getInstance().getDisplay());
                dialog.setListener((MainMIDlet)EaMIDlet.getInstance());
                dialog.setup(1, null, false, true);
                dialog.showText(this.serverTag);
                break;
            }
        }
        return ret;
    }

    /**
     * Identity check against the stored page entry; null never matches.
     */
    public final boolean isPageEntry(final Attributes entry) {
        return entry != null && entry == this.pageEntry;
    }

    /**
     * Subtracts a delta from an integer field of the record. The delta may be a String ("" counts
     * as 0; a non-numeric string throws NumberFormatException) or an Integer; any other type
     * counts as 0. Any null argument returns false with nothing changed.
     */
    public final boolean applyStatChange(final Widget container, final Record entry, final String field, final Object rawDelta) {
        boolean success = false;
        if (container != null && entry != null && field != null && rawDelta != null) {
            int delta;
            if (rawDelta != null) {
                int value = 0;
                if (rawDelta instanceof String) {
                    value = (("".equals(rawDelta) ? 0 : Integer.parseInt((String)rawDelta)));
                }
                else if (rawDelta instanceof Integer) {
                    value = (Integer)rawDelta;
                }
                delta = value;
            }
            else {
                delta = 0;
            }
            final int oldValue = entry.getInt(field);
            // Field 5 with delta "3" stores 2 and returns true; delta "5" gives 0, which removes
            // the record instead of storing 0.
            final int newValue = oldValue - delta;
            // At zero or below, only an ItemList container removes the record; any other container
            // leaves the field unchanged and returns false.
            if (newValue <= 0) {
                if (container instanceof ItemList) {
                    final ItemList list = (ItemList)container;
                    // Prefers the focused child of the item's widget and falls back to the widget
                    // itself; the row is captured before removal so it can still be refreshed
                    // after.
                    Widget view = list.getItemWidget(entry).getFocused();
                    if (view == null) {
                        view = list.getItemWidget(entry);
                    }
                    Widget row = null;
                    if (view != null && view instanceof Widget) {
                        row = view;
                    }
                    list.remove(entry);
                    if (row != null) {
                        row.refresh();
                    }
                    // Success after removal depends on a row widget having been found, not on the
                    // removal itself.
                    if (row != null) {
                        success = true;
                    }
                }
            }
            else {
                entry.setInt(field, newValue);
                success = true;
            }
        }
        return success;
    }

    @Override
    public final boolean handlePacket(final Packet pk) {
        boolean ret = false;
        switch (pk.getCommand()) {
            case 250: {
                // Configuration text such as "pxyurl=A|resurl=B|pxyup=y": a proxy URL is stored, a
                // resource URL reconnects the update connection only when it differs from the
                // current one, "logurl" is ignored and "pxyup=y" refreshes the proxy.
                final String[] parts = DateFormatter.split(pk.readString(), '|');
                for (int i = 0; i < parts.length; ++i) {
                    final String[] kvp = DateFormatter.split(parts[i], "=");
                    if ("pxyurl".equals(kvp[0])) {
                        MainMIDlet.proxyUrl = kvp[1];
                    }
                    else if ("resurl".equals(kvp[0])) {
                        if (!MainMIDlet.resourceUrl.equals(kvp[1])) {
                            MainMIDlet.resourceUrl = kvp[1];
                            MainMIDlet.connect(MainMIDlet.updateConnection);
                        }
                    }
                    else if (!"logurl".equals(kvp[0])) {
                        if ("pxyup".equals(kvp[0])) {
                            if ("y".equals(kvp[1])) {
                                ((MainMIDlet)EaMIDlet.getInstance()).refreshProxy();
                            }
                        }
                    }
                }
                ret = true;
                break;
            }
            case 248: {
                // The first string is read only to advance the stream; the second is shown as a
                // toast for 3000.
                pk.readString();
                MainMIDlet.showToast(pk.readString(), 3000);
                ret = true;
                break;
            }
            case 251: {
                // During a battle the packet is queued unread and counted as handled; otherwise
                // its alert is shown at once.
                if (this.queueIfBattle(pk)) {
                    ret = true;
                    break;
                }
                this.processAlert(pk);
                ret = true;
                break;
            }
            case 249: {
                // Reads the retry delay and timeout, then the server tag that timer 769 will show.
                final int retryDelay = pk.readInt();
                final int retryTimeout = pk.readInt();
                this.serverTag = pk.readString();
                EaMIDlet.checkPlatform();
                // Scheduling is skipped only when the platform name is not "mn" and the tag
                // contains "i139"; otherwise timer 769 is scheduled with the timeout twice and
                // then the delay.
                if (!"mn".equals(com.ea.engine.core.Platform.getName()) && this.serverTag.indexOf("i139") != -1) {
                    ret = true;
                    break;
                }
                Scheduler.instance.schedule(this, 769, retryTimeout, retryTimeout, retryDelay);
                ret = true;
                break;
            }
            case 254: {
                // The server sends a command string that is parsed and dispatched like a UI
                // command.
                Game.dispatch(Game.parseCommand(pk.readString(), null));
                ret = true;
                break;
            }
            case 252: {
                EaMIDlet.getInstance().exit();
                ret = true;
                break;
            }
            case 253: {
                // The text is read before the main-menu switch; an empty text returns to the menu
                // without a message.
                final String text = pk.readString();
                MainFrameHandler.instance.exitToMainMenu();
                if (!"".equals(text)) {
                    MainMIDlet.showMessage(text);
                }
                ret = true;
                break;
            }
            case 259: {
                // Account reply: id, mode and name in that order. The password is the one already
                // in userPass, set by the last login or register request, and all three are saved
                // to settings.
                this.userId = pk.readInt();
                final byte mode = pk.readByte();
                MainFrameHandler.userName = pk.readString();
                MainMIDlet.isUcwebBuild();
                MainMIDlet.isCmccBuild();
                MainMIDlet.isNonCmccBuild();
                MainMIDlet.isCmccSgBuild();
                MainMIDlet.loginConnection.setUserId(this.userId);
                MainMIDlet.settings.put("uid", String.valueOf(this.userId));
                MainMIDlet.settings.put("uname", MainFrameHandler.userName);
                MainMIDlet.settings.put("upass", MainFrameHandler.userPass);
                MainMIDlet.saveSettings();
                // Mode 2 logs in straight away with the saved credentials; any other mode goes
                // through requestUpdate, where 1 also shows the update popup and 0 does not.
                if (mode != 2) {
                    this.requestUpdate(mode);
                }
                else {
                    this.saveAndSendLogin(MainFrameHandler.userName, MainFrameHandler.userPass);
                }
                ret = true;
                break;
            }
            case 260: {
                // Login reply: id and user type, then a mode byte passed to requestUpdate, where 2
                // sends nothing.
                this.userId = pk.readInt();
                this.userType = pk.readByte();
                MainMIDlet.loginConnection.setUserId(this.userId);
                MainMIDlet.isCmccBuild();
                MainMIDlet.isNonCmccBuild();
                MainMIDlet.isCmccSgBuild();
                // An alternate-channel login keeps the connection's user id but leaves the saved
                // account untouched.
                if (!this.useAltChannel) {
                    MainMIDlet.settings.put("uid", String.valueOf(this.userId));
                    MainMIDlet.settings.put("uname", MainFrameHandler.userName);
                    MainMIDlet.settings.put("upass", MainFrameHandler.userPass);
                    MainMIDlet.saveSettings();
                }
                this.requestUpdate(pk.readByte());
                ret = true;
                break;
            }
            case 247: {
                System.out.println("content-->" + pk.readString());
                ret = true;
                break;
            }
            case 262: {
                MainMIDlet.showMessage(Game.getText("passworld_mes"));
                ret = true;
                break;
            }
            case 263: {
                // Opens the register screen prefilled with the account and password the server
                // sent, without storing them.
                final String uname = pk.readString();
                final String upass = pk.readString();
                final Attributes data = new Attributes();
                MainMIDlet.isCmccBuild();
                data.put("acct", uname);
                data.put("pswd", upass);
                MainMIDlet.openScreen("regt", data);
                ret = true;
                break;
            }
            case 264: {
                // Credentials from the server replace the static ones, but nothing is saved; if
                // the main screen is open its buttons are reset for the new account.
                MainFrameHandler.userName = pk.readString();
                MainFrameHandler.userPass = pk.readString();
                final Widget root = MainMIDlet.findScreen(resetAndGetMain());
                if (root != null) {
                    this.setupLoginButtons(root);
                }
                ret = true;
                break;
            }
            case 25345: {
                // A nonzero flag nulls the logger's writer; zero leaves logging as it is.
                if (pk.readByte() != 0) {
                    Logger.writer = null;
                }
                ret = true;
                break;
            }
            case 25857: {
                // Resource update: latest client version, resource version, then a file count
                // followed by each file's name, length and bytes.
                final String latestVersion = pk.readString();
                final String rver = pk.readString();
                try {
                    final short fileCount = pk.readShort();
                    Widget updateScreen = null;
                    Attributes dlgConfig = null;
                    Menu autoUpg = null;
                    ProgressBar progress = null;
                    // In mode 1 the "auup" popup's data and "load" bar are used for progress; in
                    // other modes no screen is touched.
                    if (this.updateMode == 1) {
                        autoUpg = MainMIDlet.findScreen("auup");
                        dlgConfig = autoUpg.getData();
                        progress = (ProgressBar)autoUpg.getChild("load");
                        progress.setProgress(0, fileCount);
                        updateScreen = autoUpg;
                    }
                    boolean success = true;
                    for (int i = 0; i < fileCount; ++i) {
                        final String fileName = pk.readString();
                        final byte[] data = new byte[pk.readInt()];
                        pk.readFully(data);
                        // A failed save marks the update as failed but the remaining files are
                        // still read, keeping the stream in step.
                        if (!ImageLoader.instance.saveFile(fileName, data)) {
                            success = false;
                        }
                        if (updateScreen != null) {
                            // The text shows the index before the file is counted, so 3 files show
                            // "0/3", "1/3", "2/3" and the bar is set to 3/3 after the loop.
                            dlgConfig.put("text", new StringBuffer("Số lượng văn kiện:").append(i).append("/").append(fileCount).toString());
                            progress.setProgress(i, fileCount);
                        }
                    }
                    if (updateScreen != null) {
                        progress.setProgress(fileCount, fileCount);
                        dlgConfig.put("text", "Tải lại...");
                    }
                    // On success the new resource version is stored and the result of saving
                    // settings becomes the overall result.
                    if (success) {
                        MainMIDlet.resVersion = rver;
                        MainMIDlet.settings.put("rver", rver);
                        success = MainMIDlet.saveSettings();
                    }
                    // Data packs, formats and controls are reloaded whatever the outcome, and
                    // login is resent with the current credentials.
                    Record.loadData(ImageLoader.instance.loadPack("mdata.pack"));
                    Formatter.reload();
                    Game.loadControls("control.cntl");
                    Game.reloadControls();
                    if (this.updateMode == 1) {
                        MainMIDlet.finishUpdate();
                    }
                    this.updateMode = 0;
                    this.saveAndSendLogin(MainFrameHandler.userName, MainFrameHandler.userPass);
                    if (updateScreen != null) {
                        updateScreen.close();
                    }
                    ret = success;
                }
                catch (Exception ex) {}
                // Any exception above is swallowed and leaves ret false, which shows the failure
                // message naming the latest version; the packet itself always counts as handled.
                if (!ret) {
                    MainMIDlet.showMessage(new StringBuffer().append("Cập nhật dữ liệu thất bại, kiến nghị xoá trò chơi và tải bản mới nhất V").append(latestVersion).append(". Nếu không thể cập nhật thủ công, hãy gọi điện cho hotline. ").toString());
                }
                ret = true;
                break;
            }
            case 261: {
                MainMIDlet.isCmccSgBuild();
                MainMIDlet.isNonCmccBuild();
                // Opens the area list and reads count records of type "area", showing each one's
                // name on the left and its "rnum" field on the right of list "lt".
                final Widget root = MainMIDlet.openScreen("arlt", null);
                final ItemList list = (ItemList)root.getChild("lt");
                final short count = pk.readShort();
                final Record[] areas = new Record[count];
                for (int j = 0; j < count; ++j) {
                    areas[j] = new Record();
                    areas[j].load(pk.reader.stream, "area");
                    areas[j].put("left", areas[j].getName());
                    areas[j].put("right", areas[j].getString("rnum"));
                    list.add(areas[j]);
                }
                if (this.registerPending) {
                    MainMIDlet.showMessage(Game.formatString("ucwebreg_mes", new String[] { MainFrameHandler.userName }));
                    this.registerPending = false;
                }
                ret = true;
                break;
            }
            default: {
                if (pk.resultCode == 1) {
                    ret = true;
                }
                break;
            }
        }
        return ret;
    }

    /**
     * True for any non-null record other than the stored page entry, compared by identity.
     */
    public final boolean isNotCurrent(final Record item) {
        return item != null && item != pageEntry;
    }

    @Override
    public final boolean handleCommand(final Object opCode, final Object[] args) {
        boolean handled = false;
        if ("upclient".equals(opCode)) {
            try {
                // Opens the client download page with channel, series and build kind, then exits;
                // any exception is ignored and the command still returns false.
                MainMIDlet.openUrl("http://update.example:3010/wap/modify.jsp?svid=150&cnl=" + MainMIDlet.channelId + "&series=" + MainMIDlet.deviceSeries + "&j=" + (MainMIDlet.isApkBuild() ? "apk" : "jad"));
                EaMIDlet.getInstance().exit();
            }
            catch (Exception ex) {}
            handled = false;
        }
        else if ("sendpt".equals(opCode)) {
            // Arguments are result code, module and command, each parsed as a byte (-128 to 127).
            // Module 1 goes through the login connection and any other module through
            // packetBuilder.
            final int protoId = Byte.parseByte(args[1].toString());
            Packet packet = null;
            if (protoId == 1) {
                packet = MainMIDlet.loginConnection.createPacket((byte)protoId, Byte.parseByte(args[2].toString()));
            }
            else {
                packet = MainFrameHandler.packetBuilder.createPacket((byte)protoId, Byte.parseByte(args[2].toString()));
            }
            packet.resultCode = Byte.parseByte(args[0].toString());
            try {
                // The key is rebuilt as "sendpt(a,b,c)" and must match the cached command text
                // exactly, including the absence of spaces, for the saved alert bytes to be
                // appended. The entry is removed so the bytes are sent only once.
                final String packetKey = "sendpt(".concat(args[0].toString()).concat(",").concat(args[1].toString()).concat(",").concat(args[2].toString()).concat(")");
                final byte[] data = (byte[]) this.cachedAlerts.get(packetKey);
                if (data != null && data.length > 0) {
                    packet.reader.out.write(data);
                    this.cachedAlerts.remove(packetKey);
                }
            }
            catch (Exception ex) {
                Logger.error("sendpt", ex);
            }
            packet.send();
            handled = true;
        }
        else if ("offc".equals(opCode)) {
            handled = true;
        }
        else if ("offcpas".equals(opCode)) {
            MainMIDlet.openUrl("http://user.9game.cn/PassModify.Aspx");
            handled = true;
        }
        else if ("sinput".equals(opCode)) {
            // Arguments are title, initial text, max length, module and command; the last three
            // must be decimal strings.
            final String title = (String)args[0];
            final String text = (String)args[1];
            final int limit = Integer.parseInt((String)args[2]);
            final int module = Integer.parseInt((String)args[3]);
            final int command = Integer.parseInt((String)args[4]);
            final EditField input = new EditField();
            input.setTitle(title);
            input.setMaxLength(limit);
            input.setText(text);
            final StringBuffer action = new StringBuffer();
            // For module 5 and command 3 the action is "spinput(this,5,3)", so confirming the
            // field comes back to the "spinput" branch with the field itself as first argument.
            action.append("spinput(this,").append(module).append(",").append(command).append(")");
            input.setAction(action.toString());
            input.show();
            handled = true;
        }
        else if ("spinput".equals(opCode)) {
            final EditField input = (EditField)args[0];
            final int module = Integer.parseInt((String)args[1]);
            final int command = Integer.parseInt((String)args[2]);
            final String text = input.getText();
            // Empty input sends nothing and returns false; otherwise the text goes out as one
            // string in a packet for the given module and command.
            if ("".equals(text)) {
                handled = false;
            }
            else {
                MainFrameHandler.packetBuilder.createPacket((byte)module, (byte)command).writeString(text).send();
                handled = true;
            }
        }
        else {
            if ("go".equals(opCode)) {
                final String key = (String)args[0];
                // Each main-screen variant clears the screen stack, loads the screen fresh, writes
                // "V" plus the version into "_ver" when present and sets the login buttons before
                // showing it.
                if ("main".equals(key) || "mainuc".equals(key) || "main91".equals(key) || "maincmcc".equals(key) || "maindj".equals(key)) {
                    MainMIDlet.clearScreens();
                    final Widget root = MainMIDlet.loadScreen(key, new Attributes());
                    final Label label = (Label)root.getChild("_ver");
                    if (label != null) {
                        label.setText(new StringBuffer("V").append(MainMIDlet.version).toString());
                    }
                    this.setupLoginButtons(root);
                    MainMIDlet.setCurrent(root);
                    handled = true;
                }
                else if ("lgon".equals(key)) {
                    final Attributes data = new Attributes();
                    // The login form is prefilled with the current credentials, with null shown as
                    // "".
                    data.put("acct", (MainFrameHandler.userName == null) ? "" : MainFrameHandler.userName);
                    data.put("pswd", (MainFrameHandler.userPass == null) ? "" : MainFrameHandler.userPass);
                    MainMIDlet.openScreen(key, data);
                    handled = true;
                }
                else if ("abut".equals(key)) {
                    final Attributes dlgConfig = new Attributes();
                    MainMIDlet.isPortalBuild();
                    MainMIDlet.isUcBuild();
                    dlgConfig.put("_about", Game.formatString("about_msg", new String[] { MainMIDlet.version }));
                    MainMIDlet.isCmccBuild();
                    MainMIDlet.isCmccSgBuild();
                    MainMIDlet.isNonCmccBuild();
                    MainMIDlet.openScreen("abut", dlgConfig);
                    handled = true;
                }
                else if ("help".equals(key)) {
                    final Attributes dlgConfig = new Attributes();
                    MainMIDlet.isCmccSgBuild();
                    MainMIDlet.isNonCmccBuild();
                    dlgConfig.put("_help", Game.getText("help_msg"));
                    MainMIDlet.openScreen("help", dlgConfig);
                    handled = true;
                }
                else if ("exit".equals(key)) {
                    MainMIDlet.is91Build();
                    final Attributes dlgConfig = new Attributes();
                    final StringBuffer exitMsg = new StringBuffer();
                    MainMIDlet.isOperatorBuild();
                    MainMIDlet.isPortalBuild();
                    MainMIDlet.isUcBuild();
                    // The exit screen text is a fixed line followed by the service info.
                    exitMsg.append("Rất nhiều đặc sắc có tại Tiên hiệp 3<br/>").append(MainMIDlet.serviceInfo);
                    dlgConfig.put("_exit", exitMsg.toString());
                    MainMIDlet.isCmccBuild();
                    MainMIDlet.isCmccSgBuild();
                    MainMIDlet.isNonCmccBuild();
                    MainMIDlet.openScreen("exit", dlgConfig);
                    handled = true;
                }
                else if ("setg".equals(key)) {
                    MainMIDlet.isCmccSgBuild();
                    MainMIDlet.isNonCmccBuild();
                    final Attributes dlgConfig = new Attributes();
                    this.netSetting = MainMIDlet.settings.get("netset");
                    this.fluxSetting = MainMIDlet.settings.get("fluxset");
                    // The network label shows "wap" when the setting's formatted label is "cmwap",
                    // otherwise "net".
                    dlgConfig.put("netset", Formatter.getLabel(this.netSetting).equals("cmwap") ? "wap" : "net");
                    dlgConfig.put("fluxset", Formatter.getLabel(this.fluxSetting));
                    MainMIDlet.openScreen("setg", dlgConfig);
                    handled = true;
                }
                else if ("xgmm".equals(key)) {
                    MainMIDlet.isCmccBuild();
                    MainMIDlet.isCmccSgBuild();
                    MainMIDlet.isNonCmccBuild();
                    MainMIDlet.openScreen(key, null);
                    handled = true;
                }
                else if ("regt".equals(key)) {
                    MainMIDlet.isCmccSgBuild();
                    MainMIDlet.isNonCmccBuild();
                    MainMIDlet.openScreen(key, new Attributes());
                    handled = true;
                }
                else if ("rsld".equals(key)) {
                    // Restarts the loading sequence: loading screen, progress timer and loader
                    // thread.
                    this.startLogin();
                    handled = true;
                }
            }
            // A "go" with an unknown key falls through here unhandled and matches none of the
            // later names, so it returns false.
            if (handled) {
                handled = true;
            }
            else {
                if ("quik".equals(opCode)) {
                    // Quick login reconnects and resends whatever credentials are stored, without
                    // checking them.
                    MainMIDlet.connect(MainMIDlet.loginConnection);
                    this.saveAndSendLogin(MainFrameHandler.userName, MainFrameHandler.userPass);
                    handled = true;
                }
                else if ("lgon".equals(opCode)) {
                    // Name is checked before password; the first empty one shows its prompt and
                    // the command returns false without connecting.
                    if (args[0] == null || "".equals(args[0].toString())) {
                        MainMIDlet.isUcwebBuild();
                        MainMIDlet.showMessage(Game.formatString("input_mes", new String[] { "Tên tài khoản" }));
                        handled = false;
                    }
                    else if (args[1] == null || "".equals(args[1].toString())) {
                        MainMIDlet.showMessage(Game.formatString("input_mes", new String[] { "Mật khẩu" }));
                        handled = false;
                    }
                    else {
                        MainFrameHandler.userName = (String)args[0];
                        MainFrameHandler.userPass = (String)args[1];
                        MainMIDlet.connect(MainMIDlet.loginConnection);
                        // A form login always uses the configured channel, never the alternate
                        // one.
                        this.useAltChannel = false;
                        this.saveAndSendLogin(MainFrameHandler.userName, MainFrameHandler.userPass);
                        handled = true;
                    }
                }
                else if ("wjmm".equals(opCode)) {
                    final Attributes dlgConfig = new Attributes();
                    dlgConfig.put("desc", Game.getText("wjmm_mes"));
                    MainMIDlet.showPopup("wjmm", dlgConfig);
                    handled = true;
                }
                else if ("etpd".equals(opCode)) {
                    // Name, old password and new password are checked in that order; when all are
                    // present packet (1,6) carries them, and the stored credentials are not
                    // changed.
                    if (args[0] == null || "".equals(args[0].toString())) {
                        MainMIDlet.showMessage(Game.formatString("input_mes", new String[] { "Tên tài khoản" }));
                        handled = false;
                    }
                    else if (args[1] == null || "".equals(args[1].toString())) {
                        MainMIDlet.showMessage(Game.formatString("input_mes", new String[] { "Mật khẩu cũ" }));
                        handled = false;
                    }
                    else if (args[2] == null || "".equals(args[2].toString())) {
                        MainMIDlet.showMessage(Game.formatString("input_mes", new String[] { "Mật khẩu mới" }));
                        handled = false;
                    }
                    else {
                        MainMIDlet.connect(MainMIDlet.loginConnection);
                        MainMIDlet.loginConnection.createPacket((byte)1, (byte)6).writeString(args[0].toString()).writeString(args[1].toString()).writeString(args[2].toString()).send();
                        handled = true;
                    }
                }
                else if ("regt".equals(opCode)) {
                    if (args[0] == null || "".equals(args[0].toString())) {
                        MainMIDlet.showMessage(Game.formatString("input_mes", new String[] { "Tên tài khoản" }));
                        handled = false;
                    }
                    else if (args[1] == null || "".equals(args[1].toString())) {
                        MainMIDlet.showMessage(Game.formatString("input_mes", new String[] { "Mật khẩu" }));
                        handled = false;
                    }
                    else {
                        MainMIDlet.connect(MainMIDlet.loginConnection);
                        // Credentials are stored before register packet (1,3) is sent, so the
                        // account reply can save them to settings.
                        MainFrameHandler.userName = args[0].toString();
                        MainFrameHandler.userPass = args[1].toString();
                        MainMIDlet.loginConnection.createPacket((byte)1, (byte)3).writeString(MainFrameHandler.userName).writeString(MainFrameHandler.userPass).writeString(this.buildClientInfo()).writeString(MainFrameHandler.extraInfo1).writeString(MainFrameHandler.extraInfo2).send();
                        handled = true;
                    }
                }
                else if ("reset".equals(opCode)) {
                    // Writes the given account into the open register screen's data; with no such
                    // screen nothing changes, yet the command counts as handled.
                    final String account = (String)args[0];
                    final Widget regtdlg = MainMIDlet.findScreen("regt");
                    if (regtdlg != null) {
                        final Attributes data = regtdlg.getData();
                        MainMIDlet.isCmccBuild();
                        MainMIDlet.isCmccSgBuild();
                        MainMIDlet.isNonCmccBuild();
                        data.put("acct", account);
                    }
                    handled = true;
                }
                else if ("qregt".equals(opCode)) {
                    MainMIDlet.connect(MainMIDlet.loginConnection);
                    // Quick register sends packet (1,7) with no fields.
                    MainMIDlet.loginConnection.createPacket((byte)1, (byte)7).send();
                    handled = true;
                }
                else {
                    // The settings commands below act only while the settings screen is open;
                    // without it they return false.
                    final Widget setg = MainMIDlet.findScreen("setg");
                    if (setg != null) {
                        if ("chnet".equals(opCode)) {
                            MainMIDlet.isCmccSgBuild();
                            MainMIDlet.isNonCmccBuild();
                            // Toggles between "httpd" and "httpa"; any other stored value is kept
                            // as is and saved again.
                            if (this.netSetting.equals("httpd")) {
                                this.netSetting = "httpa";
                            }
                            else if (this.netSetting.equals("httpa")) {
                                this.netSetting = "httpd";
                            }
                            setg.getData().put("netset", Formatter.getLabel(this.netSetting).equals("cmwap") ? "wap" : "net");
                            MainMIDlet.settings.put("netset", this.netSetting);
                            MainMIDlet.saveSettings();
                            handled = true;
                        }
                        else if ("chflux".equals(opCode)) {
                            MainMIDlet.isCmccSgBuild();
                            MainMIDlet.isNonCmccBuild();
                            // Toggles between "high" and "low"; any other value is kept.
                            if (this.fluxSetting.equals("high")) {
                                this.fluxSetting = "low";
                            }
                            else if (this.fluxSetting.equals("low")) {
                                this.fluxSetting = "high";
                            }
                            setg.getData().put("fluxset", Formatter.getLabel(this.fluxSetting));
                            MainMIDlet.settings.put("fluxset", this.fluxSetting);
                            MainMIDlet.saveSettings();
                            handled = true;
                        }
                        else if ("sset".equals(opCode)) {
                            // Saves both settings and goes back; the command still returns false.
                            MainMIDlet.settings.put("netset", this.netSetting);
                            MainMIDlet.settings.put("fluxset", this.fluxSetting);
                            MainMIDlet.saveSettings();
                            Game.dispatch(new Command("!back"));
                            handled = false;
                        }
                        else if ("clearrms".equals(opCode)) {
                            // clearCache returning -1 or 9 shows one of two messages; any other
                            // value opens a dialog with a single close button.
                            final int ret = ImageLoader.instance.clearCache();
                            if (ret == -1) {
                                MainMIDlet.showMessage("Cache của bạn đã xoá, có thể tiếp tục trò chơi, hãy đến menu chính và vào trò chơi.");
                            }
                            else if (ret == 9) {
                                MainMIDlet.showMessage("Bạn đã xoá cache, không thể xoá tiếp, hãy đến menu chính và vào trò chơi.");
                            }
                            else {
                                MainMIDlet.showDialog(Game.getText("Kiểm tra cache của bạn có file bị lỗi, không thể xoá cache, hãy ghi lại tài khoản mật khẩu xoá phần mềm và tải lại."), new String[] { "Quay lại" }, new String[] { "close" });
                            }
                            handled = true;
                        }
                    }
                    if (handled) {
                        handled = true;
                    }
                    else {
                        handled = false;
                    }
                }
            }
        }
        return handled;
    }

    /**
     * Entry point of the sequence; the same as the splash step that tasks 258 and 273 repeat.
     */
    public final void start() {
        this.startLoad();
    }

    @Override
    public final void stopTask(final int type) {
        switch (type) {
            case 272: {
                MainMIDlet.openScreen("cmcc2", null);
                Scheduler.instance.schedule(this, 273, 3000L);
                break;
            }
            case 258: {
                this.startLoad();
                break;
            }
            case 257: {
                this.startLogin();
                break;
            }
            case 513: {
                try {
                    this.gotoMain();
                    // The APK build with no saved account and a non-empty device id also sends
                    // packet (1,8) with device id and channel; errors from any of this are logged.
                    if (MainMIDlet.isApkBuild() && this.isEmptyAccount()) {
                        final String device = getDeviceId();
                        if (device != null && !"".equals(device)) {
                            MainMIDlet.isUcwebBuild();
                            MainMIDlet.connect(MainMIDlet.loginConnection);
                            MainMIDlet.loginConnection.createPacket((byte) 1, (byte)8).writeString(device).writeString(MainMIDlet.channelId).send();
                        }
                    }
                }
                catch (Exception ex) {
                    Logger.error("gomain", ex);
                }
                break;
            }
            case 273: {
                this.startLoad();
                break;
            }
        }
    }

    public final void finishList(final ItemList window) {
        MainMIDlet.isCmccSgBuild();
        MainMIDlet.isCmccBuild();
        MainMIDlet.isNonCmccBuild();
    }

    @Override
    public final boolean handleOtherPacket(final Packet pk) {
        boolean ret = false;
        switch (pk.resultCode) {
            case -100:
            case -101: {
                this.processAlert(pk);
                break;
            }
            case -5: {
                switch (pk.getCommand()) {
                    case 259: {
                        MainFrameHandler.userName = "";
                        MainFrameHandler.userPass = "";
                        this.userType = 0;
                        final String errorMsg = pk.readString();
                        final String errorTitle = pk.readString();
                        final Attributes regError = new Attributes();
                        regError.put("_des", errorMsg);
                        regError.put("racc", errorTitle);
                        MainMIDlet.showPopup("reer", regError);
                        ret = true;
                        break;
                    }
                }
                break;
            }
        }
        return ret;
    }

    /**
     * Opens the loading screen with the service info, starts timer 513 for the progress bar and
     * starts a new loader thread; each call starts another thread.
     */
    public final void startLogin() {
        final Attributes data = new Attributes();
        data.put("shur", "".equals(MainMIDlet.serviceInfo) ? "" : MainMIDlet.serviceInfo);
        MainMIDlet.openScreen("rsld", data);
        Scheduler.instance.startTimer(this, 513);
        new Thread(this).start();
    }

    /**
     * True for 1 through pageCount inclusive.
     */
    public final boolean isValidPage(final int pageNumber) {
        return pageNumber > 0 && pageNumber <= this.pageCount;
    }

    // Alerts that arrive during a battle are queued instead of shown.
    public final boolean queueIfBattle(final Packet pk) {
        boolean queued = false;
        // Matches on the current screen's name "batl"; the packet is stored whole and unread.
        if ("batl".equals(Game.getCurrentScreen().name)) {
            this.pendingPackets.addElement(pk);
            queued = true;
        }
        return queued;
    }

    /**
     * Clears battle state, controllers, images and caches, asks for garbage collection and yields
     * before returning to the main screen. An exception in any step is logged and skips the steps
     * after it, including the return to main.
     */
    public final void exitToMainMenu() {
        try {
            Battle.active = false;
            BattleScreenHandler.cachedLevel = 0;
            ClientCommandHandler.instance.isBusy = false;
            NpcFrameTask.instance.clearPending();
            ClientCommandHandler.instance.unload();
            BattleScreenHandler.instance.reset();
            GameController.instance.reset();
            PetPanel.instance.reset();
            ImageLoader.instance.clear();
            ImageLoader.instance.releaseAll();
            Draw.clearCache();
            SceneCache.clear();
            System.gc();
            Thread.yield();
            this.gotoMain();
        }
        catch (Exception ex) {
            Logger.error("exit2MainMenu", ex);
        }
    }

    /**
     * No bounds check; callers use hasPrevPage first, since going below 1 gives a negative offset.
     */
    public final int prevPage() {
        this.pageIndex--;
        return this.pageOffset();
    }

    /**
     * No bounds check; callers use hasNextPage first.
     */
    public final int nextPage() {
        this.pageIndex++;
        return this.pageOffset();
    }

    /**
     * Index of the first item on the current page; page 3 with 10 per page gives 20.
     */
    public final int pageOffset() {
        return (this.pageIndex - 1) * this.pageSize;
    }

    /**
     * Back to page 1 of 1 with no size, total or entry, the state calcPages starts from.
     */
    public final void reset() {
        this.pageEntry = null;
        this.pageIndex = 1;
        this.pageCount = 1;
        this.pageSize = 0;
        final int n = 0;
        this.pageSize = n;
        this.totalCount = n;
    }

    public final boolean hasNextPage() {
        return this.pageIndex < this.pageCount;
    }

    public final boolean hasPrevPage() {
        return this.pageIndex > 1;
    }

    /**
     * True only when there are more than 3 pages.
     */
    public final boolean hasManyPages() {
        return this.pageCount > 3;
    }

    public final int getPageCount() {
        return this.pageCount;
    }

    @Override
    public final String getTaskName() {
        return "MainFrameTask";
    }

    // Loads the resource packs in the background; the splash screen shows loadProgress.
    @Override
    public final void run() {
        // The flag stays true while the packs load and is cleared just before progress reaches
        // 100.
        ImageLoader.loading = true;
        MainMIDlet.loadSettings();
        // Each step raises progress to at least its milestone but never lowers it, since timer
        // ticks may have counted past; at 27, the 25 step leaves 27.
        this.loadProgress = ((this.loadProgress < 20) ? 20 : this.loadProgress);
        Record.loadData(ImageLoader.instance.loadPack("mdata.pack"));
        this.loadProgress = ((this.loadProgress < 25) ? 25 : this.loadProgress);
        ImageLoader.instance.loadPack("ui.pack");
        this.loadProgress = ((this.loadProgress < 35) ? 35 : this.loadProgress);
        this.loadProgress = ((this.loadProgress < 40) ? 40 : this.loadProgress);
        this.loadProgress = ((this.loadProgress < 55) ? 55 : this.loadProgress);
        ImageLoader.instance.loadPack("face.pack");
        this.loadProgress = ((this.loadProgress < 75) ? 75 : this.loadProgress);
        Formatter.reload();
        this.loadProgress = ((this.loadProgress < 80) ? 80 : this.loadProgress);
        ((MainMIDlet)EaMIDlet.getInstance()).initResources();
        this.loadProgress = ((this.loadProgress < 90) ? 90 : this.loadProgress);
        // Settings are read again after the resources are initialised, and the saved account is
        // taken from them with "" for absent values.
        MainMIDlet.loadSettings();
        MainFrameHandler.userName = MainMIDlet.settings.getOrDefault("uname", "");
        MainFrameHandler.userPass = MainMIDlet.settings.getOrDefault("upass", "");
        ImageLoader.loading = false;
        synchronized (this) {
            // The final value the 513 timer waits for; it is the only place progress reaches 100.
            this.loadProgress = 100;
        }
    }
}
