/*
 * Runs one map scene. It holds the current map board with its entities and players, paints the
 * board and HUD in paint mode 1, a world map in mode 2 and a map overview in mode 4, and routes
 * key and pointer input by the same mode numbers. The stream constructor reads the map record,
 * loads the board only when the stored map version matches, and schedules timers 257, 258 and 259;
 * onTimer does nothing for any of them while board is null. Timer 258 periodically reports the
 * walked path and the visible area to the server. Players live in the per-scene playersById and
 * the static groupPlayers; dispose clears the first and the board, and restorePlayers puts group
 * players back. openWorldMap fills worldBoard and selectedTerritory for modes 2 input and paint,
 * and releaseWorldMap empties them again.
 */
package unnamed;

import com.ea.engine.core.RenderState;
import com.ea.engine.core.ScreenHandler;
import com.ea.product.GameCommandListener;
import com.ea.product.MainMIDlet;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * One object serves as screen handler, timer listener and task. Widgets reach it through
 * setHandler with a mode number, and that number picks the branch taken in paint, onKey and
 * onPointer.
 */
public final class RiskScene implements ScreenHandler, GameCommandListener, Listener, SceneNames{

    /**
     * Leaves every field at its default, so board stays null: onTimer then ignores every timer and
     * paint mode 1 skips the board.
     */
    public RiskScene() {
    }

    public RiskScene(DataInputStream stream) {
        // The record is read under the name "map"; its id and name become mapId and mapName, and
        // its "mapv" int is the version compared below.
        Record record = Record.create(stream, "map", null);
        mapId = record.getId();
        mapName = record.getName();
        int version = record.getInt("mapv");
        try
        {
            // The board file "<mapName>.bord" is loaded only when the client's stored version for
            // this map name equals the record's version. On a mismatch, or when loading throws
            // (the exception is only logged), board stays null and the timers below do nothing
            // until setBoard supplies one.
            if(ClientCommandHandler.instance.getMapVersion(mapName) == version)
                setBoard((MapBoard)ImageLoader.instance.loadBoard((new StringBuffer()).append(mapName).append(".bord").toString(), false));
        }catch(Exception exception){
        	Logger.error("RiskScene.setBoard", exception);
        }
        // The flags byte must be read after the board block; isStallAllowed tests its value 8 and
        // isFlag16Set its value 16.
        mapFlags = record.getByte("mpty");
        mapImageName = record.getString("mnmp");
        // Timers 258 and 257 are registered with two time values each and 259 with one; onTimer
        // dispatches on these ids and dispose cancels all of them through Scheduler.cancel(this).
        Scheduler.instance.schedule(this, 258, 6000L, 4000L);
        Scheduler.instance.schedule(this, 257, 6000L, 100L);
        MainMIDlet.tick();
        Scheduler.instance.schedule(this, 259, 5000L);
    }

    /**
     * Map id sent by timer 258, but that packet reads it through the static instance, not through
     * this object.
     */
    private int mapId;
    private String mapName;
    /**
     * Map flag bits from the "mpty" record entry; only the bits valued 8 and 16 are read in this
     * class.
     */
    private byte mapFlags;
    /**
     * Base name of the backdrop image; ".cpng" is appended when loading, and an empty string means
     * no backdrop is loaded at all.
     */
    private String mapImageName;
    /**
     * Backdrop used by both minimap painters and the mode 4 tap handler; each of them requires
     * isReady() to be false before it draws or maps a tap. dispose and releaseMapBackdrop release
     * it by its path.
     */
    private AnimTemplate mapBackdrop;
    /**
     * Current map board; null until setBoard succeeds, and set back to null by dispose.
     */
    private MapBoard board;
	/**
	 * Holds Player objects keyed by player id.
	 */
	private Hashtable playersById = new Hashtable();
	/**
	 * Non-player entities added through addEntity, keyed by their id as an Integer; removeEntity
	 * takes them off the board again.
	 */
	private Hashtable unitsById = new Hashtable();
	/**
	 * Town chosen on the world map; key mode 2, paint mode 2 and openWorldMap's final centring all
	 * read it without a null check.
	 */
	private Territory selectedTerritory;
	/**
	 * Shared scene; used as the mode 2 and mode 4 handler, and its mapId goes into the path packet
	 * of timer 258.
	 */
	public static RiskScene instance;
	/**
	 * While non-null, paint mode 1 and key and pointer mode 1 do nothing; openMapWithDescription
	 * hands it to the loading screen's view.
	 */
	public static RiskScene suspended;
	/** Size of the map view widget ("rik"), set when the view is laid out. */
	public static int viewWidth;
	public static int viewHeight;
	/**
	 * Last pointer position seen in world-map drag mode; each move resets it, so every move
	 * applies only the change since the previous event.
	 */
	private int dragStartX;
	private int dragStartY;
	/**
	 * Cleared by clearActive; nothing in this class sets it back to true.
	 */
	private boolean active;
	/** Steps were reported since the last encounter request (timer 258). */
	private boolean walked;
	/**
	 * The player and pet HUD is drawn only while this is 0.
	 */
	public static int sceneState = 0;
	public static PacketBuilder packetBuilder = MainMIDlet.packetBuilder;
	/**
	 * Tile {col, row} last tapped on the map; its marker is drawn each frame until the character
	 * reports isFinished.
	 */
	private int[] pendingTarget;
	/**
	 * The icon images below are loaded on the first minimap paint that needs them and kept
	 * afterwards.
	 */
	private GameImage questionIcon = null;
	private GameImage sighIcon = null;
	private GameImage npcIcon;
	private GameImage ownPinLarge;
	private GameImage enemyPinLarge;
	private GameImage ownPinSmall;
	private GameImage enemyPinSmall;
	/**
	 * Set when the minimap is opened or refreshed; the next overview paint writes mapName into the
	 * "mname" label and clears it, but only once the "bmap" widget exists.
	 */
	private boolean mapNamePending = false;
	private static final int ANGLE_A = FixedMath.parse("0.414");
	private static final int ANGLE_B = FixedMath.parse("2.414");
	private static final int ANGLE_C = FixedMath.parse("-0.414");
	private static final int ANGLE_D = FixedMath.parse("-2.414");
	/**
	 * Corner minimap markers are drawn in paint mode 1 only while this is 0.
	 */
	public static int hudMode = 0;
	private Action shouAnimation = null;
	/**
	 * Static table of group members keyed by id; it survives dispose and feeds restorePlayers and
	 * the pins on the overview.
	 */
	public static Hashtable groupPlayers = new Hashtable();
	/**
	 * panY and panX stay in 0..2 through the wrapping increase and decrease methods; panY equal to
	 * 2 makes timer 258 send 0 instead of defaultSpeed.
	 */
	public static int panY = 0;
	public static int panX = 0;
    public static int mapScrollX = 0;
    public static int mapScrollY = 0;
	public static int turnTimer = 0;
	public static int roundCounter = 0;
	/**
	 * Last value of the visible-area packet unless panY is 2.
	 */
	public static int defaultSpeed = 10;
	/**
	 * Board of the world map; created by openWorldMap, used by paint, key and pointer mode 2, and
	 * freed by releaseWorldMap.
	 */
	public MapBoard worldBoard;
	public static int mapSelection;
	public static int animFrame;
	public static boolean showCoordinates = false;
	public static boolean showMinimap = false;
	public static GameImage highlightImage = null;
	public static GameImage battleIcon = null;
	/**
	 * Tile pairs {col, row} drawn as 2x2 dots on the overview; cleared once the local character
	 * reports isFinished.
	 */
	protected int highlightCells[][];
	/**
	 * These three images draw the local player's HP, MP and experience gauges, cropped to the
	 * width from scale.
	 */
	public static GameImage hudBarTop = null;
	public static GameImage hudBarMid = null;
	public static GameImage hudBarBottom = null;
	/**
	 * Despite their names, these three draw the deployed pet's HP, MP and experience gauges.
	 */
	public static GameImage enemyBarTop = null;
	public static GameImage enemyBarMid = null;
	public static GameImage enemyBarBottom = null;
	/**
	 * The rebuild notice is painted only while this is above zero and the notice area exists.
	 */
	public static short pendingHits = 0;
	/**
	 * Toggled by timer 258: when false the tick only sets it back to true and sends nothing, so
	 * while the character can act (or is in draw mode 2 with a pet) reports go out on every other
	 * tick.
	 */
	private boolean inputEnabled = true;

    private void fillNpcList(Widget screen)
    {
        // The list is rebuilt from scratch on each call, so repeated opens never duplicate
        // entries.
        ItemList npcList = (ItemList)screen.getChild("npcst");
        npcList.clear();
        Vector units = board.getUnits();
        int count = units.size();
        for(int i = 0; i < count; i++)
        {
            Entity npc = ((ActorState)units.elementAt(i)).getOwner();
            // Players and pets are left out; only other visible units are listed.
            if(npc != null && !(npc instanceof Player) && !(npc instanceof Pet))
            {
                if(!npc.isVisible())
                    continue;
                // The unit's screen position minus the board offset gives the board-relative point
                // that screenToTile turns into {col, row}.
                int tile[] = board.screenToTile(npc.getScreenX() - board.getOffsetX(), npc.getScreenY() - board.getOffsetY());
                // Each row carries the unit name, this map's id and its tile, so a selected row
                // can name a destination.
                Record record = new Record();
                record.setString("left", npc.getName());
                record.setInt("mapid", mapId);
                record.setInt("x", tile[0]);
                record.setInt("y", tile[1]);
                npcList.add(record);
            }
        }

    }
    
	public static void renderMapLayers(Painter painter)
	{
		// Without a ChatSettings instance nothing is drawn and the render state is left as the
		// caller set it.
		if(ChatSettings.instance != null)
		{
			// The layers are drawn under a custom render state, which is reset to the default
			// afterwards so later drawing is unaffected.
			painter.setRenderState(RenderStates.create(0, 0, 16));
			ChatSettings.instance.paintBackground(painter);
			// During a battle only the background and overlay layers are drawn.
			if(Battle.instance == null)
			{
				ChatSettings.instance.paintMiddle(painter);
				ChatSettings.instance.paintForeground(painter);
			}
			ChatSettings.instance.paintOverlay(painter);
			painter.setRenderState(RenderState.DEFAULT);
		}
	}

	// Bar length for value out of max within width; values at or below zero still give 2.
	public static int scale(long value, long max, int width)
	{
		// Example: width 100, value 30, max 120 gives 3000 / 120 = 25. A max of 0 is treated as 1,
		// so value 5 gives 500, which is cut to the full width of 100; value 0 or below gives the
		// minimum of 2.
		long length = (long)width * value / (max == 0L ? 1L : max);
		return length >= width ? width : (int)(length > 0L ? length : 2L);
	}

	/**
	 * Shows the "load" screen with one animation and an optional description, and hands its "rik"
	 * view to the suspended scene under mode 3 before forcing a refresh and sync.
	 */
	public static void openMapWithDescription(String description)
	{
		Menu2 screen = MainMIDlet.loadScreen("load", null);
		MainMIDlet.show(screen);
		// Mode 3 has no branch in this class's paint or input methods, so the suspended scene only
		// keeps the view's handler slot.
		screen.getChild("rik").setHandler(3, suspended);
		Game.getInstance().refresh();
		MainMIDlet.sync();
		MainMIDlet.tick();
		String prefixes[] = new String[4];
		prefixes[0] = "rl_sn_";
		prefixes[1] = "rl_ty_";
		prefixes[2] = "rl_wj_";
		prefixes[3] = "rl_ym_";
		// "f" is picked whenever random(2) does not return 1.
		String sex = Util.random(2) != 1 ? "f" : "m";
        // With i running from 0 to 0 the loop runs once, so only widget "anmt0" and the first
        // prefix are used.
        for(int i = 0; i <= 0; i++)
        {
            Board animBoard = (Board)screen.getChild((new StringBuffer()).append("anmt").append(i).toString());
            // A cached "mt_" template is instantiated with frame index 0; without it the
            // prefix-and-sex animation file is loaded and shown at index 2.
            AnimTemplate cached = (Action)ImageLoader.instance.get("mt_");
            if(cached == null)
            {
                Action anim = (Action)((Action)ImageLoader.instance.load((new StringBuffer()).append(prefixes[i]).append(sex).append(".anmt").toString())).instantiate(
                    null, false);
                // Each animation is set to a count of 1 before it is attached.
                anim.setCount(1);
                animBoard.setAction(anim);
                animBoard.setIndex(2);
                continue;
            }
            Action anim = (Action)cached.instantiate(null, false);
            anim.setCount(1);
            animBoard.setAction(anim);
            animBoard.setIndex(0);
        }

		TextBox2 descBox = (TextBox2)screen.getChild("_desc");
		// An empty description or a missing "_desc" widget leaves the text box unchanged.
		if(!"".equals(description) && descBox != null)
			descBox.setText(description);
	}

    /**
     * Draws the large overview centred in a 300 by 300 area: the backdrop, then NPC icons, group
     * pins and highlight dots, all scaled from map pixels to backdrop pixels.
     */
    private void drawMapOverview(Painter g)
    {
        if(mapBackdrop != null && !mapBackdrop.isReady() && board != null)
        {
            int backdropWidth = mapBackdrop.getImage().getWidth();
            int backdropHeight = mapBackdrop.getImage().getHeight();
            // Centring example: a backdrop 200 wide gives left = (300 - 200) / 2 = 50.
            int left = (300 - backdropWidth) >> 1;
            int top = (300 - backdropHeight) >> 1;
            int mapWidth = board.mapWidth;
            int mapHeight = board.mapHeight;
            // The name label is filled here, not in openMiniMap, because the "bmap" child may not
            // exist until the screen is drawn.
            if(mapNamePending)
            {
                Widget miniMap = MainMIDlet.findScreen("risk").getChild("bmap");
                if(miniMap != null)
                {
                    Label nameBox = (Label)miniMap.getChild("mname");
                    nameBox.setText(mapName);
                    mapNamePending = false;
                }
            }
            Draw.drawImage(g, mapBackdrop.getImage(), 0, left, top, 20);
            g.setColor(0x1454e);
            // The clip stays set when this method returns; nothing here undoes it.
            g.clipRect(left, top, backdropWidth - 1, backdropHeight);
            if(questionIcon == null)
                questionIcon = ImageLoader.instance.load("ui_s_00.cpng").getImage();
            if(sighIcon == null)
                sighIcon = ImageLoader.instance.load("ui_s_01.cpng").getImage();
            if(npcIcon == null)
                npcIcon = ImageLoader.instance.load("ui_s_npc.cpng").getImage();
            if(ownPinLarge == null)
                ownPinLarge = ImageLoader.instance.load("ui_s_p0.cpng").getImage();
            if(enemyPinLarge == null)
                enemyPinLarge = ImageLoader.instance.load("ui_s_p1.cpng").getImage();
            if(ownPinSmall == null)
                ownPinSmall = ImageLoader.instance.load("ui_s_p00.cpng").getImage();
            if(enemyPinSmall == null)
                enemyPinSmall = ImageLoader.instance.load("ui_s_p10.cpng").getImage();
            // Same filter as fillNpcList: skip empty owners, players, pets and hidden units.
            Vector units = board.getUnits();
            int unitCount = units.size();
            for(int i = 0; i < unitCount; i++)
            {
                Entity npc = ((ActorState)units.elementAt(i)).getOwner();
                if(npc == null)
                    continue;
                if(npc instanceof Player)
                    continue;
                if(npc instanceof Pet)
                    continue;
                if(!npc.isVisible())
                    continue;
                int unitX = npc.getScreenX();
                int unitY = npc.getScreenY();
                // Example: a unit at x 640 on a map 1280 wide with a 200-wide backdrop lands at
                // 640 * 200 / 1280 = 100, plus left 50 gives 150.
                int x = (unitX * backdropWidth) / mapWidth + left;
                int y = (unitY * backdropHeight) / mapHeight + top;
                // The "icon" string picks the marker: "ques" and "sigh" have their own images,
                // anything else gets the generic NPC icon.
                String icon = npc.getString("icon");
                if("ques".equals(icon))
                    Draw.drawImage(g, questionIcon, 0, x, y, 3);
                else
                if("sigh".equals(icon))
                    Draw.drawImage(g, sighIcon, 0, x, y, 3);
                else
                    Draw.drawImage(g, npcIcon, 0, x, y, 3);
            }

            Enumeration members = groupPlayers.elements();
            while(members.hasMoreElements())
            {
                Player other = (Player)members.nextElement();
                int otherX = other.getScreenX();
                int otherY = other.getScreenY();
                int x = (otherX * backdropWidth) / mapWidth + left;
                int y = (otherY * backdropHeight) / mapHeight + top;
                // Bit 3 of the scheduler flags switches between the two pin sets, so pins
                // alternate between them as the bit changes; the local player gets the large
                // variant in either set.
                if((Scheduler.instance.flags >> 3 & 1) == 1)
                {
                    if(other != Player.instance)
                        Draw.drawImage(g, ownPinSmall, 0, x, y, 3);
                    else
                        Draw.drawImage(g, ownPinLarge, 0, x, y, 3);
                } else
                if(other != Player.instance)
                    Draw.drawImage(g, enemyPinSmall, 0, x, y, 3);
                else
                    Draw.drawImage(g, enemyPinLarge, 0, x, y, 3);
            }
            if(highlightCells != null)
            {
                for(int i = 0; i < highlightCells.length; i++)
                {
                    // A highlighted tile is turned into a board point, shifted by the board offset
                    // into map pixels, then scaled like the units.
                    int pos[] = board.tileToScreen(highlightCells[i][0], highlightCells[i][1]);
                    int x = pos[0] + board.getOffsetX();
                    int y = pos[1] + board.getOffsetY();
                    x = (x * backdropWidth) / mapWidth + left;
                    y = (y * backdropHeight) / mapHeight + top;
                    g.setColor(0xff0000);
                    g.fillRect(x, y, 2, 2);
                }

            }
            // Player.instance and its character must exist here; a finished character drops the
            // highlight list.
            if(Player.instance.getCharacter().isFinished())
                highlightCells = null;
        }
    }

    /**
     * Draws the small minimap in the bottom-right corner of the mini-map panel with NPC markers
     * and a marker for the local player, then removes the clip it set.
     */
    private void drawSelectionMarkers(Painter g)
    {
        if(ClientCommandHandler.instance.miniMapPanel != null && mapBackdrop != null && !mapBackdrop.isReady() && board != null)
        {
            int backdropWidth = mapBackdrop.getImage().getWidth();
            int backdropHeight = mapBackdrop.getImage().getHeight();
            int mapWidth = board.mapWidth;
            int mapHeight = board.mapHeight;
            // The backdrop's right and bottom edges line up with the panel's right and bottom
            // edges.
            int left = (ClientCommandHandler.instance.miniMapPanel.x + ClientCommandHandler.instance.miniMapPanel.width) - backdropWidth;
            int top = (ClientCommandHandler.instance.miniMapPanel.y + ClientCommandHandler.instance.miniMapPanel.height) - backdropHeight;
            Draw.drawImage(g, mapBackdrop.getImage(), 0, left, top, 20);
            g.setColor(0);
            // The clip is one pixel larger on each side so the outline drawn at the edge stays
            // visible.
            g.clipRect(left - 1, top - 1, backdropWidth + 1, backdropHeight + 1);
            if(questionIcon == null)
                questionIcon = ImageLoader.instance.load("ui_s_00.cpng").getImage();
            if(sighIcon == null)
                sighIcon = ImageLoader.instance.load("ui_s_01.cpng").getImage();
            Vector units = board.getUnits();
            int unitCount = units.size();
            for(int i = 0; i < unitCount; i++)
            {
                Entity npc = ((ActorState)units.elementAt(i)).getOwner();
                if(npc == null)
                    continue;
                if(npc instanceof Player)
                    continue;
                if(npc instanceof Pet)
                    continue;
                if(!npc.isVisible())
                    continue;
                int unitX = npc.getScreenX();
                int unitY = npc.getScreenY();
                // dx and dy are scaled like the overview, but left and top are added only when
                // drawing.
                int dx = (unitX * backdropWidth) / mapWidth;
                int dy = (unitY * backdropHeight) / mapHeight;
                String icon = npc.getString("icon");
                if("ques".equals(icon))
                    Draw.drawImage(g, questionIcon, 0, left + dx, dy + top, 3);
                else
                if("sigh".equals(icon))
                    Draw.drawImage(g, sighIcon, 0, left + dx, dy + top, 3);
                else
                {
                    // Units without a known icon get a 3x3 square with a dark right and bottom
                    // edge; the previous colour is restored afterwards.
                    int x = left + dx;
                    int y = top + dy;
                    int savedColor = g.getColor();
                    g.setColor(0xffff);
                    g.fillRect(x, y, 3, 3);
                    g.setColor(0);
                    g.drawLine(x + 2, y, x + 2, y + 2);
                    g.drawLine(x, y + 2, x + 2, y + 2);
                    g.setColor(savedColor);
                }
            }

            int playerX = Player.instance.getScreenX();
            int playerY = Player.instance.getScreenY();
            int markX = (playerX * backdropWidth) / mapWidth;
            int markY = (playerY * backdropHeight) / mapHeight;
            // The player marker is 3 pixels, or 4 while scheduler flag bit 3 is set, so it pulses.
            int size = 3;
            if((Scheduler.instance.flags >> 3 & 1) == 1)
                size = 4;
            int x = markX + left;
            int y = markY + top;
            int savedColor = g.getColor();
            g.setColor(0xffff00);
            // Example with size 4: a 2x2 fill at (x+1, y+1) and four 2-pixel edge lines make an
            // outlined box whose corners are left out.
            g.fillRect(x + 1, y + 1, size - 2, size - 2);
            g.setColor(0);
            g.drawLine(x + 1, y, (x + size) - 2, y);
            g.drawLine(x + 1, (y + size) - 1, (x + size) - 2, (y + size) - 1);
            g.drawLine(x, y + 1, x, (y + size) - 2);
            g.drawLine(x + size - 1, y + 1, x + size - 1, (y + size) - 2);
            g.setColor(savedColor);
            // the HUD drawn after the minimap is not clipped to it
            g.unclip();
        }
    }
    
    /**
     * Steps panX down, wrapping 0 to 2, so a value that starts in 0..2 stays there.
     */
    public static void decreasePanX() {
        if (panX == 0) {
            panX = 2;
        } else {
            panX--;
        }
    }

    /**
     * Steps panX up, wrapping 2 to 0.
     */
    public static void increasePanX() {
        if (panX == 2) {
            panX = 0;
        } else {
            panX++;
        }
    }

    /**
     * Steps panY down, wrapping 0 to 2; when panY reaches 2, timer 258 reports a speed of 0.
     */
    public static void decreasePanY() {
        if (panY == 0) {
            panY = 2;
        } else {
            panY--;
        }
    }

    /**
     * Steps panY up, wrapping 2 to 0.
     */
    public static void increasePanY() {
        if (panY == 2) {
            panY = 0;
        } else {
            panY++;
        }
    }
    
    /**
     * Finds a player in this order: the local player, then playersById, then a fresh
     * placeholder. The placeholder's data is requested with an unreliable packet that fills it in
     * as its target. The result is always stored in playersById, and is also stored in the
     * static groupPlayers when inGroup is set.
     */
    public final Player getPlayer(int id, int petId, boolean inGroup)
    {
        Pet playerPet;
        Player player;
        // The local player is matched first, and its current pet is taken as already known.
        if(Player.instance.getId() == id)
        {
            player = Player.instance;
            playerPet = player.getPet();
        } else
        {
            playerPet = null;
            player = null;
        }
        if(player == null)
        {
            // A player found in the table also brings its existing pet, so no pet request is sent
            // for it.
            player = (Player)playersById.get(new Integer(id));
            if(player != null)
                playerPet = player.getPet();
        }
        if(player == null)
        {
            // The placeholder carries only its id until the reply to the request arrives at the
            // packet's listener.
            player = new Player();
            player.setInt("id", id);
            Packet packet = packetBuilder.createPacket((byte)2, (byte)15).forId(id);
            packet.listener = player;
            packet.setReliable(false).send();
        }
        // The put runs even for a player that is already stored, so the local player also ends up
        // in playersById.
        playersById.put(new Integer(player.getId()), player);
        if(inGroup)
            groupPlayers.put(new Integer(player.getId()), player);
        // A pet id of -1 detaches the player's pet and takes its character off the board.
        if(petId == -1)
        {
            if(player.getPet() != null)
                board.removeObject(player.getPet().getCharacter());
            player.setPet(null);
        } else
        if(playerPet == null)
        {
            // Reached for a new placeholder or a player without a pet; a request is sent only when
            // the id check below passes.
            Pet pet = new Pet();
            // The request is skipped when the fresh Pet already reports id petId.
            if(pet.getId() != petId)
            {
                pet.setInt("id", petId);
                player.setPet(pet);
                Packet petPacket = packetBuilder.createPacket((byte)13, (byte)15).forId(petId);
                petPacket.listener = pet;
                petPacket.setReliable(false).send();
            }
        }
        return player;
    }

    /**
     * Timers are cancelled so onTimer no longer runs for this scene. Only playersById is
     * cleared. The static groupPlayers survives, and restorePlayers later puts those
     * players back on a board.
     */
    public final void dispose()
    {
    	// "bfg.cpng" is released unconditionally, and the backdrop only when one was loaded.
    	ImageLoader.instance.release("bfg.cpng");
		if(mapBackdrop != null)
			ImageLoader.instance.release(mapBackdrop.path);
		// Cancelling first means no timer runs against the half-cleared scene below.
		Scheduler.instance.cancel(this);
		if(board != null) {
			board.clear();
		}
		// Only playersById is emptied; groupPlayers keeps its players for restorePlayers.
		clearSelection(false);
		unitsById.clear();
		board = null;
		mapBackdrop = null;
    }

    public final String getSelectedName()
    {
        // Returns an empty string when no town is selected.
        return selectedTerritory == null ? "" : selectedTerritory.getName();
    }

    /**
     * Moves the local character toward a tile, not the view: nothing happens while the player's
     * stall is open, a moving character is retargeted in place, and a still one gets a new
     * MoveTask thread.
     */
    public final void moveCamera(int col, int row)
    {
    	Player player = Player.instance;
    	if(player.isStallOpen() == true)
			return;
		if(player.getCharacter().isMoving() == true)
		{
	    	player.getCharacter().setTarget(col, row);
		} else {
			new Thread(new MoveTask(this, col, row)).start();
		}
    }

    @Override
    public final void paint(int i, Painter g, int j, int k)
    {
        // Each paint starts from the default render state whatever mode is asked for.
        g.setRenderState(RenderState.DEFAULT);
        // i is the mode on entry; later the parameters i, j and k are reused as scratch values for
        // widths, positions and gauge values.
        switch (i)
        {
        case 1:
            // Mode 1 draws the live map and HUD only while no scene is suspended.
            if(suspended == null)
            {
                if(board != null)
                    board.paint(g);
                // The HUD is drawn only in scene state 0 and once the local character reports
                // isFinished.
                if(sceneState == 0 && Player.instance != null && Player.instance.getCharacter().isFinished())
                {
                    if(ClientCommandHandler.instance.roleHead != null)
                    {
                        ClientCommandHandler.instance.roleHead.paint(g);
                        if(Player.instance != null)
                        {
                            if(Player.instance.headImage != null)
                            {
                                GameImage image = Player.instance.headImage;
                                // The head image is centred in the head slot: its origin plus half
                                // its width and height, drawn with anchor 3.
                                int slotX = ClientCommandHandler.instance.headSlot.getOriginX();
                                int headX = slotX + (ClientCommandHandler.instance.headSlot.getWidth() >> 1);
                                int slotY = ClientCommandHandler.instance.headSlot.getOriginY();
                                Draw.drawImage(g, image, 0, headX, slotY + (ClientCommandHandler.instance.headSlot.getHeight() >> 1), 3);
                            }
                            // Each gauge draws its image cropped to scale(value, max, gauge
                            // width); for example HP 50 of 200 in an 80-wide gauge shows 20
                            // pixels.
                            i = ClientCommandHandler.instance.roleHpGauge.getWidth();
                            j = Player.instance.getHp();
                            k = Player.instance.getMaxHp();
                            Draw.drawImage(g, hudBarTop, 0, 0, scale(j, k, i), hudBarTop.getHeight(), 0, ClientCommandHandler.instance.roleHpGauge.getOriginX(), ClientCommandHandler.instance.roleHpGauge.getOriginY(), 20);
                            i = ClientCommandHandler.instance.roleMpGauge.getWidth();
                            j = Player.instance.getMp();
                            k = Player.instance.getMaxMp();
                            Draw.drawImage(g, hudBarMid, 0, 0, scale(j, k, i), hudBarMid.getHeight(), 0, ClientCommandHandler.instance.roleMpGauge.getOriginX(), ClientCommandHandler.instance.roleMpGauge.getOriginY(), 20);
                            i = ClientCommandHandler.instance.roleExpGauge.getWidth();
                            long exp = Player.instance.getExp();
                            long maxExp = Player.instance.getMaxExp();
                            Draw.drawImage(g, hudBarBottom, 0, 0, scale(exp, maxExp, i), hudBarBottom.getHeight(), 0, ClientCommandHandler.instance.roleExpGauge.getOriginX(), ClientCommandHandler.instance.roleExpGauge.getOriginY(), 20);
                            TextStyle style = ((Label)ClientCommandHandler.instance.roleNameLabel).getStyle();
                            if(style != null)
                            {
                                String name = (new StringBuffer()).append(Player.instance.getName()).toString();
                                int labelX = ClientCommandHandler.instance.roleNameLabel.getOriginX();
                                int centreX = (ClientCommandHandler.instance.roleNameLabel.width >> 1) + labelX;
                                int labelY = ClientCommandHandler.instance.roleNameLabel.getOriginY();
                                style.drawText(g, name, centreX, (ClientCommandHandler.instance.roleNameLabel.height >> 1) + labelY, 3);
                            }
                            // With unspent points the plus icons are drawn in the head widget's
                            // coordinates; the translate is undone right after.
                            if(Player.instance.getFreePoints() > 0)
                            {
                                i = ClientCommandHandler.instance.roleHead.getOriginX();
                                j = ClientCommandHandler.instance.roleHead.getOriginY();
                                g.translate(i, j);
                                if(ClientCommandHandler.instance.roleAdd != null)
                                    ClientCommandHandler.instance.roleAdd.paint(g);
                                // The second plus icon is drawn only for VIP players, and only
                                // while scheduler flag bit 3 is set.
                                if(ClientCommandHandler.instance.roleAdd1 != null && Player.instance.isVip() && (Scheduler.instance.flags >> 3 & 1) == 1)
                                    ClientCommandHandler.instance.roleAdd1.paint(g);
                                g.translate(-i, -j);
                            }
                        }
                    }
                    // The pet panel mirrors the player panel with the deployed pet's values and
                    // the pet-side widgets.
                    if(Player.instance.getDeployedPet() != null && ClientCommandHandler.instance.petHead != null)
                    {
                        Pet playerPet = Player.instance.getDeployedPet();
                        ClientCommandHandler.instance.petHead.paint(g);
                        i = ClientCommandHandler.instance.petHpGauge.getWidth();
                        j = playerPet.getHp();
                        k = playerPet.getMaxHp();
                        Draw.drawImage(g, enemyBarTop, 0, 0, scale(j, k, i), enemyBarTop.getHeight(), 0, ClientCommandHandler.instance.petHpGauge.getOriginX(), ClientCommandHandler.instance.petHpGauge.getOriginY(), 20);
                        i = ClientCommandHandler.instance.petMpGauge.getWidth();
                        j = playerPet.getMp();
                        k = playerPet.getMaxMp();
                        Draw.drawImage(g, enemyBarMid, 0, 0, scale(j, k, i), enemyBarMid.getHeight(), 0, ClientCommandHandler.instance.petMpGauge.getOriginX(), ClientCommandHandler.instance.petMpGauge.getOriginY(), 20);
                        i = ClientCommandHandler.instance.petExpGauge.getWidth();
                        long petExp = playerPet.getExp();
                        long petMaxExp = playerPet.getMaxExp();
                        Draw.drawImage(g, enemyBarBottom, 0, 0, scale(petExp, petMaxExp, i), enemyBarBottom.getHeight(), 0, ClientCommandHandler.instance.petExpGauge.getOriginX(), ClientCommandHandler.instance.petExpGauge.getOriginY(), 20);
                        TextStyle memberStyle = ((Label)ClientCommandHandler.instance.petNameLabel).getStyle();
                        if(memberStyle != null)
                        {
                            String petName = (new StringBuffer()).append(playerPet.getName()).toString();
                            int petLabelX = ClientCommandHandler.instance.petNameLabel.getOriginX();
                            int petCentreX = (ClientCommandHandler.instance.petNameLabel.width >> 1) + petLabelX;
                            int petLabelY = ClientCommandHandler.instance.petNameLabel.getOriginY();
                            memberStyle.drawText(g, petName, petCentreX, (ClientCommandHandler.instance.petNameLabel.height >> 1) + petLabelY, 3);
                        }
                        if(playerPet.getFreePoints() > 0)
                        {
                            i = ClientCommandHandler.instance.petHead.getOriginX();
                            j = ClientCommandHandler.instance.petHead.getOriginY();
                            g.translate(i, j);
                            if(ClientCommandHandler.instance.padAdd != null)
                                ClientCommandHandler.instance.padAdd.paint(g);
                            if(ClientCommandHandler.instance.padAdd1 != null && Player.instance.isVip() && (Scheduler.instance.flags >> 3 & 1) == 1)
                                ClientCommandHandler.instance.padAdd1.paint(g);
                            g.translate(-i, -j);
                        }
                    }
                }
                // This flag controls the blinking mail icon, not any coordinate text.
                if(showCoordinates)
                {
                    int flags = Scheduler.instance.flags;
                    // Unread mail (2815): the mail icon blinks in the HUD's "mured" slot.
                    if((flags >> 3 & 1) == 1 && ClientCommandHandler.instance.unreadMailSlot != null)
                        Draw.drawImage(g, ImageLoader.instance.load("ui_m_uread.cpng").getImage(), 0, ClientCommandHandler.instance.unreadMailSlot.getOriginX(), ClientCommandHandler.instance.unreadMailSlot.getOriginY(), 20);
                }
                // The bag-full image blinks with scheduler flag bit 3 while showMinimap is set.
                if(showMinimap && (Scheduler.instance.flags >> 3 & 1) == 1)
                    Draw.drawImage(g, ClientCommandHandler.instance.bagFullImage, 0, ClientCommandHandler.instance.bagFullSlot.getOriginX(), ClientCommandHandler.instance.bagFullSlot.getOriginY(), 20);
                // The corner minimap is drawn before the panel itself is painted.
                if(hudMode == 0)
                    drawSelectionMarkers(g);
                if(ClientCommandHandler.instance.miniMapPanel != null)
                    ClientCommandHandler.instance.miniMapPanel.paint(g);
                if(ClientCommandHandler.instance.rechargePanel != null)
                    ClientCommandHandler.instance.rechargePanel.paint(g);
                MainMIDlet.tick();
                TextStyle nameStyle = ((Label)ClientCommandHandler.instance.roleNameLabel).getStyle();
                // The character's column and row are drawn with a separator at the right edge of
                // the position slot, using the role name label's style.
                if(Player.instance != null && nameStyle != null && ClientCommandHandler.instance.positionSlot != null)
                {
                    i = ClientCommandHandler.instance.positionSlot.getOriginX() + ClientCommandHandler.instance.positionSlot.getWidth();
                    j = ClientCommandHandler.instance.positionSlot.getOriginY();
                    nameStyle.drawText(g, (new StringBuffer()).append(Player.instance.getCharacter().col).append("\uFF0E ").append(Player.instance.getCharacter().row).toString(), i, j, 20 | 4);
                }
                if(ClientCommandHandler.instance.mapNameLabel != null)
                {
                    // The map name is drawn from the right edge of its label's area.
                    String name = mapName;
                    i = ClientCommandHandler.instance.mapNameLabel.getOriginX();
                    j = ClientCommandHandler.instance.mapNameLabel.getWidth() + i;
                    k = ClientCommandHandler.instance.mapNameLabel.getOriginY();
                    MainMIDlet.tick();
                    Draw.drawText(g, name, j, k, 20 | 4, 0, 0xffffff, 40);
                }
                // The route is advanced once per mode 1 frame, so auto-walking follows the paint
                // rate.
                ClientCommandHandler.advanceRoute();
                renderMapLayers(g);
                MainMIDlet.tick();
                // The tapped target's marker is drawn at the tile's board point and updated each
                // frame until the character finishes.
                if(ClientCommandHandler.instance.listView != null && pendingTarget != null)
                {
                    int pos[] = board.tileToScreen(pendingTarget[0], pendingTarget[1]);
                    ClientCommandHandler.instance.listView.paint(g, pos[0], pos[1]);
                    ClientCommandHandler.instance.listView.update();
                    if(Player.instance.getCharacter().isFinished())
                        pendingTarget = null;
                }
                if(ClientCommandHandler.instance.noticeArea != null && pendingHits > 0)
                    ClientCommandHandler.rebuildNotice.paint(g);
                MainMIDlet.tick();
                // The frame ends by syncing and flushing the display.
                MainMIDlet.sync();
                MainMIDlet.flush();
            }
            break;

        case 2:
            // Nothing is drawn in mode 2 while the world map is not open.
            if(worldBoard != null)
            {
                worldBoard.paint(g);
                if(shouAnimation != null)
                {
                    // The board offset is undone while the animation is drawn at the selected
                    // town's position in world map coordinates, then restored.
                    g.translate(-worldBoard.getOffsetX(), -worldBoard.getOffsetY());
                    shouAnimation.paint(g, selectedTerritory.getX(), selectedTerritory.getY());
                    g.translate(worldBoard.getOffsetX(), worldBoard.getOffsetY());
                    shouAnimation.update();
                }
            }
            break;

        case 4:
            // Mode 4 is the handler mode set by openMiniMap and refreshMiniMap.
            drawMapOverview(g);
            break;

        default:
            break;
        }
    }

    /**
     * The entity is stored even when there is no board, but its character then never reaches any
     * board through this call.
     */
    public final void addEntity(Entity entity)
    {
        unitsById.put(new Integer(entity.getId()), entity);
        if(board != null)
            board.addObject(entity.getCharacter());
    }

    /**
     * Places the player's character on the board only; no table records it.
     */
    public final void addPlayer(Player player)
    {
        if(board != null)
            board.addObject(player.getCharacter());
    }

    // Drops every player of the chosen table that the given table no longer holds.
    public final void removeMissingPlayers(Hashtable present, boolean group)
    {
        Hashtable table;
        if(group)
            table = groupPlayers;
        else
            table = playersById;
        // The keys and values of the same table are walked side by side, which needs both
        // enumerations to list entries in the same order.
        Enumeration keys = table.keys();
        for(Enumeration players = table.elements(); keys.hasMoreElements();)
        {
            Integer key = (Integer)keys.nextElement();
            Player player = (Player)players.nextElement();
            // Presence is checked by the player's own id rather than by the table key.
            Player found = (Player)present.get(new Integer(player.getId()));
            if(found == null)
            {
                // Only for playersById: a dropped player other than the local one gets
                // tickFrame, and so does any pet, the local player's included.
                if(!group)
                {
                    if(player != Player.instance)
                        player.tickFrame();
                    if(player.getPet() != null)
                        player.getPet().tickFrame();
                }
                // Each entry is removed by its key while the table is being walked.
                table.remove(key);
            }
        }

    }

    /**
     * A null map is ignored and the current board kept; a new map is reset with setState(0) before
     * it becomes the board.
     */
    public final void setBoard(MapBoard map)
    {
        if(map != null) {
            map.setState(0);
            board = map;
        }
    }

    /**
     * Moves from toward to when it cannot reach it, ends the active state when to is the local
     * character, and snaps a far-off target back onto from's tile.
     */
    public final void moveUnit(ActorState from, ActorState to)
    {
        if(!from.canReach(to))
            from.moveTo(to);
        if(to == Player.instance.getCharacter())
            clearActive();
        // Example: from at (5,5) and to at (7,5) differ by 2 columns, so to is set to (5,5) if the
        // board can place it; a target at (6,6) is left alone.
        if(board.canPlace(to) && (Math.abs(from.getTileX() - to.getTileX()) > 1 || Math.abs(from.getTileY() - to.getTileY()) > 1))
            to.setTile(from.getTileX(), from.getTileY());
    }

    /**
     * group picks the table to clear: true clears the static groupPlayers, false clears
     * playersById.
     */
    public final void clearSelection(boolean group)
    {
        if(group)
            groupPlayers.clear();
        else
            playersById.clear();
    }

    @Override
    public final boolean onTimer(int id)
    {
        // Only timer 259 reports itself as handled.
        boolean handled = false;
        // Every timer is ignored while board is null, as it is after dispose or a failed board
        // load.
        if(board != null)
        {
            switch(id)
            {
            case 257: 
                // Timer 257 steps the chat layers through four updates, in this order, on each
                // tick.
                if(ChatSettings.instance != null)
                {
                    ChatSettings.instance.advance();
                    ChatSettings.instance.advanceAnim();
                    ChatSettings.instance.advanceTimer();
                    ChatSettings.instance.advanceMotion();
                }
                break;

            case 258: 
                Player player = Player.instance;
            	if(player == null)
					break;
				if(inputEnabled == false)
				{
                    inputEnabled = true;
					break;
				}
				// Setting inputEnabled to false here makes the next 258 tick skip sending.
				if(player.getCharacter().canAct() || player.getCharacter().getDrawMode() == 2 && player.getPet() != null)
					inputEnabled = false;
				
				ActorState charState = player.getCharacter();
				
                // Sends the walked path and the current tile, then the visible area.
                Packet pathPacket = MainMIDlet.packetBuilder.createPacket((byte)3, (byte)0);
                pathPacket.urgent = true;
                pathPacket.setReliable(false);
                pathPacket.forId(instance.mapId);
                int steps = 0;
                Vector path = charState.getPath();
                // The path is taken and cleared before the active check, so an inactive player's
                // steps are dropped.
                charState.clearPath();
                if(player.isActive())
                {
                	if(path != null && path.size() > 0) {
                		steps = path.size();
                	}
                    // The count includes the current tile sent after the steps: a 3-step path
                    // writes 4, three pairs, then the current tile; an inactive player writes only
                    // 0.
                    pathPacket.writeInt(steps + 1);
                    for(int k = 0; k < steps; k++)
                    {
                        int step[] = (int[])path.elementAt(k);
                        pathPacket.writeInt(step[0]);
                        pathPacket.writeInt(step[1]);
                    }
                    pathPacket.writeInt(charState.getTileX());
                    pathPacket.writeInt(charState.getTileY());
                } else {
                    pathPacket.writeInt(0);
                }
                // The current tile is sent again when the board marks it walkable, otherwise the
                // pair -1, -1.
                if(board.isWalkable(charState.getTileX(), charState.getTileY()))
                {
                    pathPacket.writeInt(charState.getTileX());
                    pathPacket.writeInt(charState.getTileY());
                } else
                {
                    pathPacket.writeInt(-1);
                    pathPacket.writeInt(-1);
                }
                pathPacket.send();
                // A walk that ended may meet monsters: the player's "sfenemy" asks the server (9,1),
                // at most once in its 20 s window, and the server starts the encounter (2298) or not.
                walked |= steps > 0;
                if(walked && !charState.isMoving())
                {
                    walked = false;
                    player.handleCommand("sfenemy", null);
                }
                // The viewport is read as x, y, width and height and sent as two corners: {100,
                // 50, 240, 320} becomes 100, 50, 340, 370.
                int viewport[] = board.getViewport();
                Packet packet;
                packet = MainMIDlet.packetBuilder.createPacket((byte)3, (byte)3);
                packet.urgent = true;
                packet.setReliable(false);
                packet.writeInt(viewport[0]).writeInt(viewport[1]).writeInt(viewport[0] + viewport[2]).writeInt(viewport[1] + viewport[3]).writeInt(panY == 2 ? 0 : defaultSpeed).send();
                break;

            case 259: 
                // Timer 259 loads the backdrop only for a non-empty image name.
                if(!"".equals(mapImageName))
                    mapBackdrop = ImageLoader.instance.load((new StringBuffer()).append(mapImageName).append(".cpng").toString());
                handled = true;
                break;

            default:
                break;
            }
        }
        return handled;
    }

    @Override
    public final boolean onKey(int mode, byte type, int key)
    {
        // Always returns false, so key events are never reported as consumed.
        switch(mode)
        {
        case 1:
            if(suspended == null)
            {
                switch(type)
                {
                case 10:
                    // Keys are ignored while the player is inactive.
                    if(Player.instance.isActive())
                    {
                        int direction;
                        // Each direction has two key codes, and both map to the same direction
                        // bit; any other key ends the call.
                        switch(key)
                        {
                        case 1:
                        case 2048: 
                            direction = 1;
                            break;

                        case 2:
                        case 131072: 
                            direction = 2;
                            break;

                        case 4:
                        case 8192: 
                            direction = 4;
                            break;

                        case 8:
                        case 32768: 
                            direction = 8;
                            break;

                        default:
                            return false;
                        }
                        if(Player.instance.isStallOpen())
                            return false;
                        // A queued move is dropped and the character stopped before the new
                        // direction is applied. Move mode 6 takes the direction through holdFlightDirection
                        // instead.
                        if(Player.instance.hasPendingMove())
                            Player.instance.setPendingMove((byte)0);
                        Player.instance.getCharacter().stop();
                        if(Player.instance.getCharacter().getStance() == 6)
                            Player.instance.getCharacter().holdFlightDirection((byte)direction);
                        else
                            Player.instance.getCharacter().holdDirection((byte)direction);
                    }
                    break;

                case 11:
                    // A release clears the active state unless the player is inactive or is
                    // mounted with a move queued.
                    if(Player.instance.isMounted() && Player.instance.hasPendingMove() || !Player.instance.isActive())
                        break;
                    clearActive();
                    break;

                default:
                    break;
                }
            }
            break;

        case 2:
            switch(type)
            {
            case 10:
                // Picks the nearest town in the pressed direction.
                Vector territories = worldBoard.getTerritories();
                int selectedX = selectedTerritory.getX();
                int selectedY = selectedTerritory.getY();
                Territory nearest = null;
                for(int i = 0; i < territories.size(); i++)
                {
                    Territory candidate = (Territory)territories.elementAt(i);
                    // Only territories of type 0 are candidates.
                    if(candidate.getType() != 0)
                        continue;
                    int x = candidate.getX();
                    int y = candidate.getY();
                    // A direction key keeps only towns strictly on that side: 8 or 32768 right, 4
                    // or 8192 left, 1 or 2048 up, 2 or 131072 down. Any other key, 16 included,
                    // filters nothing, so the selected town itself wins at distance 0.
                    if(!((key != 8 && key != 32768 || x > selectedX) && (key != 4 && key != 8192 || x < selectedX) && (key != 1 && key != 2048 || y < selectedY) && (key != 2 && key != 131072 || y > selectedY)))
                        continue;
                    // Nearest by Manhattan distance. On a tie the earlier candidate stays, because
                    // distance >= nearestDistance drops the new one.
                    if(nearest != null)
                    {
                        Territory current = selectedTerritory;
                        int nearestDistance = Math.abs(nearest.getX() - current.getX()) + Math.abs(nearest.getY() - current.getY());
                        int distance = Math.abs(candidate.getX() - current.getX()) + Math.abs(candidate.getY() - current.getY());
                        if(distance >= nearestDistance)
                            candidate = null;
                        if(candidate == null)
                            candidate = nearest;
                    }
                    nearest = candidate;
                }

                // With no candidate the selection stays, but the view is still re-centred on it.
                if(nearest != null)
                    selectedTerritory = nearest;
                worldBoard.centerOn(selectedTerritory.getX(), selectedTerritory.getY());
                // Key 16 opens the menu for the town selected above.
                switch(key)
                {
                case 16:
                    Game.dispatch(new Command("menu"));
                    break;
                }
                break;
            }
            break;

        default:
            break;
        }
        return false;
    }

    @Override
    public final boolean onPointer(int mode, byte type, int x, int y)
    {
        // Always returns false at the end; only the HUD hits in mode 1 return true.
        switch(mode)
        {
        case 1:
            if(suspended == null)
            {
                MainMIDlet.tick();
                switch(type)
                {
                // On either event type the HUD areas are tested in a fixed order, and the first
                // hit consumes the tap.
                case 21:
                case 23:
                    if(ClientCommandHandler.instance.miniMapPanel != null && Util.inRect(x, y, ClientCommandHandler.instance.miniMapPanel.getOriginX(), ClientCommandHandler.instance.miniMapPanel.getOriginY(), ClientCommandHandler.instance.miniMapPanel.getWidth(), ClientCommandHandler.instance.miniMapPanel.getHeight()))
                    {
                        Game.dispatch(new Command("minico"));
                        return true;
                    }
                    if(ClientCommandHandler.instance.roleHead != null && Util.inRect(x, y, ClientCommandHandler.instance.roleHead.getOriginX(), ClientCommandHandler.instance.roleHead.getOriginY(), ClientCommandHandler.instance.roleHead.getWidth(), ClientCommandHandler.instance.roleHead.getHeight()))
                    {
                        Game.dispatch(Game.parseCommand("go(rlif)", null));
                        return true;
                    }
                    if(ClientCommandHandler.instance.petHead != null && Util.inRect(x, y, ClientCommandHandler.instance.petHead.getOriginX(), ClientCommandHandler.instance.petHead.getOriginY(), ClientCommandHandler.instance.petHead.getWidth(), ClientCommandHandler.instance.petHead.getHeight()) && Player.instance != null && Player.instance.getDeployedPet() != null)
                    {
                        PetPanel.instance.openPetList("normal", Player.instance.getDeployedPet());
                        return true;
                    }
                    // A tap on the shown item slot is consumed without any action.
                    if(ClientCommandHandler.instance.itemSlotB != null && ClientCommandHandler.instance.itemSlotB.isShown() && Util.inRect(x, y, ClientCommandHandler.instance.itemSlotB.getOriginX(), ClientCommandHandler.instance.itemSlotB.getOriginY(), ClientCommandHandler.instance.itemSlotB.getWidth(), ClientCommandHandler.instance.itemSlotB.getHeight()))
                        return true;
                    MainMIDlet.tick();
                    if(showMinimap && ClientCommandHandler.instance.bagFullSlot != null && Util.inRect(x, y, ClientCommandHandler.instance.bagFullSlot.getOriginX(), ClientCommandHandler.instance.bagFullSlot.getOriginY(), ClientCommandHandler.instance.bagFullSlot.getWidth(), ClientCommandHandler.instance.bagFullSlot.getHeight()))
                    {
                        Game.dispatch(Game.parseCommand("go(rlpg)", null));
                        return true;
                    }
                    // A recharge row (a method, the payment history) runs as a tap on it.
                    Widget rech = ClientCommandHandler.instance.rechargePanel;
                    if(rech != null && Util.inRect(x, y, rech.getOriginX(), rech.getOriginY(), rech.getWidth(), rech.getHeight()))
                    {
                        Widget row = rech.hit(x - rech.getOriginX(), y - rech.getOriginY());
                        // Walks up from the hit widget to the panel's direct child, so a tap on a
                        // row's label still runs the whole row.
                        while(row != null && row.parent != rech)
                            row = row.parent;
                        if(row != null)
                            Game.tap(row);
                        return true;
                    }
                    // Map taps move the player only while active; all other taps fall through
                    // unused.
                    if(Player.instance.isActive())
                    {
                        int tile[] = null;
                        ActorState unit = board.pickUnit(x, y);
                        if(unit != null)
                        {
                            Entity owner = unit.getOwner();
                            // A tap on another non-player unit targets that unit's tile, otherwise
                            // the tapped screen point is converted to a tile.
                            if(owner != null && owner != Player.instance && !(owner instanceof Player) && !(owner instanceof Pet))
                                tile = new int[] {
                                    unit.col, unit.row
                                };
                        }
                        if(tile == null)
                            tile = board.screenToTile(x, y);
                        // Open screens are closed and the marker target set before the character
                        // is stopped and sent off.
                        ClientCommandHandler.disposeScreens();
                        pendingTarget = tile;
                        Player.instance.getCharacter().stop();
                        moveCamera(tile[0], tile[1]);
                    }
                    break;

                default:
                    break;
                }
            }
            break;

        case 2:
            switch(type)
            {
            case 20:
                // A press records the start of a drag on the world map.
                dragStartX = x;
                dragStartY = y;
                break;

            case 21:
                // A tap selects the town under the pointer and opens the menu; a tap on empty
                // space does nothing.
                Territory territory = worldBoard.pickTerritory(x, y);
                if(territory != null)
                {
                    selectedTerritory = territory;
                    Game.dispatch(new Command("menu"));
                }
                break;

            case 22:
                // The board moves against the pointer change: dragging 10 pixels right lowers the
                // x offset by 10.
                int dx = x - dragStartX;
                int dy = y - dragStartY;
                dragStartX = x;
                dragStartY = y;
                worldBoard.setOffset(worldBoard.getOffsetX() - dx, worldBoard.getOffsetY() - dy);
                break;

            default:
                break;
            }
            break;

        case 4:
            switch(type)
            {
            case 21:
                // Mode 4 maps a tap on the overview back to a map tile, using the same centred
                // layout as drawMapOverview.
                if(MainMIDlet.findScreen("risk").getChild("bmap") != null && mapBackdrop != null && !mapBackdrop.isReady() && board != null)
                {
                	Player player = Player.instance;
                    if(player.isActive() == true)
                    {
                        int backdropWidth = mapBackdrop.getImage().getWidth();
                        int backdropHeight = mapBackdrop.getImage().getHeight();
                        int left = (300 - backdropWidth) >> 1;
                        int top = (300 - backdropHeight) >> 1;
                        int mapWidth = board.mapWidth;
                        int mapHeight = board.mapHeight;
                        if(Util.inRect(x, y, left, top, backdropWidth, backdropHeight))
                        {
                            // Example: left 50, backdrop 200 wide, map 1280 wide: a tap at x 150
                            // becomes (150 - 50) * 1280 / 200 = 640 map pixels, from which the
                            // board offset is then taken.
                            x = (x - left) * mapWidth / backdropWidth;
                            y = (y - top) * mapHeight / backdropHeight;
                            x -= board.getOffsetX();
                            y -= board.getOffsetY();
                            int tile[] = board.screenToTile(x, y);
                    		player.getCharacter().stop();
                            moveCamera(tile[0], tile[1]);
                        }
                    }
                }
                break;

            default:
                break;
            }
            break;

        default:
            break;
        }
        return false;
    }

    public final void releaseWorldMap()
    {
        // The world board is released and cleared before the reference is dropped; the animation
        // and selection are dropped even when no board was open.
        if(worldBoard != null)
        {
            worldBoard.release();
            worldBoard.clear();
            worldBoard = null;
        }
        shouAnimation = null;
        selectedTerritory = null;
    }

    @Override
    public final void stopTask(int id)
    {
    }

    /**
     * Opens the "wmap" screen with this scene's instance as its mode 2 handler, builds the world
     * board at the view's size, and selects and centres the current map's town.
     */
    public final void openWorldMap()
    {
        int i = 0;
        Widget view = MainMIDlet.openScreen("wmap", null).getChild("rik");
        view.setHandler(2, instance);
        Game.getInstance().refresh();
        ImageLoader.instance.load("wmap.pack");
        try{
        	// A failed board load is only printed, leaving worldBoard null for the lines below.
        	worldBoard = new MapBoard("worldm.bord");
        } catch(Exception e) {
        	e.printStackTrace();
        }
        worldBoard.setSize(view.getWidth(), view.getHeight());
        shouAnimation = (Action)ImageLoader.instance.load("shou.anmt");
        Vector territories = worldBoard.getTerritories();
        for(int j = 0; j < territories.size(); j++)
        {
            Territory territory = (Territory)territories.elementAt(j);
            // The first type 0 territory named like the current map is selected.
            if(territory.getType() != 0 || !mapName.equals(territory.getName()))
                continue;
            selectedTerritory = territory;
            break;
        }

        // Without a match the town with a fixed name is selected instead; if neither exists
        // selectedTerritory stays null for the centring below.
        if(selectedTerritory == null)
        {
            while(i < territories.size()) 
            {
                Territory town = (Territory)territories.elementAt(i);
                if(town.getType() == 0 && "Ph\u1ed5 thi\u00ean th\u00f4n".equals(town.getName()))
                {
                    selectedTerritory = town;
                    break;
                }
				i++;
            }
        }
        worldBoard.centerOn(selectedTerritory.getX(), selectedTerritory.getY());
    }

    public final void removeEntity(int id)
    {
        // Unknown ids are ignored; a known entity is taken out of the table and off the board,
        // which must then be non-null.
        Entity entity = (Entity)unitsById.get(new Integer(id));
        if(entity != null)
        {
            unitsById.remove(new Integer(id));
            board.removeObject(entity.getCharacter());
        }
    }

    public final Entity getEntity(int id)
    {
        // Returns null when no entity with this id was added.
        return (Entity)unitsById.get(new Integer(id));
    }

    /**
     * Shows the "bmap" minimap, gives its "mrisk" view to the shared instance under mode 4, fills
     * the NPC list, loads the backdrop and asks for the map name to be written on the next paint.
     */
    public final void openMiniMap()
    {
        Widget miniMap = MainMIDlet.findScreen("risk").getChild("bmap");
        MainMIDlet.show(miniMap);
        miniMap.getChild("mrisk").setHandler(4, instance);
        Game.getInstance().refresh();
        fillNpcList(miniMap);
        if(!"".equals(mapImageName))
            mapBackdrop = ImageLoader.instance.load((new StringBuffer()).append(mapImageName).append(".cpng").toString());
        mapNamePending = true;
    }

    /**
     * Does the same as openMiniMap without showing it, and only when the minimap exists and is
     * already shown.
     */
    public final void refreshMiniMap()
    {
        Widget miniMap = MainMIDlet.findScreen("risk").getChild("bmap");
        if(miniMap != null && miniMap.isShown())
        {
            miniMap.getChild("mrisk").setHandler(4, instance);
            Game.getInstance().refresh();
            fillNpcList(miniMap);
            if(!"".equals(mapImageName))
                mapBackdrop = ImageLoader.instance.load((new StringBuffer()).append(mapImageName).append(".cpng").toString());
            mapNamePending = true;
        }
    }

    public final void releaseMapBackdrop()
    {
        // Releases the backdrop by its path; calling it again does nothing.
        if(mapBackdrop != null)
        {
        	ImageLoader.instance.release(mapBackdrop.path);
            mapBackdrop = null;
        }
    }

    public final int getMapId()
    {
        return mapId;
    }

    public final String getMapName()
    {
        return mapName;
    }

    /**
     * Changes the id reported in packets and NPC list rows without reloading the board.
     */
    public final void setMapId(int id)
    {
        mapId = id;
    }

    /** Walks the local player along the auto-route to that tile (a step of the route the server sent). */
    public final void moveTo(int tileX, int tileY)
    {
        Player.instance.getCharacter().setRoute(tileX, tileY);
    }

    public final MapBoard getBoard()
    {
        return board;
    }

    /**
     * Bits 3 and 4 of the "mpty" byte read at construction; bit 3: stalls may be set up here.
     */
    public final boolean isStallAllowed()
    {
        return (mapFlags & 8) == 8;
    }

    /**
     * Tests the flag bit valued 16 of the map flags byte.
     */
    public final boolean isFlag16Set()
    {
        return (mapFlags & 0x10) == 16;
    }

    /**
     * Counterpart to dispose: every player kept in the static groupPlayers goes back into
     * playersById and onto the board, together with its pet, if any.
     */
    public final void restorePlayers()
    {
        // Each group member goes into playersById and onto the board, which must be non-null here;
        // a pet is added right after its owner.
        Enumeration members = groupPlayers.elements();
        while(members.hasMoreElements()) 
        {
            Player player = (Player)members.nextElement();
            playersById.put(new Integer(player.getId()), player);
            board.addObject(player.getCharacter());
            Entity pet = player.getPet();
            if(pet != null)
                board.addObject(pet.getCharacter());
        }
    }

    /**
     * Clears the active state and lets the local player, if there is one, update its character.
     */
    public final void clearActive()
    {
        active = false;
        if(Player.instance != null)
            Player.instance.updateCharacter();
    }

    @Override
    public final String getTaskName()
    {
        // Names the task "RiskSceneTask " followed by the map name.
        return (new StringBuffer()).append("RiskSceneTask ").append(mapName).toString();
    }
}
