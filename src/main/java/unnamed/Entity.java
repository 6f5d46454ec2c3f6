/*
 * Models an actor on the map or in battle: a Record of server-sent values, plus an ActorState that
 * moves and animates it. Numbered hp and effect popups, speech bubbles and timed overlay
 * animations are drawn on top of the actor. updateEffects and drawEffects play a queue of popup
 * entries, one entry each time setPopupsOn(true) is called. For NPCs, readMenuData, addMenus and
 * removeMenu keep a list of menu entries read from a stream, and buildNpcMenu turns that list into
 * a menu screen. Script callbacks in onAction open dialogue screens, send packets through the
 * shared sharedContext builder, or play animations that onTimer later closes.
 */
package unnamed;

import com.ea.product.GameCommandListener;
import com.ea.product.MainMIDlet;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class Entity extends Record implements Animated, GameCommandListener, Listener, PacketListener, SceneNames, CommandHandler, ScriptHost
{
    /**
     * Script of the last "talk" entry seen by buildNpcMenu; stays null until such an entry is
     * built.
     */
    private Script talkScript;
    public int facing;
    /** Battle slot index (set by the battle screen). */
    public int position;
    /**
     * The ActorState holds tile and pixel position, facing and the current Action; most geometry
     * and drawing methods here read from it.
     */
    protected ActorState character;
    /**
     * Steps appended by addStep, which makes a new array one longer on each call. resetMovement
     * sets it to null. copyTo hands the same array to the copy.
     */
    public int[] stepHistory;
    /**
     * Set to this by the constructor; initCharacter takes the animation template from it.
     */
    protected Record self;
    /**
     * When true, isActive reports false whatever the character's running state.
     */
    public boolean inactive;
    /**
     * Icon animation set by setTaskIcon, then updated and painted above the name on every paint
     * call.
     */
    private Action questIcon;
    public boolean busy;
    /**
     * One Vector per NPC menu entry: type, Integer id and label, then the fields of that type (see
     * readMenus).
     */
    Vector menuEntries[];
    /**
     * stateA and stateN start at -1 and are put back to -1 by the resets; every other stateX
     * starts at 0.
     */
    public int stateA;
    public int stateB;
    public int stateC;
    public int stateD;
    public int stateE;
    public int stateF;
    public int stateG;
    public int stateH;
    public int stateI;
    public int stateJ;
    public int stateK;
    public int stateL;
    public int stateM;
    public int stateN;
    public int stateO;
    public int stateP;
    public int stateQ;
    public int stateR;
    boolean hasPending;
    public boolean popupsOn;
    /**
     * These four queues are emptied by resetAll. copyTo gives the copy the same Vector objects, so
     * clearing one entity's queues also clears the copy's.
     */
    public Vector menuQueue;
    public Vector queueB;
    public Vector queueC;
    public Vector queueD;
    private Menu npcMenu;
    /**
     * Read and reset to null by runGuide and by the "say" action once script.run() returns; a
     * value stored here while the script runs becomes their return value.
     */
    public Object result;
    private Widget talkBubble;
    /**
     * Counts drawTalkBubble calls since showTalkBubble; the bubble is hidden when it reaches 10.
     */
    private int talkTimer;
    private Widget sayBubble;
    /**
     * Same role as talkTimer, for sayBubble, with a limit of 15.
     */
    private int sayTimer;
    /**
     * Static packet builder that every instance uses for the packets it sends from onAction.
     */
    public static PacketBuilder sharedContext;
    /**
     * Anchor for popups, bubbles and npcAni. Unlike the character's pixel position, it is only
     * changed by code outside this class.
     */
    public int realX;
    public int realY;
    public Action npcAni;
    /**
     * Entries are String arrays: [0] is "hp" or another kind, [1] is the value, [2] is "1" when a
     * marker image should be drawn.
     */
    public Vector popupQueue;
    /**
     * Head entry that updateEffects has already taken up; it is compared by reference with the
     * queue head.
     */
    public String[] currentPopup;
    /**
     * Each popup kind keeps its own animation. It is built on the first update of an entry and set
     * to null when the animation finishes.
     */
    private Action hpGainAnim;
    private Action hpLossAnim;
    private Action effectAnim;
    private Action healAnim;
    /**
     * Message for the "anmtplay" action, shown either at once or when timer 8192 fires.
     */
    private String anmtMessage;
    /**
     * Overlay animations by key; created lazily by putOverlay or removeOverlay and pruned by
     * updateOverlays once finished.
     */
    private IndexedMap overlays;
    
    public static final GameImage shadowImage;
    
    static {
        // Loaded once when the class initialises; paint draws it under every entity.
        shadowImage = ImageLoader.instance.load("shdw.cpng").getImage();
        Entity.sharedContext = MainMIDlet.packetBuilder;
    }
    
    public Entity() {
        this.self = this;
        this.busy = false;
        // stateA and stateN start at -1, the same values resetMovement and resetAll restore.
        this.stateA = -1;
        this.stateB = 0;
        this.stateC = 0;
        this.stateD = 0;
        this.stateE = 0;
        this.stateF = 0;
        this.stateG = 0;
        this.stateH = 0;
        this.stateI = 0;
        this.stateJ = 0;
        this.stateK = 0;
        this.stateL = 0;
        this.stateM = 0;
        this.stateN = -1;
        this.stateO = 0;
        this.stateP = 0;
        this.stateQ = 0;
        this.stateR = 0;
        this.hasPending = false;
        this.popupsOn = false;
        this.menuQueue = new Vector();
        this.queueB = new Vector();
        this.queueC = new Vector();
        this.queueD = new Vector();
        this.character = new ActorState();
        // No menu entries until readMenuData (an NPC's); the local player's menu is built empty.
        this.menuEntries = new Vector[0];
    }
    
    /**
     * Builds the default state first, then reads the record from the stream. Any exception is
     * logged, not thrown, so a half-loaded entity can still come back from this constructor.
     */
    public Entity(final DataInputStream dataInputStream, final String module) {
        this();
        try {
            this.load(dataInputStream, module);
            // Runs after load because it reads "mapx", "mapy" and "chan" from the loaded record.
            this.initCharacter();
        }
        catch (Exception ex) {
            Logger.error("Entity<init> " + this.getName(), ex);
        }
    }
    
    public final ActorState getCharacter() {
        return this.character;
    }
    
    public final void setCharacter(final ActorState character) {
        this.character = character;
    }
    
    public final Record getBase() {
        return this.self;
    }
    
    public final Script getTalkScript() {
        return this.talkScript;
    }
    
    /**
     * Links the character to this record: name, disabled state, a default action, map position and
     * facing. Without a character it does nothing, and failures are only logged.
     */
    public void initCharacter() {
        if (this.character != null) {
            try {
                this.character.setName(this.getName());
                this.character.setEnabled(false);
                // An action already set, for example by setCharacter with a prepared ActorState,
                // is kept. Only a missing one is built from the record's template.
                if (this.character.getAction() == null) {
                    final AnimTemplate template = this.self.getAnimTemplate();
                    template.bind(this.character);
                    this.character.setAction((Action)template.instantiate((AnimTemplate)null, false));
                }
                this.character.setMapPosition(this.getInt("mapx"), this.getInt("mapy"));
                // "chan" equal to "left" gives direction 4; any other value, or none, gives 8.
                this.character.setDirection((byte)("left".equals(this.getString("chan")) ? 4 : 8));
                this.character.setOwner(this);
            }
            catch (Exception ex) {
                Logger.error("Entity.initCharacter " + this.getName(), ex);
            }
        }
    }
    
    public final void updateCharacter() {
        if (this.character != null) {
            this.character.update();
        }
    }
    
    /**
     * An inactive entity reports false without asking the character.
     */
    public final boolean isActive() {
        return (!this.inactive) ? this.character.isRunning() : false;
    }
    
    public final int getScreenX() {
        return this.character.getPixelX();
    }
    
    public final int getScreenY() {
        return this.character.getPixelY();
    }
    
    public final Action getAnimation() {
        return this.character.getAction();
    }
    
    public void tickFrame() {
        this.character.tick();
    }
    
    /**
     * Resets stateA to -1 and stateB, D through J and R to 0, and drops stepHistory. stateC, K
     * through Q, N and the four queues are left for resetAll.
     */
    public final void resetMovement() {
        this.stateA = -1;
        this.stateB = 0;
        this.stateD = 0;
        this.stateE = 0;
        this.stateF = 0;
        this.stateG = 0;
        this.stepHistory = null;
        this.stateH = 0;
        this.stateI = 0;
        this.stateJ = 0;
        this.stateR = 0;
    }
    
    /**
     * Full reset: the movement reset, then the remaining state fields (stateN back to -1) and all
     * four queues.
     */
    public final void resetAll() {
        this.resetMovement();
        this.stateC = 0;
        this.stateK = 0;
        this.stateL = 0;
        this.stateM = 0;
        this.stateN = -1;
        this.stateO = 0;
        this.stateP = 0;
        this.stateQ = 0;
        this.menuQueue.removeAllElements();
        this.queueB.removeAllElements();
        this.queueC.removeAllElements();
        this.queueD.removeAllElements();
    }
    
    /**
     * Leaves healAnim and currentPopup alone. A heal popup that is already running keeps its frame state.
     */
    public final boolean clearPending() {
        if (this.popupQueue != null) {
            this.popupQueue.removeAllElements();
        }
        // All three number and effect animations are dropped here, so a re-queued entry builds its
        // animation again from the start.
        this.hpLossAnim = (this.hpGainAnim = (this.effectAnim = null));
        return true;
    }
    
    public final void setPosition(final int col, final int row) {
        this.character.setTile(col, row);
    }
    
    /**
     * A non-null action is installed after first clearing the current one. Passing null only
     * clears it.
     */
    public final void setAnimation(final Action action) {
        if (action != null) {
            this.character.setAction(null);
        }
        this.character.setAction(action);
    }
    
    public void onUpdate() {
    }
    
    public final int getHp() {
        return this.getInt("hp");
    }
    
    public final int getMaxHp() {
        return this.getInt("maxhp");
    }
    
    public final int getMp() {
        return this.getInt("mp");
    }
    
    public final int getMaxMp() {
        return this.getInt("maxmp");
    }
    
    public final long getExp() {
        return this.getLong("exp");
    }
    
    /** Exp needed for the next level ("mxexp"). */
    public final long getMaxExp() {
        return this.getLong("mxexp");
    }
    
    public final int getLevel() {
        return this.getInt("grade");
    }
    
    /** Free attribute points ("qiane"); the head panel shows its add button while any remain. */
    public final int getFreePoints() {
        return this.getInt("qiane");
    }
    
    public final boolean isVisible() {
        return this.getInt("idis") != 1;
    }
    
    /**
     * Returns "value", a separator character, then "max", built from the raw stored values. For
     * example, hp 40 and maxhp 100 give 40, the separator, then 100. If either value is missing
     * the result is null.
     */
    public final Object getRatio(final String valueKey, final String maxKey) {
        final Object value = super.getProperty(valueKey);
        final Object max = super.getProperty(maxKey);
        Object o;
        if (value != null && max != null) {
            o = new StringBuffer().append(value).append("\uff0f").append(max).toString();
        }
        else {
            o = null;
        }
        return o;
    }
    
    @Override
    public Object getProperty(final String key) {
        // These derived keys are never stored. setInt and setLong raise change events
        // for them so that bound displays refresh.
        return "cbhp".equals(key) ? this.getRatio("hp", "maxhp")
                : "cbmp".equals(key) ? this.getRatio("mp", "maxmp")
                : "cbexp".equals(key) ? this.getRatio("exp", "mxexp")
                : "cbhuol".equals(key) ? this.getRatio("huol", "huolm") : super.getProperty(key);
    }
    
    /**
     * Null or empty names are ignored and leave the current npcAni in place.
     */
    public final void setNpcAnimation(final String animName) {
        if (animName != null && !"".equals(animName)) {
            this.npcAni = (Action)((Action)ImageLoader.instance.load(animName)).instantiate((AnimTemplate)null, false);
        }
    }
    
    // Plays the first queued hp/effect popup; the entry is dropped once its animation has finished.
    public final void updateEffects() {
        // Does nothing until setPopupsOn(true). Finishing an entry sets popupsOn back to false, so
        // each queued entry needs its own setPopupsOn(true).
        if (!this.popupsOn) {
            return;
        }
        // npcAni is advanced until it finishes, then held on its last state; drawEffects keeps
        // painting it while popups are on.
        if (this.npcAni != null && !this.npcAni.isFinished()) {
            this.npcAni.update();
        }
        if (this.popupQueue != null && this.popupQueue.size() > 0) {
            final String[] head = (String[])this.popupQueue.elementAt(0);
            // A new head is only recorded on this call; its animation starts on the next call. So
            // every entry takes at least one extra update before it plays.
            if (this.currentPopup != head) {
                this.currentPopup = head;
            }
            else if (this.currentPopup != null) {
                // [1] is parsed as an int before the kind is checked, so effect entries also need
                // a numeric second element, or parseInt throws.
                final int value = Integer.parseInt(this.currentPopup[1]);
                boolean finished;
                if ("hp".equals(this.currentPopup[0])) {
                    // An hp value of 0 plays a fixed animation 20 px above the top of the
                    // character, with no digits.
                    if (value == 0) {
                        if (this.healAnim == null) {
                            this.healAnim = (Action)((Action)ImageLoader.instance.load("ba_wmz.anmt")).instantiate((AnimTemplate)null, false);
                            this.healAnim.posX = this.realX;
                            this.healAnim.posY = this.realY - this.character.getHeight() - 20;
                        }
                        this.healAnim.update();
                        if (this.healAnim.isFinished()) {
                            this.healAnim = null;
                            finished = true;
                        }
                        else {
                            finished = false;
                        }
                    }
                    else if (value > 0) {
                        final String digits = new StringBuffer().append(value).toString();
                        if (this.hpGainAnim == null) {
                            final Action template = (Action)ImageLoader.instance.load("ba_gj1.anmt");
                            template.setDigits("1234567890", 7);
                            this.hpGainAnim = (Action)template.instantiate((AnimTemplate)null, true);
                            this.hpGainAnim.setPosition(this.realX, this.realY - this.character.getHeight());
                            this.hpGainAnim.setText(digits);
                        }
                        this.hpGainAnim.update();
                        if (this.hpGainAnim.isFinished()) {
                            this.hpGainAnim = null;
                            finished = true;
                        }
                        else {
                            finished = false;
                        }
                    }
                    else {
                        // A negative value shows its absolute value with the "ba_gj2" template:
                        // {"hp","-35","0"} shows "35". This one is placed from the character's
                        // pixel position, not from realX/realY.
                        final String digits = new StringBuffer().append(Math.abs(value)).toString();
                        if (this.hpLossAnim == null) {
                            final Action template = (Action)ImageLoader.instance.load("ba_gj2.anmt");
                            template.setDigits("1234567890", 7);
                            this.hpLossAnim = (Action)template.instantiate((AnimTemplate)null, true);
                            this.hpLossAnim.setPosition(this.character.getPixelX(), this.character.getPixelY() - this.character.getHeight());
                            this.hpLossAnim.setText(digits);
                        }
                        this.hpLossAnim.update();
                        if (this.hpLossAnim.isFinished()) {
                            this.hpLossAnim = null;
                            finished = true;
                        }
                        else {
                            finished = false;
                        }
                    }
                }
                else {
                    // Any kind other than "hp" shows [1] as text. The digit set also holds '+' and
                    // '-', so signed text can be drawn.
                    final String text = this.currentPopup[1];
                    if (this.effectAnim == null) {
                        final Action template = (Action)ImageLoader.instance.load("ba_eff.anmt");
                        template.setDigits("1234567890+-", 7);
                        this.effectAnim = (Action)template.instantiate((AnimTemplate)null, true);
                        this.effectAnim.setPosition(this.realX, this.realY - this.character.getHeight());
                        this.effectAnim.setText(text);
                    }
                    this.effectAnim.update();
                    if (this.effectAnim.isFinished()) {
                        this.effectAnim = null;
                        finished = true;
                    }
                    else {
                        finished = false;
                    }
                }
                // Only a finished animation removes the head entry. An unfinished one simply plays
                // again on the next call.
                if (finished) {
                    this.popupQueue.removeElementAt(0);
                    this.popupsOn = false;
                }
            }
        }
    }
    
    /**
     * Advances every overlay once per call and removes those whose animation has finished.
     */
    public final void updateOverlays() {
        if (this.overlays != null) {
            final Enumeration keys = this.overlays.keys();
            while (keys.hasMoreElements()) {
                final String key = (String)keys.nextElement();
                final Action action = (Action)this.overlays.get(key);
                action.update();
                if (action.isFinished()) {
                    this.overlays.remove(key);
                }
            }
        }
    }
    
    /**
     * Draws only what updateEffects has built. On the first call for a new head no animation
     * exists yet, so nothing but npcAni and the marker appears.
     */
    public final void drawEffects(final Painter painter) {
        if (!this.popupsOn) {
            return;
        }
        if (this.npcAni != null) {
            this.npcAni.paint(painter, this.realX, this.realY);
        }
        if (this.popupQueue != null && this.popupQueue.size() > 0 && this.currentPopup != null) {
            // Marker flag "1" adds the battle marker image 20 px above the character's top.
            if (Integer.parseInt(this.currentPopup[2]) == 1) {
                final int y = this.character.getPixelY() - this.character.getHeight() - 20;
                Draw.drawImage(painter, Battle.markerImage, 0, this.character.getPixelX(), y, 3);
            }
            // The value decides which animation to draw, using the same three-way split as
            // updateEffects.
            final int value = Integer.parseInt(this.currentPopup[1]);
            if ("hp".equals(this.currentPopup[0])) {
                if (value == 0) {
                    if (this.healAnim != null) {
                        this.healAnim.draw(painter);
                    }
                }
                else if (value > 0) {
                    if (this.hpGainAnim != null) {
                        this.hpGainAnim.draw(painter);
                    }
                }
                else {
                    if (this.hpLossAnim != null) {
                        this.hpLossAnim.draw(painter);
                    }
                }
            }
            else {
                if (this.effectAnim != null) {
                    this.effectAnim.draw(painter);
                }
            }
        }
    }
    
    /**
     * Appends one step by copying into an array one longer. For example, [3,5] plus 7 gives a new
     * array [3,5,7]; a null history becomes [7].
     */
    public final void addStep(final int step) {
        final int[] stepHistory;
        if (this.stepHistory == null) {
            stepHistory = new int[] { step };
        }
        else {
            final int[] grown = new int[1 + this.stepHistory.length];
            System.arraycopy(this.stepHistory, 0, grown, 0, this.stepHistory.length);
            grown[-1 + grown.length] = step;
            stepHistory = grown;
        }
        this.stepHistory = stepHistory;
    }
    
    /**
     * No-op in this class; hasState reports false for every state.
     */
    public void enterState(final int state) {
    }
    
    public boolean hasState(final int state) {
        return false;
    }
    
    /**
     * Copies the record, facing, stateA to stateD, stateF and stepHistory into the target, or into
     * a new Entity when the target is null. The four queues and stepHistory are shared by
     * reference, not duplicated; the other fields keep the target's values.
     */
    public Entity copyTo(Entity entity) {
        if (entity == null) {
            entity = new Entity();
        }
        super.copy(entity);
        entity.facing = this.facing;
        entity.stateA = this.stateA;
        entity.stateB = this.stateB;
        entity.stepHistory = this.stepHistory;
        entity.stateC = this.stateC;
        entity.stateD = this.stateD;
        entity.stateF = this.stateF;
        entity.menuQueue = this.menuQueue;
        entity.queueB = this.queueB;
        entity.queueC = this.queueC;
        entity.queueD = this.queueD;
        return entity;
    }
    
    /**
     * The overlay map is created on first use; later updateOverlays and drawOverlays calls play
     * the action.
     */
    public final void putOverlay(final String key, final Action action) {
        if (this.overlays == null) {
            this.overlays = new IndexedMap();
        }
        this.overlays.put(key, action);
    }
    
    public final void removeOverlay(final String key) {
        if (this.overlays == null) {
            this.overlays = new IndexedMap();
        }
        this.overlays.remove(key);
    }
    
    /**
     * Each overlay is painted at the character's current pixel position, in the map's key order.
     */
    public final void drawOverlays(final Painter painter) {
        if (this.overlays != null) {
            final Enumeration keys = this.overlays.keys();
            while (keys.hasMoreElements()) {
                final String key = (String)keys.nextElement();
                ((Action)this.overlays.get(key)).paint(painter, this.character.getPixelX(), this.character.getPixelY());
            }
        }
    }
    
    /**
     * A null or empty text hides the bubble. Otherwise a 120x80 bubble is built: for facing below
     * 9 it uses "btalkr" and sits 80 px left of realX, else "btalkl" at realX. It is placed 35 px
     * above the character's top, and the timer restarts.
     */
    public final void showTalkBubble(final String text) {
        if (text == null || text.equals("")) {
            this.talkBubble = null;
            return;
        }
        final Widget widget = Game.loadWidget((this.facing < 9) ? "btalkr" : "btalkl");
        TextBox2 textBox = null;
        try {
            (this.talkBubble = (Widget)widget.create((Widget)null)).setSize(120, 80);
            MainMIDlet.getInstance();
            this.talkBubble.setLocation((this.facing < 9) ? (this.realX - 80) : this.realX, this.realY - this.character.getHeight() - 35);
            textBox = (TextBox2)this.talkBubble.getChild("txt");
            textBox.setText(text);
            textBox.fitTo(this.talkBubble);
            this.talkTimer = 0;
        }
        catch (Exception ex) {
            // Build failures are logged with the three objects involved, so the log shows which
            // step returned null; the bubble may be left half set up.
            Logger.warn("sSkilN1:" + widget);
            Logger.warn("sSkilN2:" + this.talkBubble);
            Logger.warn("sSkilN3:" + textBox);
        }
    }
    
    /**
     * Same layout as showTalkBubble, but with no exception handling, so a failed widget load
     * reaches the caller.
     */
    public final void showSayBubble(final String text) {
        if (text == null || "".equals(text)) {
            this.sayBubble = null;
            return;
        }
        (this.sayBubble = (Widget)Game.loadWidget((this.facing < 9) ? "btalkr" : "btalkl").create((Widget)null)).setSize(120, 80);
        MainMIDlet.getInstance();
        this.sayBubble.setLocation((this.facing < 9) ? (this.realX - 80) : this.realX, this.realY - this.character.getHeight() - 35);
        final TextBox2 textBox = (TextBox2)this.sayBubble.getChild("txt");
        textBox.setText(text);
        textBox.fitTo(this.sayBubble);
        this.sayTimer = 0;
    }
    
    /**
     * Paints the bubble on 10 calls (timer 0 to 9). The 11th call hides it through
     * showTalkBubble(""). Later calls then return early because the bubble is null.
     */
    public final void drawTalkBubble(final Painter painter) {
        if (this.talkBubble == null) {
            return;
        }
        if (this.talkTimer < 10) {
            this.talkBubble.paint(painter);
            ++this.talkTimer;
            return;
        }
        if (this.talkTimer == 10) {
            this.showTalkBubble("");
            ++this.talkTimer;
        }
    }
    
    /**
     * Like drawTalkBubble, but visible for 15 calls.
     */
    public final void drawSayBubble(final Painter painter) {
        if (this.sayBubble == null) {
            return;
        }
        if (this.sayTimer < 15) {
            this.sayBubble.paint(painter);
            ++this.sayTimer;
            return;
        }
        if (this.sayTimer == 15) {
            this.showSayBubble("");
            ++this.sayTimer;
        }
    }
    
    /**
     * Takes the arguments menu name, message, animation name and options. It shows that menu with
     * one page per option, runs the script, and returns what the script left in result, or "".
     */
    private Object runGuide(final Script script, final Object[] array) {
        final String menuName = (String)array[0];
        final String message = (String)array[1];
        final String animName = (String)array[2];
        Action action;
        // "" copies the character's own action. A single space gives Action.create(null). Any
        // other name loads "<name>.anmt", and the animation is null if that file is missing.
        if ("".equals(animName)) {
            action = (Action)this.character.getAction().instantiate((AnimTemplate)null, false);
        }
        else if (" ".equals(animName)) {
            action = Action.create((String)null);
        }
        else {
            final Action template = (Action)ImageLoader.instance.load(animName + ".anmt");
            if (template != null) {
                action = (Action)template.instantiate((AnimTemplate)null, false);
            }
            else {
                action = null;
            }
        }
        String[] parts;
        // An empty option string gives no options. For example, "buy=Buy|Leave" gives commands
        // {"buy", null} and labels {"Buy", "Leave"}.
        if ("".equals(array[3])) {
            parts = new String[0];
        }
        else {
            parts = DateFormatter.split((String)array[3], '|');
        }
        // Each option is "command=label" or just "label".
        final String[] labels = new String[parts.length];
        final String[] commands = new String[parts.length];
        for (int length = parts.length, i = 0; i < length; ++i) {
            final String[] pair = DateFormatter.split(parts[i], '=');
            if (pair.length == 2) {
                commands[i] = pair[0];
                labels[i] = pair[1];
            }
            else {
                commands[i] = null;
                labels[i] = pair[0];
            }
        }
        final Attributes attributes = new Attributes();
        attributes.put("anmt", action);
        attributes.put("mess", message);
        attributes.put("script", script);
        final Menu menu = (Menu)MainMIDlet.loadScreen(menuName, null);
        attributes.applyTo(menu, true);
        final ItemList itemList = (ItemList)menu.getChild("meli");
        Page page = null;
        if (itemList != null) {
            itemList.clear();
            // Each option page carries its own action string. A null command becomes the text
            // "null" in "ntguide(null,this.datapd)" through string concatenation.
            for (int j = 0; j < commands.length; ++j) {
                final Page optionPage = (Page)itemList.add(attributes);
                optionPage.setText(labels[j]);
                optionPage.setAction("ntguide(" + commands[j] + ",this.datapd)");
                if (page == null) {
                    page = optionPage;
                }
            }
        }
        MainMIDlet.show(menu);
        // The guide manager is started only when at least one option page exists.
        if (page != null) {
            GuideManager.init();
        }
        // The script runs after the menu is shown, and result is read only after it returns.
        script.run();
        final Object result = this.result;
        this.result = null;
        return (result != null) ? result : "";
    }
    
    @Override
    public final Object onAction(final Script script, final Object command, final Object[] array) {
        Object result = null;
        // "say" opens the dialogue screen. It works like runGuide, and adds a speaker name, the
        // "nsay" screen family and the script's data on each option.
        if ("say".equals(command)) {
            try {
                Object[] sayArgs;
                // A single argument is the message alone: the speaker is empty (so this entity's
                // name is used), the animation is "" and there are no options.
                if (array.length == 1) {
                    sayArgs = new Object[] { "", (String)array[0], "", "" };
                }
                else {
                    sayArgs = array;
                }
                final String rawName = (String)sayArgs[0];
                String speaker;
                if ("".equals(rawName)) {
                    speaker = this.getName();
                }
                else if (rawName.indexOf("{rl.name}") != -1) {
                    speaker = DateFormatter.replace(rawName, "{rl.name}", Player.instance.getName());
                }
                else {
                    speaker = rawName;
                }
                final String message = (String)sayArgs[1];
                final String animName = (String)sayArgs[2];
                Action action;
                if ("".equals(animName)) {
                    action = (Action)this.character.getAction().instantiate((AnimTemplate)null, false);
                }
                else if (" ".equals(animName)) {
                    action = Action.create((String)null);
                }
                else if ("{rl.cht}".equals(animName)) {
                    action = (Action)Player.instance.character.getAction().instantiate((AnimTemplate)null, false);
                }
                else {
                    action = (Action)ImageLoader.instance.get(animName + ".anmt").instantiate((AnimTemplate)null, false);
                }
                String[] parts;
                if ("".equals(sayArgs[3])) {
                    parts = new String[0];
                }
                else {
                    parts = DateFormatter.split((String)sayArgs[3], '|');
                }
                final String[] labels = new String[parts.length];
                final String[] commands = new String[parts.length];
                for (int length = parts.length, i = 0; i < length; ++i) {
                    final String[] pair = DateFormatter.split(parts[i], '=');
                    if (pair.length == 2) {
                        commands[i] = pair[0];
                        labels[i] = pair[1];
                    }
                    else {
                        commands[i] = null;
                        labels[i] = pair[0];
                    }
                }
                final Attributes attributes = new Attributes();
                attributes.put("taker", speaker);
                attributes.put("anmt", action);
                attributes.put("mess", message);
                attributes.put("script", script);
                Menu menu = (Menu)MainMIDlet.loadScreen("nsay", null);
                // With options, the child menu named "nsay" plus the option count is used. For
                // example, two options select "nsay2".
                if (commands.length != 0) {
                    menu = menu.getMenu(new StringBuffer("nsay").append(commands.length).toString());
                }
                MainMIDlet.getInstance();
                attributes.applyTo(menu, true);
                final ItemList itemList = (ItemList)menu.getChild("meli");
                Page page = null;
                if (itemList != null) {
                    itemList.clear();
                    for (int j = 0; j < commands.length; ++j) {
                        // Option pages are built from the script's data, not from the attributes;
                        // the speaker, animation and message are applied to the menu only.
                        final Page optionPage = (Page)itemList.add(script.getData());
                        optionPage.setText(labels[j]);
                        optionPage.setAction("slrply(" + commands[j] + ",this.datapd)");
                        if (page == null) {
                            page = optionPage;
                        }
                    }
                }
                // Menus that have an "nnext" child hide their "mess" text box.
                if (menu.getChild("nnext") != null) {
                    final TextBox2 messageBox = (TextBox2)menu.getChild("mess");
                    if (messageBox != null) {
                        messageBox.setVisible(false);
                    }
                }
                menu.getScreen().setVisible(false);
                ClientCommandHandler.refreshTaskScreen();
                ClientCommandHandler.disposeScreens();
                MainMIDlet.show(menu);
                Game.getInstance().refresh();
                NpcFrameTask.attach(menu);
                Widget guideTarget;
                // The guide target is the first option page when there is one. Otherwise it is the
                // "ntsay" child, if present. GuideManager.init runs only when one of the two
                // exists.
                if (page != null || (guideTarget = menu.getChild("ntsay")) == null) {
                    guideTarget = page;
                }
                if (guideTarget != null) {
                    GuideManager.init();
                }
                script.run();
                final Object scriptResult = this.result;
                this.result = null;
                if (scriptResult == null) {
                    result = "";
                }
                else {
                    result = scriptResult;
                }
            }
            catch (Exception ex) {
                // Any failure while building or running the dialogue is logged and makes the
                // action return null.
                Logger.error(this.getName() + " onSayScriptAction(" + script + "," + command + "," + DateFormatter.join(array) + ")", ex);
                result = null;
            }
        }
        else if ("guide".equals(command)) {
            result = this.runGuide(script, array);
        }
        else if ("guidentask".equals(command)) {}
        else if ("gettask".equals(command)) {
            NpcFrameTask.sendTaskGet((TaskRecord)script.getData());
        }
        else if ("paytask".equals(command)) {
            NpcFrameTask.instance.acceptTask((TaskRecord)script.getData());
        }
        else if ("replytask".equals(command)) {
            // Sends the task id and the reply text (array[0]) in a packet with header bytes 8 and
            // 9.
            Entity.sharedContext.createPacket((byte)8, (byte)9).writeInt(((TaskRecord)script.getData()).getId()).writeString((String)array[0]).send();
        }
        else if ("go".equals(command)) {
            // The arguments are joined back into "go(a,b,...)" text and dispatched as a parsed
            // command.
            Game.dispatch(Game.parseCommand("go(" + DateFormatter.join(array, ",") + ")", null));
        }
        else if ("sendpt".equals(command)) {
            // array[0] and array[1] give the two header bytes. Each later Integer is written as an
            // int and anything else as its string form. For example, (3, 4, 10, "x") sends header
            // 3,4 followed by int 10 and string "x".
            final Packet packet = Entity.sharedContext.createPacket(((Integer)array[0]).byteValue(), ((Integer)array[1]).byteValue());
            for (int k = 2; k < array.length; ++k) {
                if (array[k] instanceof Integer) {
                    packet.writeInt(((Integer)array[k]).intValue());
                }
                else {
                    packet.writeString(array[k].toString());
                }
            }
            packet.send();
        }
        else if ("selnmenu".equals(command)) {
            // Sends the two integer arguments in a packet with header bytes 14 and 5.
            Entity.sharedContext.createPacket((byte)14, (byte)5).writeInt(((Integer)array[0]).intValue()).writeInt(((Integer)array[1]).intValue()).send();
        }
        else if ("onmess".equals(command)) {
            Game.dispatch(Game.parseCommand((String)array[0], null));
        }
        else if ("anmtplay".equals(command)) {
            // Arguments are animation name, delay and message. A missing animation shows the
            // message dialog at once, if there is a message. Otherwise the "anmtp" screen plays
            // the animation, and timer 8192 shows the message after the delay.
            final Action animation = (Action)ImageLoader.instance.get((String)array[0]);
            final int delay = (int)array[1];
            this.anmtMessage = (String)array[2];
            if (animation == null) {
                if (!"".equals(this.anmtMessage) && this.anmtMessage != null) {
                    MainMIDlet.showDialog(this.anmtMessage, new String[] { "Quay l\u1ea1i" }, new String[] { "close" });
                }
            }
            else {
                final Menu animationMenu = (Menu)MainMIDlet.loadScreen("anmtp", null);
                animationMenu.setTimeout(delay);
                ((Board)animationMenu.getChild("anmt")).setAction(animation);
                MainMIDlet.show(animationMenu);
                Scheduler.instance.schedule(this, 8192, delay);
            }
        }
        else if ("anmtplays".equals(command)) {
            // The animation is restarted from frame 0 before it is shown on the "anmtps" screen.
            // Timer 8193 closes that screen after the delay.
            final Action animation = (Action)ImageLoader.instance.get((String)array[0]);
            if (animation != null) {
                animation.setFrame(0);
            }
            final int delay = (int)array[1];
            final boolean ownRole = (int)array[2] == Player.instance.getId();
            // Without an open "risk" screen nothing is shown, and null is returned at once.
            if (MainMIDlet.findScreen("risk") == null) {
                return null;
            }
            // When array[2] is the player's own id and the "rlpg" screen is open, a "!back"
            // command is dispatched before the animation screen opens.
            if (ownRole && MainMIDlet.findScreen("rlpg") != null) {
                Game.dispatch(new Command("!back"));
            }
            if (animation != null) {
                final Widget screen = MainMIDlet.loadScreen("anmtps", null);
                ((Board)screen.getChild("anmt")).setAction(animation);
                MainMIDlet.show(screen);
                Scheduler.instance.schedule(this, 8193, delay);
            }
        }
        return result;
    }
    
    @Override
    public final boolean onTimer(final int eventId) {
        boolean handled = false;
        if (eventId == 8192) {
            if (!"".equals(this.anmtMessage) && this.anmtMessage != null) {
                MainMIDlet.showDialog(this.anmtMessage, new String[] { "Quay l\u1ea1i" }, new String[] { "close" });
            }
            handled = true;
        }
        else if (eventId == 8193) {
            final Widget screen = MainMIDlet.findScreen("anmtps");
            if (screen != null) {
                screen.close();
            }
            handled = true;
        }
        return handled;
    }
    
    @Override
    public final void setLong(final String key, final long value) {
        super.setLong(key, value);
        // Changing either exp value raises a change event for the derived "cbexp" key.
        if ("mxexp".equals(key) || "exp".equals(key)) {
            this.notifyChanged("cbexp");
        }
    }
    
    @Override
    public void setInt(final String key, final int value) {
        // The stored value is written before the event, so listeners reading "cbhp" or "cbmp"
        // already get the new ratio.
        super.setInt(key, value);
        if ("maxhp".equals(key) || "hp".equals(key)) {
            this.notifyChanged("cbhp");
        }
        else if ("maxmp".equals(key) || "mp".equals(key)) {
            this.notifyChanged("cbmp");
        }
    }
    
    @Override
    public final void stopTask(final int n) {
    }
    
    @Override
    public boolean handlePacket(final Packet packet) {
        return false;
    }
    
    @Override
    public final boolean handleOtherPacket(final Packet packet) {
        return false;
    }
    
    /**
     * Draws the shadow and the name at the painter's origin, then the quest icon at the
     * character's height. The icon advances one step on each paint, and the method returns false.
     */
    @Override
    public boolean paint(final Painter painter) {
        Draw.drawImage(painter, Entity.shadowImage, 0, 0, 0, 3);
        final String name = this.getName();
        final int nameY = -this.character.getHeight();
        MainMIDlet.getInstance();
        Draw.drawText(painter, name, 0, nameY, 33, 16777215, 0, 40);
        if (this.questIcon != null) {
            this.questIcon.update();
            this.questIcon.paint(painter, 0, -this.character.getHeight());
        }
        return false;
    }
    
    @Override
    public boolean handleCommand(final Object command, final Object[] array) {
        boolean handled = false;
        // "stepnpc" opens the NPC menu and counts as handled even if showNpcMenu declines, for
        // example during a battle.
        if ("stepnpc".equals(command)) {
            this.showNpcMenu();
            handled = true;
        }
        return handled;
    }
    
    /**
     * Replaces all menu entries with the count and entries read from the stream, then sets the
     * task icon from the "icon" value. Errors are logged and may leave the previous entries in
     * place.
     */
    public final synchronized void readMenuData(final DataInputStream dataInputStream) {
        try {
            this.menuEntries = readMenus(dataInputStream.readByte(), dataInputStream);
            this.setTaskIcon(this.getString("icon"));
        }
        catch (Exception ex) {
            Logger.error(this.getName() + ",Entity.initMenu", ex);
        }
    }
    
    /**
     * Builds a fresh, non-cancelable "pplt" screen with one page per menu entry. The result is
     * true whenever the screen loaded, even with no entries. An exception part way through leaves
     * the pages added so far.
     */
    public final synchronized boolean buildNpcMenu() {
        if (this.npcMenu != null) {
            this.npcMenu = null;
        }
        this.npcMenu = (Menu)MainMIDlet.loadScreen("pplt", new Attributes());
        this.npcMenu.setCancelable(false);
        int i = 0;
        try {
            while (i < this.menuEntries.length) {
                final Vector vector = this.menuEntries[i];
                final ItemList itemList = (ItemList)this.npcMenu.getChild("nmenu");
                final Attributes attributes = new Attributes();
                final int entryId = (int)vector.elementAt(1);
                attributes.put("id", entryId);
                attributes.put("txt", (String)vector.elementAt(2));
                attributes.put("npc", (Object)this);
                final String type = (String)vector.elementAt(0);
                // A "task" entry gets a TaskRecord with the entry's task id, name and state. Its
                // icon is chosen by state: "over" gets "ui_npcm_wh", any other state "ui_npcm_gt".
                if ("task".equals(type)) {
                    final Record record = new TaskRecord();
                    record.setInt("id", (int)vector.elementAt(3));
                    record.setString("name", (String)vector.elementAt(4));
                    final String state = (String)vector.elementAt(5);
                    record.setString("state", state);
                    record.setLoading(false);
                    attributes.put("task", (Object)record);
                    attributes.put("icon", "over".equals(state) ? "ui_npcm_wh.cpng" : "ui_npcm_gt.cpng");
                }
                else if ("talk".equals(type)) {
                    this.talkScript = new Script(this.getName(), (String)vector.elementAt(3), this);
                    this.talkScript.setTarget(this);
                }
                else if ("cscpt".equals(type)) {
                    final Script script = new Script(this.getName(), (String)vector.elementAt(3), this);
                    script.setTarget(this);
                    attributes.put("cscpt", script);
                }
                final Page page = (Page)itemList.add(attributes);
                page.itemId = entryId;
                // Every page's action names the entry type, so "slmenu(task,this.datapd)" and so
                // on are handled by the command side.
                page.setAction("slmenu(" + type + ",this.datapd)");
                ++i;
            }
        }
        catch (Exception ex) {
            Logger.error("getNpeMenuPop-->" + this.menuEntries + "," + i + "  ", ex);
        }
        return this.npcMenu != null;
    }
    
    /**
     * Screens are refreshed and disposed first, even when a battle is running. During a battle, no
     * menu is built and the result is false.
     */
    public final synchronized boolean showNpcMenu() {
        ClientCommandHandler.refreshTaskScreen();
        ClientCommandHandler.disposeScreens();
        try {
            if (Battle.instance != null) {
                return false;
            }
            MainMIDlet.getInstance();
            this.buildNpcMenu();
            if (this.npcMenu != null) {
                // Records this entity as the active NPC before the menu is shown.
                ClientCommandHandler.activeNpc = this;
                MainMIDlet.show(this.npcMenu);
                return true;
            }
        }
        catch (Exception ex) {
            Logger.error("Entity.showNpcMenu", ex);
        }
        return false;
    }
    
    // Each entry holds type, id and label, followed by the data of its type.
    private static Vector[] readMenus(final byte count, final DataInputStream dataInputStream) throws IOException {
        // The count is a signed byte, so at most 127 entries. A negative count makes the
        // allocation throw, and callers log it.
        final Vector[] menus = new Vector[count];
        for (int i = 0; i < count; ++i) {
            menus[i] = new Vector();
            // The stream order is id, label, type, but each Vector stores type, id, label, which
            // is the index order used by buildNpcMenu and removeMenu.
            final int id = dataInputStream.readInt();
            final String label = dataInputStream.readUTF();
            final String type = dataInputStream.readUTF();
            menus[i].addElement(type);
            menus[i].addElement(new Integer(id));
            menus[i].addElement(label);
            // "task" adds task id, name and state; "talk" and "cscpt" add one script string each.
            // Any other type reads no further fields.
            if ("task".equals(type)) {
                final int taskId = dataInputStream.readInt();
                final String taskName = dataInputStream.readUTF();
                final String taskState = dataInputStream.readUTF();
                menus[i].addElement(new Integer(taskId));
                menus[i].addElement(taskName);
                menus[i].addElement(taskState);
            }
            else if ("talk".equals(type)) {
                menus[i].addElement(dataInputStream.readUTF());
            }
            else if ("cscpt".equals(type)) {
                menus[i].addElement(dataInputStream.readUTF());
            }
        }
        return menus;
    }
    
    /**
     * Replaces the whole queue with this single entry and drops any popup in progress. The entry
     * waits until setPopupsOn(true).
     */
    public final void setPopup(final String[] entry) {
        if (this.popupQueue == null) {
            this.popupQueue = new Vector();
        }
        this.popupsOn = false;
        this.hpLossAnim = (this.hpGainAnim = (this.effectAnim = (this.healAnim = null)));
        this.currentPopup = null;
        this.popupQueue.removeAllElements();
        this.popupQueue.addElement(entry);
    }
    
    /**
     * Lets updateEffects and drawEffects run until the current head entry finishes, which sets the
     * flag back to false.
     */
    public final void setPopupsOn(final boolean on) {
        this.popupsOn = on;
    }
    
    /**
     * Reads exactly one entry and appends it after the existing ones.
     */
    public final synchronized void addMenus(final DataInputStream dataInputStream) {
        try {
            final Vector[] menus = readMenus((byte)1, dataInputStream);
            final Vector[] grown = new Vector[this.menuEntries.length + menus.length];
            System.arraycopy(this.menuEntries, 0, grown, 0, this.menuEntries.length);
            System.arraycopy(menus, 0, grown, this.menuEntries.length, menus.length);
            this.menuEntries = grown;
        }
        catch (Exception ex) {
            Logger.error("Entity.addmiand", ex);
        }
    }
    
    /**
     * Removes only the first entry whose id matches; an unknown id changes nothing. For example,
     * ids [5,8,9] minus 8 give [5,9].
     */
    public final synchronized void removeMenu(final int id) {
        int index = -1;
        for (int i = 0; i < this.menuEntries.length; ++i) {
            if ((int)this.menuEntries[i].elementAt(1) == id) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            final Vector[] remaining = new Vector[this.menuEntries.length - 1];
            System.arraycopy(this.menuEntries, 0, remaining, 0, index);
            System.arraycopy(this.menuEntries, index + 1, remaining, index, this.menuEntries.length - index - 1);
            this.menuEntries = remaining;
        }
    }
    
    /**
     * "" clears the icon, and "ques" and "sigh" load their animations. Any other value, including
     * null, keeps the current icon. Load errors are logged.
     */
    public final void setTaskIcon(final String icon) {
        try {
            if ("".equals(icon)) {
                if (this.questIcon != null) {
                    this.questIcon = null;
                }
            }
            else if ("ques".equals(icon)) {
                this.questIcon = (Action)((Action)ImageLoader.instance.load("question.anmt")).instantiate((AnimTemplate)null, false);
            }
            else if ("sigh".equals(icon)) {
                this.questIcon = (Action)((Action)ImageLoader.instance.load("sigh.anmt")).instantiate((AnimTemplate)null, false);
            }
        }
        catch (Exception ex) {
            Logger.error("setTaskAnimal", ex);
        }
    }
    
    public final void drawName(final Painter painter, final int x, final int y) {
        // The name is lifted by the absolute vertical offset of the current frame, so tall frames
        // push it higher.
        final int abs = Math.abs(this.character.getAction().frame.offsetY);
        // Monsters ("mnst") get their name 15 px above that point. Pets ("pet", "spet", "bpet")
        // and everyone else get it 25 px above, each with their own colour pair.
        if (this.isModule("mnst")) {
            final String name = this.getName();
            MainMIDlet.getInstance();
            Draw.drawText(painter, name, x, y - abs - 15, 17, 1245184, 1496831, 40);
        }
        else {
            final int nameY = y - abs - 25;
            if (this.isModule("pet") || this.isModule("spet") || this.isModule("bpet")) {
                final String name = this.getName();
                MainMIDlet.getInstance();
                Draw.drawText(painter, name, x, nameY, 17, 3830020, 14089314, 40);
            }
            else {
                final String name = this.getName();
                MainMIDlet.getInstance();
                Draw.drawText(painter, name, x, nameY, 17, 70710, 16645882, 40);
            }
        }
    }
    
    // The inner bar is 28 px wide; a living entity always shows at least 2 px.
    public final void drawHpBar(final Painter painter, final int x, final int y) {
        // The bar sits 5 px above the current frame's vertical offset: a 30x7 background, then a
        // 28x5 inner area starting 1 px in.
        final int barY = y - Math.abs(this.character.getAction().frame.offsetY) - 5;
        final int hp = this.getHp();
        final int maxHp = this.getMaxHp();
        final int color = painter.getColor();
        painter.setColor(12566193);
        painter.fillRect(x - 15, barY, 30, 7);
        painter.setColor(15073297);
        painter.fillRect(x - 15 + 1, barY + 1, 28, 5);
        int fill;
        // For example, hp 50 of 100 fills 14 px. hp 5 of 100 scales to 1 and is raised to 2. hp 0
        // or below draws 1 px. hp at or above max fills all 28.
        final int scaled = fill = ((hp < maxHp) ? (hp * 28 / maxHp) : 28);
        if (hp <= 0) {
            fill = 1;
        }
        else if (scaled <= 2) {
            fill = 2;
        }
        painter.setColor(16765737);
        painter.fillRect(x - 15 + 1, barY + 1, fill, 5);
        painter.setColor(4063534);
        painter.drawRect(x - 15 + 1, barY + 1, 27, 4);
        // The caller's colour is put back after drawing.
        painter.setColor(color);
    }
    
    @Override
    public final String getTaskName() {
        // The name combines a fixed prefix with the entity's name.
        return "EntityTask " + this.getName();
    }
}
