package unnamed;

import com.ea.product.MainMIDlet;

//************************************************************* 任務系統 ************************************************************
public final class TaskRecord extends Record implements
        com.ea.product.GameCommandListener, PacketListener, SceneNames {
    /**
     * Task record whose script view is fetched lazily from the server and rebuilt on each reply.
     */
    public static PacketBuilder defaults = MainMIDlet.packetBuilder;
    public Script view;

    @Override
    public final Record copy(Record obj) {
        if (obj == null) obj = new TaskRecord();
        return super.copy(obj);
    }

    /**
     * Sets fnum on the first destination with matching type and id. A null type or no match
     * changes nothing.
     */
    public final void updateProgress(String type, int id, int num) {
        if (type == null) return;
        ListNode dest = getDestinations().first();
        Record temp;
        while (dest != null) {
            temp = (Record) dest;
            if (type.equals(temp.getType()) && id == temp.getInt("id")) {
                temp.setInt("fnum", num);
                break;
            }
            dest = dest.next();
        }
    }

    @Override
    public final boolean handlePacket(Packet reader) {
        boolean dealt = false;
        switch (reader.getCommand()) {
            // Reply to the view request. A null script detaches and drops an existing view;
            // otherwise a new Script bound to the shared script host replaces it.
            case 0x808:
                String script = reader.readString();
                if (view != null && script == null) {
                    view.setTarget((ScriptHost) null);
                    view = null;
                } else {
                    view = new Script(getName(), script, this);
                    view.setTarget(Player.instance);
                }
                // refreshView goes through getView, so a cleared view immediately triggers a new
                // request.
                refreshView();
                dealt = true;
        }
        return dealt;
    }

    @Override
    public final Object getProperty(String key) {
        Object result;
        // Builds the "desc" markup: destinations with fnum/num progress, hand-in NPCs, awards,
        // award candidates, and an fbfly link when beac is non-zero.
        if ("desc".equals(key)) {
            StringBuffer sb = new StringBuffer();
            sb.append(getName()).append("<br/>");
            sb.append("[M\u1ee5c ti\u00eau nhi\u1ec7m v\u1ee5]:");
            //寻物任务
            LinkedList dests = getDestinations();
            LinkedList points = getTaskPoints();
            ListNode task = dests.first();
            Record temp;
            while (task != null) {
                temp = (Record) task;
                ListNode find = points.first();
                Record tempPoint;
                String txt;
                while (find != null) {
                    tempPoint = (Record) find;
                    // A destination is linked to a task point by equal name, and the first match
                    // wins. With no match it is shown as plain text.
                    if (temp.getName().equals(tempPoint.getName())) break;
                    find = find.next();
                }
                txt = new StringBuffer().append(temp.getName())
                        .append(temp.getString("fnum")).append("/")
                        .append(temp.getString("num")).toString();
                if (find != null) {
                    tempPoint = (Record) find;
                    // The link runs findw(map, x, y) using the task point's cmpid, cmpx and cmpy.
                    sb.append(DateFormatter.wrapTag(txt, "a",
                            new String[]{
                                    "href",
                                    new StringBuffer().append("findw(").append(
                                            tempPoint.getInt("cmpid"))
                                            .append(",").append(
                                            tempPoint.getInt("cmpx"))
                                            .append(",").append(
                                            tempPoint.getInt("cmpy"))
                                            .append(")").toString(), "ct", "cgreen"}));
                } else {
                    sb.append(new StringBuffer().append(temp.getName()).append(
                            temp.getString("fnum")).append("/").append(
                            temp.getString("num")).toString());
                }
                sb.append("  ");
                task = task.next();
            }
            sb.append("<br/>");
            sb.append("[Miêu tả]:").append(getString("desc")).append("<br/>");
            sb.append("<br/>");
            sb.append("[Trả nhiệm vụ]:");
            //交任务的NPC位置
            ListNode point = getFixedPoints().first();
            while (point != null) {
                temp = (Record) point;
                int mid = temp.getInt("mapid");
                String mname = temp.getString("mname");
                int nid = temp.getInt("npcid");
                String nname = temp.getString("nname");
                int nx = temp.getInt("npcx");
                int ny = temp.getInt("npcy");
                String cmd = new StringBuffer().append("findw(").append(mid)
                        .append(",").append(nx).append(",").append(ny)
                        .append(")").toString();
                String mnamea = DateFormatter.wrapTag(mname, "a", new String[]{"href",
                        cmd, "ct", "cblue"});
                String nnamea = DateFormatter.wrapTag(nname, "a", new String[]{"href",
                        cmd, "ct", "cgreen"});
                sb.append(mnamea).append(" c\u1ee7a ").append(nnamea);
                point = point.next();
            }
            sb.append("<br/>");
            sb.append("[Phần thưởng]:");
            ListRef awds = (ListRef) getChild("awds");
            ListNode awd = awds.getList().first();
            temp = null;
            // The state flag puts a separator between entries but not before the first.
            int state = 0;
            while (awd != null) {
                temp = (Record) awd;
                if (state == 0) {
                    state = 1;
                } else if (state == 1) {
                    sb.append("、 ");
                }
                sb.append(temp.getName()).append("x")
                        .append(temp.getInt("num"));
                awd = awd.next();
            }
            sb.append("<br/>");
            //可获得的奖励
            LinkedList awdc = getAwardCandidates();
            if (awdc.size() > 0) sb.append("[Chọn phần thưởng]： ");
            awd = awdc.first();
            temp = null;
            state = 0;
            while (awd != null) {
                temp = (Record) awd;
                if (state == 0) {
                    state = 1;
                } else if (state == 1) {
                    sb.append("、 ");
                }
                sb.append(temp.getName()).append("x")
                        .append(temp.getInt("num"));
                awd = awd.next();
            }
            if (getByte("beac") != 0) {
                String nname = "Cờ dẫn đường dịch chuyển";
                nname = DateFormatter.wrapTag(nname, "a", new String[]{"href",
                        new StringBuffer().append("fbfly(").append(getId())
                                .append(")").toString(), "ct", "rwdb"});
                sb.append(nname).append("<br/>");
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
    public final boolean handleOtherPacket(Packet reader) {
        return false;
    }


    /**
     * With no view, sends request (8, 8) carrying the id and state and returns null at once.
     * handleMessage fills view when the reply arrives. Every call made while view is null sends
     * another request.
     */
    public final Script getView() {
        if (view == null) {
            Packet reader = defaults.createPacket((byte) 8, (byte) 8)
                    .writeInt(getId()).writeString(getString("state"));
            reader.listener = this;
            reader.send();
        }
        return view;
    }

    public final void refreshView() {
        Script view = getView();
        if (view != null) view.setBlocking(false);
    }

    /**
     * Each of these requires the named child to have been loaded as a ListRef.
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
