/*
 * Holds one task whose objectives, task points, hand-in points and awards arrive as ListRef
 * children. getProperty("desc") renders them as tagged text with findw and fbfly links, and every
 * other key falls through to Record. The script view is fetched lazily: getView sends request (8,
 * 8) with this task as listener, and handlePacket installs a Script bound to Player.instance when
 * command 0x808 returns. updateProgress writes a count into the matching destination's fnum, which
 * the description shows against num.
 */
package unnamed;

import com.ea.product.MainMIDlet;

//************************************************************* 任務系統 ************************************************************
public final class TaskRecord extends Record implements
        com.ea.product.GameCommandListener, PacketListener, SceneNames {
    /**
     * Set by static initialisation, so it holds whatever MainMIDlet.packetBuilder was when this
     * class was first initialised.
     */
    public static PacketBuilder sender = MainMIDlet.packetBuilder;
    public Script view;

    @Override
    public final Record copy(Record record) {
        if (record == null) record = new TaskRecord();
        return super.copy(record);
    }

    /**
     * Sets fnum on the first destination whose type and id both match, then stops; a null type or
     * no match changes nothing.
     */
    public final void updateProgress(String type, int id, int num) {
        if (type == null) return;
        ListNode node = getDestinations().first();
        Record destination;
        while (node != null) {
            destination = (Record) node;
            if (type.equals(destination.getType()) && id == destination.getInt("id")) {
                destination.setInt("fnum", num);
                break;
            }
            node = node.next();
        }
    }

    @Override
    public final boolean handlePacket(Packet packet) {
        boolean handled = false;
        switch (packet.getCommand()) {
            case 0x808:
                String script = packet.readString();
                if (view != null && script == null) {
                    view.setTarget(null);
                    view = null;
                } else {
                    view = new Script(getName(), script, this);
                    view.setTarget(Player.instance);
                }
                refreshView();
                handled = true;
        }
        return handled;
    }

    @Override
    public final Object getProperty(String key) {
        Object result;
        // Sections follow in a fixed order: objectives, description, hand-in points, fixed awards,
        // choice awards and, when beac is set, a beacon link.
        if ("desc".equals(key)) {
            StringBuffer sb = new StringBuffer();
            sb.append(getName()).append("<br/>");
            sb.append("[M\u1ee5c ti\u00eau nhi\u1ec7m v\u1ee5]:");
            //寻物任务
            LinkedList dests = getDestinations();
            LinkedList points = getTaskPoints();
            ListNode dest = dests.first();
            Record entry;
            while (dest != null) {
                entry = (Record) dest;
                // Each destination looks for the task point with the same name; a match turns its
                // progress into a green findw link to that point's cmpid, cmpx and cmpy. Progress
                // runs name, fnum, a slash and num together: name Wolf, fnum 3 and num 10 give
                // Wolf3/10.
                ListNode match = points.first();
                Record taskPoint;
                String progress;
                while (match != null) {
                    taskPoint = (Record) match;
                    if (entry.getName().equals(taskPoint.getName())) break;
                    match = match.next();
                }
                progress = new StringBuffer().append(entry.getName())
                        .append(entry.getString("fnum")).append("/")
                        .append(entry.getString("num")).toString();
                if (match != null) {
                    taskPoint = (Record) match;
                    sb.append(DateFormatter.wrapTag(progress, "a",
                            new String[]{
                                    "href",
                                    new StringBuffer().append("findw(").append(
                                            taskPoint.getInt("cmpid"))
                                            .append(",").append(
                                            taskPoint.getInt("cmpx"))
                                            .append(",").append(
                                            taskPoint.getInt("cmpy"))
                                            .append(")").toString(), "ct", "cgreen"}));
                } else {
                    sb.append(new StringBuffer().append(entry.getName()).append(
                            entry.getString("fnum")).append("/").append(
                            entry.getString("num")).toString());
                }
                sb.append("  ");
                dest = dest.next();
            }
            sb.append("<br/>");
            sb.append("[Miêu tả]:").append(getString("desc")).append("<br/>");
            sb.append("<br/>");
            sb.append("[Trả nhiệm vụ]:");
            //交任务的NPC位置
            ListNode point = getFixedPoints().first();
            while (point != null) {
                entry = (Record) point;
                int mapId = entry.getInt("mapid");
                String mapName = entry.getString("mname");
                int npcId = entry.getInt("npcid");
                String npcName = entry.getString("nname");
                int npcX = entry.getInt("npcx");
                int npcY = entry.getInt("npcy");
                String cmd = new StringBuffer().append("findw(").append(mapId)
                        .append(",").append(npcX).append(",").append(npcY)
                        .append(")").toString();
                String mapLink = DateFormatter.wrapTag(mapName, "a", new String[]{"href",
                        cmd, "ct", "cblue"});
                String npcLink = DateFormatter.wrapTag(npcName, "a", new String[]{"href",
                        cmd, "ct", "cgreen"});
                sb.append(mapLink).append(" c\u1ee7a ").append(npcLink);
                point = point.next();
            }
            sb.append("<br/>");
            sb.append("[Phần thưởng]:");
            ListRef awds = (ListRef) getChild("awds");
            ListNode awd = awds.getList().first();
            entry = null;
            // state records whether an entry has been written, so the separator comes before every
            // entry but the first: awards A x1 and B x2 give Ax1、 Bx2.
            int state = 0;
            while (awd != null) {
                entry = (Record) awd;
                if (state == 0) {
                    state = 1;
                } else if (state == 1) {
                    sb.append("、 ");
                }
                sb.append(entry.getName()).append("x")
                        .append(entry.getInt("num"));
                awd = awd.next();
            }
            sb.append("<br/>");
            //可获得的奖励
            LinkedList awdc = getAwardCandidates();
            // The heading appears only when candidates exist; the entries use the same separator
            // scheme.
            if (awdc.size() > 0) sb.append("[Chọn phần thưởng]： ");
            awd = awdc.first();
            entry = null;
            state = 0;
            while (awd != null) {
                entry = (Record) awd;
                if (state == 0) {
                    state = 1;
                } else if (state == 1) {
                    sb.append("、 ");
                }
                sb.append(entry.getName()).append("x")
                        .append(entry.getInt("num"));
                awd = awd.next();
            }
            // A nonzero beac byte adds a link whose command is fbfly with this task's id.
            if (getByte("beac") != 0) {
                String beaconLink = "Cờ dẫn đường dịch chuyển";
                beaconLink = DateFormatter.wrapTag(beaconLink, "a", new String[]{"href",
                        new StringBuffer().append("fbfly(").append(getId())
                                .append(")").toString(), "ct", "rwdb"});
                sb.append(beaconLink).append("<br/>");
            }
            result = sb.toString();
        } else {
            result = super.getProperty(key);
        }
        return result;
    }

    public final String getState() {
        return getString("state");
    }

    /** A task whose state is "fin" is finished and can no longer be shared or abandoned. */
    public final boolean isComplete() {
        return "fin".equals(getState());
    }

    @Override
    public final boolean handleOtherPacket(Packet packet) {
        return false;
    }


    /**
     * With no view, sends request (8, 8) carrying the id and state and returns null at once.
     * handlePacket fills view when the reply arrives. Every call made while view is null sends
     * another request.
     */
    public final Script getView() {
        if (view == null) {
            Packet request = sender.createPacket((byte) 8, (byte) 8)
                    .writeInt(getId()).writeString(getString("state"));
            request.listener = this;
            request.send();
        }
        return view;
    }

    /**
     * Goes through getView, so with no view it only sends a request; with a view it turns blocking
     * off.
     */
    public final void refreshView() {
        Script view = getView();
        if (view != null) view.setBlocking(false);
    }

    /**
     * Each list getter casts the named child to ListRef; a missing child makes getList throw
     * NullPointerException.
     */
    public final LinkedList getJumpPoints() {
        return ((ListRef) getChild("jpos")).getList();
    }

    public final LinkedList getFixedPoints() {
        return ((ListRef) getChild("fpos")).getList();
    }

    public final LinkedList getTaskPoints() {
        return ((ListRef) getChild("tkpt")).getList();
    }

    public final LinkedList getDestinations() {
        return ((ListRef) getChild("dsts")).getList();
    }

    public final LinkedList getAwardCandidates() {
        return ((ListRef) getChild("awdc")).getList();
    }
}
