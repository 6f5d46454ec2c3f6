/*
 * Runs a step-by-step guide: handleCommand maps action ids to popups, screen changes, battle
 * actions and server requests. Most ids stand alone, but "go" picks its step from a guid name in
 * params[0]. The shared singleton keeps one flag, guideActive, which some steps set and others
 * clear. handlePacket acts only on message 1546 while that flag is true; it then clears the flag,
 * forwards the message to SkillFrame.instance and shows popup guid32. The "gdxxjn" step sends a
 * request with this object as its listener, so the reply comes back through handlePacket. Each
 * handled command or packet returns true, and anything else returns false.
 */
package unnamed;

import com.ea.product.GameCommandListener;
import com.ea.product.MainMIDlet;

public final class GuideManager implements GameCommandListener, PacketListener, CommandHandler, SceneNames {
    /**
     * Public and mutable, so any assignment elsewhere replaces the object that getInstance hands
     * out.
     */
    public static GuideManager instance;
    /**
     * Captured once when this class is initialised, so a later reassignment of
     * MainMIDlet.packetBuilder is not seen here.
     */
    public static PacketBuilder packetBuilder = MainMIDlet.packetBuilder;
    /**
     * While true, handlePacket reacts to message 1546; action handlers set and clear it around
     * the guide steps.
     */
    public boolean guideActive;

    /**
     * Creates the instance on the first call, and later calls return that same object.
     */
    public static GuideManager getInstance() {
        if (instance == null) {
            instance = new GuideManager();
        }
        return instance;
    }

    // Nothing to set up.
    public static void init() {
    }

    @Override
    public final boolean handlePacket(Packet message) {
        // Stays false unless a 1546 message arrives while the guide flag is set.
        boolean processed = false;
        
        if (this.guideActive) {
            switch (message.getCommand()) {
                case 1546:
                    // Cleared before forwarding, so a second 1546 is ignored until some step sets
                    // the flag again.
                    this.guideActive = false;
                    // SkillFrame gets the message before the popup is shown.
                    SkillFrame.instance.handlePacket(message);
                    MainMIDlet.showPopup("guid32", null);
                    processed = true;
                    break;
                    
                default:
                    break;
            }
        }
        
        return processed;
    }

    @Override
    public final boolean handleOtherPacket(Packet message) {
        // Declines every packet that comes through this path.
        return false;
    }

    @Override
    public final boolean handleCommand(Object actionId, Object[] params) {
        boolean processed = false;
        
        // "guideAction" is consumed without any effect.
        if ("guideAction".equals(actionId)) {
            processed = true;
        } else {
            // params[0] is read only when actionId is "go", because && stops early for other ids.
            // For "go", params must therefore be non-null and non-empty.
            if ("go".equals(actionId) && "guid2".equals(params[0])) {
                this.guideActive = true;
                MainMIDlet.showPopup("guid21", null);
                processed = true;
            } else if ("go".equals(actionId) && "guid3".equals(params[0])) {
                MainMIDlet.showPopup("guid31", null);
                processed = true;
            } else if ("go".equals(actionId) && "guid4".equals(params[0])) {
                // Without a running battle, guid4 sets no guide mode and shows no popup, but the
                // command still counts as processed.
                if (Battle.instance != null) {
                    Battle.instance.setGuideMode(true);
                    MainMIDlet.showPopup("guid41", null);
                }
                processed = true;
            } else if ("go".equals(actionId) && "guid5".equals(params[0])) {
                this.guideActive = true;
                MainMIDlet.showPopup("guid51", null);
                processed = true;
            } else if ("go".equals(actionId) && "guid6".equals(params[0])) {
                this.guideActive = true;
                MainMIDlet.showPopup("guid61", null);
                processed = true;
            } else if ("go".equals(actionId) && "guid7".equals(params[0])) {
                this.guideActive = true;
                MainMIDlet.showPopup("guid71", null);
                processed = true;
            } else if ("gdmn1".equals(actionId)) {
                MainMIDlet.showPopup("guid22", null);
                processed = true;
            } else if ("gdmn2".equals(actionId)) {
                MainMIDlet.showPopup("guid23", null);
                processed = true;
            } else if ("gdmn3".equals(actionId)) {
                MainMIDlet.showPopup("guid24", null);
                processed = true;
            } else if ("gdrlif".equals(actionId)) {
                MainMIDlet.openScreen("rlif", Player.instance);
                MainMIDlet.showPopup("guid25", null);
                processed = true;
            } else if ("gdupgrd".equals(actionId)) {
                // Clears the flag before sending request 2/5, so a later 1546 no longer triggers
                // guid32.
                this.guideActive = false;
                packetBuilder.createPacket((byte)2, (byte)5).send();
                processed = true;
            } else if ("gdxxjn".equals(actionId)) {
                // Set before sending so the reply, delivered to this listener, passes the
                // guideActive check in handlePacket.
                this.guideActive = true;
                // The request is built, given its listener and only then sent, so the reply can
                // reach handlePacket.
                Packet request = packetBuilder.createPacket((byte)6, (byte)10);
                request.listener = this;
                request.send();
                processed = true;
            } else if ("gdmm1".equals(actionId)) {
                // Passes "0" as the study argument to SkillFrame, then shows guid33.
                SkillFrame.instance.handleCommand("stud", new String[]{"0"});
                MainMIDlet.showPopup("guid33", null);
                processed = true;
            } else if ("gdxxxf".equals(actionId)) {
                SkillFrame.instance.handleCommand("stuxf", null);
                processed = true;
            } else if ("gduskil".equals(actionId)) {
                // Relies on both BattleScreenHandler.instance and Battle.instance existing. The
                // "rome" child is activated before the skill menu opens.
                BattleScreenHandler.instance.getBattleScene().getChild("rome").activate();
                Battle.instance.showSkillMenu();
                MainMIDlet.showPopup("guid42", null);
                processed = true;
            } else if ("gduesk".equals(actionId)) {
                BattleScreenHandler.exitBattle();
                MainMIDlet.showPopup("guid43", null);
                processed = true;
            } else if ("gdskiatt".equals(actionId)) {
                if (Battle.instance != null) {
                    // Sends the same key event as "gdpatt" further down, but here only when a
                    // battle exists.
                    Battle.instance.onKey(0, (byte)10, 16);
                }
                // guid44 is shown only when the player has a deployed pet. The battle action above
                // runs independently of this check.
                if (Player.instance.getDeployedPet() != null) {
                    MainMIDlet.showPopup("guid44", null);
                }
                processed = true;
            } else if ("gdatt".equals(actionId)) {
                // Activates the "peme" child, sends an attack action and then shows guid45. Like
                // "gduskil", this step does no null check on the battle.
                BattleScreenHandler.instance.getBattleScene().getChild("peme").activate();
                Battle.instance.sendAction(Battle.ATTACK);
                MainMIDlet.showPopup("guid45", null);
                processed = true;
            } else if ("gdpatt".equals(actionId)) {
                // Unlike "gdskiatt", this step neither checks Battle.instance nor shows a popup.
                Battle.instance.onKey(0, (byte)10, 16);
                processed = true;
            } else if ("gd52".equals(actionId)) {
                MainMIDlet.showPopup("guid52", null);
                processed = true;
            } else if ("gd53".equals(actionId)) {
                MainMIDlet.showPopup("guid53", null);
                processed = true;
            } else if ("gdskil".equals(actionId)) {
                SkillFrame.instance.handleCommand("go", new String[]{"skll"});
                MainMIDlet.showPopup("guid54", null);
                processed = true;
            } else if ("gd55".equals(actionId)) {
                SkillFrame.instance.handleCommand("menu", new String[]{"rosk"});
                MainMIDlet.showPopup("guid55", null);
                processed = true;
            } else if ("use".equals(actionId)) {
                // Hands "use" on to SkillFrame and then ends the flag's active period.
                SkillFrame.instance.handleCommand("use", null);
                this.guideActive = false;
                processed = true;
            } else if ("gd62".equals(actionId)) {
                MainMIDlet.showPopup("guid62", null);
                processed = true;
            } else if ("gd63".equals(actionId)) {
                MainMIDlet.showPopup("guid63", null);
                processed = true;
            } else if ("gd64".equals(actionId)) {
                MainMIDlet.showPopup("guid64", null);
                processed = true;
            } else if ("gd64e".equals(actionId)) {
                // Sends the controller to the "rlpg" screen and clears the flag, which closes the
                // sequence started by guid6.
                GameController.instance.handleCommand("go", new String[]{"rlpg"});
                this.guideActive = false;
                processed = true;
            } else if ("gd72".equals(actionId)) {
                MainMIDlet.showPopup("guid72", null);
                processed = true;
            } else if ("gd73".equals(actionId)) {
                MainMIDlet.showPopup("guid73", null);
                processed = true;
            } else if ("gd74".equals(actionId)) {
                MainMIDlet.showPopup("guid74", null);
                processed = true;
            } else if ("gobg".equals(actionId)) {
                // Request 2/23 carries seven byte values, written in this order before send; the
                // flag is cleared right after.
                packetBuilder.createPacket((byte)2, (byte)23).writeByte(80).writeByte(80).writeByte(80).writeByte(80).writeByte(60).writeByte(1).writeByte(1).send();
                this.guideActive = false;
                
                // The "opmn" screen is activated only if findScreen returns one, so a null result
                // skips that step.
                Widget component = MainMIDlet.findScreen("opmn");
                if (component != null) {
                    component.activate();
                }
                processed = true;
            }
        }
        
        // True for every id matched above and false for any other id, which leaves the flag
        // unchanged.
        return processed;
    }
}
