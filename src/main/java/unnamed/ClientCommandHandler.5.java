package unnamed;
import com.ea.product.MainMIDlet;
import com.ea.product.GameCommandListener;

public final class ClientCommandHandler implements GameCommandListener, Callback, GameInputListener, CommandHandler, GameResourceListener {
    public static PopupDialog rewardNotice;
    private static MenuScreen menuScreen;
    public static ClientCommandHandler instance;
    public static Component badge;
    public static Connection connection = MainMIDlet.connection;
    // Escort task type sent with a cancel request: "ps" or "hs"
    protected static String reserve0 = "ps";
    public Component killZone;
    protected Equipment selectedParams;
    protected byte phase;
    protected byte guildTaskCount;
    protected boolean paused;
    protected boolean dirty;
    protected Equipment selectedEntry;
    protected DataMap2 player;
    public Component chatWindow;
    public Component buffWindow;
    public Component bpWindow;
    public Component missionWindow;
    public Component friendWindow;
    public Component dictWindow;
    public Component eventWindow;

    /**
     * Returns false when the "team" screen is not open or the action is unknown, so the caller can
     * try other handlers. Every recognised action returns true, even when it does nothing.
     */
    private boolean handleTeamAction(Object action, Object[] params) {
        Component team = MainMIDlet.findScreen("team");
        if(team == null) {
            return false;
        } else {
            DataMap teamData = team.getData();
            if("chgtm".equals(action)) {
                ((PlayerDock)
                        ((Container)Game.getMainScreen().findChild("inar")).getContent().getCurrentPage()).switchView();
                return true;
            } else if("fdtm".equals(action)) {
                connection.createMessage((byte)16, (byte)15).send();
                return true;
            } else if("chsezf".equals(action)) {
                // With no formations known, the action is consumed and no menu opens.
                if(DataMap2.instance.getFlagSet().size() == 0) {
                    return true;
                } else {
                    Menu formationMenu = MainMIDlet.openMenu("zfxz", new DataMap());
                    ComponentList formationList = (ComponentList)formationMenu.findChild("mlst");
                    formationList.clear();
                    Equipment noneEntry = new Equipment();
                    noneEntry.setString("txt", "Không");
                    noneEntry.setString("tag", "");
                    // The first row always carries an empty tag. Choosing it sends an empty tag,
                    // and no "_mes" text is looked up.
                    formationList.add(noneEntry);

                    for(int i = 0; i < DataMap2.instance.getFlagSet().size(); ++i) {
                        String flag = (String)DataMap2.instance.getFlagSet().get(i);
                        Equipment entry = new Equipment();
                        entry.setString("txt", IconUtil.getFormationName(flag));
                        entry.setString("tag", flag);
                        Component item = formationList.add(entry);
                        // Mark the formation the team currently uses
                        if(flag.equals(teamData.get("zftag"))) {
                            ((Control)item).setSelected(true);
                        }
                    }

                    MainMIDlet.showMenu(formationMenu);
                    return true;
                }
            } else {
                String teamTag;
                if("chose".equals(action)) {
                    this.selectedParams = (Equipment)params[0];
                    teamTag = this.selectedParams.getString("tag");
                    // From here on, teamData is the data of the "zfxz" selection dialog, not the
                    // team screen. The description therefore shows in the dialog.
                    teamData = MainMIDlet.findScreen("zfxz").getData();
                    teamData.put("desc", teamTag.equals("")?"":Game.getText((new StringBuffer()).append(teamTag).append("_mes").toString()));
                    return true;
                } else if("setzf".equals(action)) {
                    // This uses the row remembered by "chose". Nothing is sent until a row has
                    // been picked.
                    if(this.selectedParams == null) {
                        return true;
                    } else {
                        teamTag = this.selectedParams.getString("tag");
                        connection.createMessage((byte)16, (byte)40).writeString(teamTag).send();
                        // A null formation name is stored as an empty string, so the screen never
                        // shows "null".
                        teamData.put("zfnam", IconUtil.getFormationName(teamTag) == null?"":IconUtil.getFormationName(teamTag));
                        teamData.put("zftag", teamTag);
                        teamData.put("desc", teamTag.equals("")?"":Game.getText((new StringBuffer()).append(teamTag).append("_mes").toString()));
                        return true;
                    }
                } else if("setz".equals(action)) {
                    teamTag = ((Equipment)params[0]).getString("tag");
                    connection.createMessage((byte)16, (byte)40).writeString(teamTag).send();
                    teamData.put("zfnam", IconUtil.getFormationName(teamTag) == null?"":IconUtil.getFormationName(teamTag));
                    teamData.put("zftag", teamTag);
                    return true;
                } else if("ck".equals(action)) {
                    teamTag = ((Equipment)params[0]).getString("tag");
                    if(!teamTag.equals("")) {
                        MainMIDlet.showMessage(Game.getText((new StringBuffer()).append(teamTag).append("_mes").toString()), new String[]{"Quay lại"}, new String[]{"close"});
                    }

                    return true;
                } else if("slmytm".equals(action)) {
                    player = (DataMap2)params[0];
                    // A member whose "memb" value is 1 gets no menu.
                    if(player.getInt("memb") == 1) {
                        return true;
                    } else {
                        MainMIDlet.closeMenu();
                        MainMIDlet.closePopup();
                        Menu memberMenu = Game.getMainScreen().loadMenu("mytmmn");
                        String[] unavailableItems;
                        String[] availableItems;
                        // The two arrays in every branch below split the same seven item ids
                        // between them: rinftm, prvtm, apptm, kicktm, awaytm, retntm and leavtm. A
                        // new menu item has to be added to one array in every branch, or it keeps
                        // whatever state the loaded menu gives it. The branch depends on whether
                        // the row is the local player, then on hasFlag2, then on isLeader.
                        if(player.getId() == DataMap2.instance.getId()) {
                            if(DataMap2.instance.hasFlag2()) {
                                availableItems = new String[]{"retntm", "leavtm"};
                                unavailableItems = new String[]{"rinftm", "prvtm", "apptm", "kicktm", "awaytm"};
                            } else if(DataMap2.instance.isLeader()) {
                                availableItems = new String[]{"leavtm"};
                                unavailableItems = new String[]{"rinftm", "prvtm", "apptm", "kicktm", "awaytm", "retntm"};
                            } else {
                                availableItems = new String[]{"awaytm", "leavtm"};
                                unavailableItems = new String[]{"rinftm", "prvtm", "apptm", "kicktm", "retntm"};
                            }
                        } else if(!DataMap2.instance.hasFlag2() && DataMap2.instance.isLeader()) {
                            availableItems = new String[]{"rinftm", "prvtm", "leavtm", "apptm", "kicktm"};
                            unavailableItems = new String[]{"awaytm", "retntm"};
                        } else {
                            availableItems = new String[]{"rinftm", "prvtm", "leavtm"};
                            unavailableItems = new String[]{"awaytm", "retntm", "apptm", "kicktm"};
                        }

                        GuildService.setMenuItems(memberMenu, availableItems, unavailableItems);
                        MainMIDlet.showMenu(memberMenu);
                        return true;
                    }
                } else if("slfdtm".equals(action)) {
                    // The row is stored before the null check. A null here also clears the target
                    // for the per-player actions.
                    player = (DataMap2)params[0];
                    if(player == null) {
                        return true;
                    } else {
                        MainMIDlet.closeMenu();
                        MainMIDlet.closePopup();
                        MainMIDlet.showMenu(Game.getMainScreen().loadMenu("fdtmmn"));
                        return true;
                    }
                } else if("apptm".equals(action)) {
                    // The target is the row last stored by "slmytm" or "slfdtm". While that is
                    // null, this and the other per-player actions are consumed and do nothing.
                    if(player == null) {
                        return true;
                    } else {
                        connection.createMessage((byte)16, (byte)16).writeInt(player.getId()).send();
                        return true;
                    }
                } else if("kicktm".equals(action)) {
                    if(player == null) {
                        return true;
                    } else {
                        connection.createMessage((byte)16, (byte)5).writeInt(player.getId()).send();
                        return true;
                    }
                } else if("leavtm".equals(action)) {
                    // Leaving sends the same message as kicking, with the local player's own id.
                    connection.createMessage((byte)16, (byte)5).writeInt(DataMap2.instance.getId()).send();
                    return true;
                } else if("awaytm".equals(action)) {
                    connection.createMessage((byte)16, (byte)17).send();
                    return true;
                } else if("retntm".equals(action)) {
                    connection.createMessage((byte)16, (byte)19).send();
                    return true;
                } else if("tminfo".equals(action)) {
                    if(player == null) {
                        return true;
                    } else {
                        connection.createMessage((byte)16, (byte)18).writeInt(player.getId()).send();
                        return true;
                    }
                } else if("prvtm".equals(action)) {
                    if(player == null) {
                        return true;
                    } else {
                        ChatController.instance.setPrivateTarget(player.getName());
                        return true;
                    }
                } else if("rinftm".equals(action)) {
                    if(player == null) {
                        return true;
                    } else {
                        InfoPanel.openItemMenu();
                        return true;
                    }
                } else if("igameinfo".equals(action)) {
                    if(player == null) {
                        return true;
                    } else {
                        sendByteInt(player.getId());
                        return true;
                    }
                } else if("iroleinfo".equals(action)) {
                    if(player == null) {
                        return true;
                    } else {
                        InfoPanel.instance.openRoleMenu(player.getId());
                        return true;
                    }
                } else {
                    return false;
                }
            }
        }
    }

    /**
     * Rebuilds the task list from tempList. This does nothing unless both menuScreen and killZone
     * are set, and it shows killZone first if the "tkzy" screen is not open.
     */
    private void refreshTaskList() {
        if(menuScreen != null && this.killZone != null) {
            if(MainMIDlet.findScreen("tkzy") == null) {
                MainMIDlet.showScreen((Component)((PanelView)this.killZone));
            }

            if(this.killZone != null) {
                ComponentList taskList = (ComponentList)this.killZone.findChild("tasklt");
                taskList.clear();
                int size = DataMap2.instance.tempList.size();
                Control firstTracked = null;
                MainMIDlet.requestRepaint();

                for(int i = 0; i < size; ++i) {
                    Equipment task = (Task)DataMap2.instance.tempList.elementAt(i);
                    if(task != null) {
                        int optFlag = task.getInt("optflag");
                        boolean finished;
                        // A task counts as finished only when it is tracked (optflag not 0) and
                        // its active quest has state "fin". An untracked task always gets the
                        // "zywfn" template.
                        if(optFlag != 0) {
                            int taskId = task.getId();
                            Task quest = (Task)DataMap2.instance.activeQuests.get(new Integer(taskId));
                            finished = quest != null && "fin".equals(quest.getState());
                        } else {
                            finished = false;
                        }

                        Control item = (ListItem)taskList.add(task, (Control)Game.getTemplate(finished?"zyyfn":"zywfn"));
                        item.setAction("taskfindways(this.datapd)");
                        item.setMarked(optFlag != 0);
                        // Remember the first tracked task
                        if(optFlag != 0 && firstTracked == null) {
                            firstTracked = item;
                        }
                    }
                }

                // The guide opens only when at least one tracked task was listed and the screen is
                // visible.
                if(firstTracked != null && this.killZone.isShown()) {
                    GuideManager.showGuide();
                }
            }
        }
    }

    /**
     * Handles the guild list screen "sqga". Page requests use message 12/11 with the page number
     * as a short. Returns false when the screen is closed or the action is unknown.
     */
    private boolean handleSquadAction(Object action, Object[] params) {
        Component squad = MainMIDlet.findScreen("sqga");
        if(squad == null) {
            return false;
        } else if("menu".equals(action)) {
            // The "more" row at the end of a page is not a guild. Selecting it fetches the next
            // page and clears the selection, so the join actions ignore it.
            if(GuildService.instance.isMoreEntry((DataMap)((Equipment)params[0]))) {
                connection.createMessage((byte)12, (byte)11).writeShort(GuildService.instance.nextPage()).send();
                this.selectedEntry = null;
                return true;
            } else {
                this.selectedEntry = (Equipment)params[0];
                MainMIDlet.closeMenu();
                MainMIDlet.requestRepaint();
                MainMIDlet.closePopup();
                Menu sqjb = ((MenuScreen)squad).loadMenu("sqjb");
                sqjb.findChild("it1").setEnabled(GuildService.instance.hasPreviousPage());
                sqjb.findChild("it2").setEnabled(GuildService.instance.hasNextPage());
                sqjb.findChild("it3").setEnabled(GuildService.instance.canJump());
                MainMIDlet.showMenu(sqjb);
                return true;
            }
        } else if("pgup".equals(action)) {
            connection.createMessage((byte)12, (byte)11).writeShort(GuildService.instance.previousPage()).send();
            return true;
        } else if("pgdw".equals(action)) {
            connection.createMessage((byte)12, (byte)11).writeShort(GuildService.instance.nextPage()).send();
            return true;
        } else if("jump".equals(action)) {
            // Page numbers are limited to the range 1 to getPageCount().
            MainMIDlet.showNumberInput("", 1, GuildService.instance.getPageCount(), null, "Nhập số trang");
            return true;
        } else if(MainMIDlet.handleInputAction(action, params)) {
            return true;
        } else if("onac".equals(action)) {
            MainMIDlet.closeMenu();
            MainMIDlet.requestRepaint();
            MainMIDlet.closePopup();
            MainMIDlet.closeInput();
            // An input target is set only by "bpbh", which passes the guild-number text box. In
            // that case the number is written back into the "srbp" search box. With no target, the
            // number came from "jump" and is sent as a page request.
            if(MainMIDlet.getInputTarget() != null) {
                int number = MainMIDlet.getInputNumber();
                Component srbp = MainMIDlet.findScreen("srbp");
                if(srbp != null) {
                    ((TextBox)srbp.findChild("txt")).setText((new StringBuffer()).append(number).toString());
                }

                return true;
            } else {
                int page = MainMIDlet.getInputNumber();
                GuildService.instance.jumpTarget = page;
                connection.createMessage((byte)12, (byte)11).writeShort(GuildService.instance.jumpPage()).send();
                return true;
            }
        } else if("findbp".equals(action)) {
            MainMIDlet.closeMenu();
            MainMIDlet.requestRepaint();
            MainMIDlet.closePopup();
            MainMIDlet.openDialog("srbp", null);
            return true;
        } else if("bpbh".equals(action)) {
            TextBox textBox = (TextBox)Game.getInputScreen().findChild("txt");
            // The text box is passed as the input target, so "onac" routes the number into it. The
            // upper bound is taken from the box's maximum length.
            MainMIDlet.showNumberInput("", 0, textBox.getMaxLength(), textBox, "Số hiệu bang phái");
            return true;
        } else if("srchok".equals(action)) {
            MainMIDlet.closeMenu();
            MainMIDlet.requestRepaint();
            MainMIDlet.closePopup();
            String text = ((Control)Game.getInputScreen().findChild("txt")).getText();
            // Empty or null text sends nothing. Integer.parseInt throws NumberFormatException for
            // text that is not a decimal int.
            if(text != null && !"".equals(text)) {
                int guildNumber = Integer.parseInt(text);
                connection.createMessage((byte)12, (byte)17).writeInt(guildNumber).send();
                return true;
            } else {
                return true;
            }
        } else if("sqjoy".equals(action)) {
            if(this.selectedEntry != null) {
                MainMIDlet.openDialog("jyif", this.selectedEntry);
            }

            return true;
        } else if("sqjybp".equals(action)) {
            if(this.selectedEntry != null) {
                connection.createMessage((byte)12, (byte)12).writeInt(this.selectedEntry.getId()).send();
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * The popup is created once and reused on later calls. It needs instance to be set, because
     * the bounds are copied from its contentArea.
     */
    private static void showRebuildNotice() {
        StringBuffer tmp = new StringBuffer();
        tmp.append("Tái thiết ").append(TextUtil.wrap((new StringBuffer()).append(ServerConfig.rebuildMinutes).toString(), "sp", new String[]{"ct", "red"})).append("phút, có một đợt lớn ").append(TextUtil.wrap("Thưởng phẩm ", "sp", new String[]{"ct", "red"})).append("tặng cho ngươi! ");
        if(rewardNotice == null) {
            rewardNotice = new PopupDialog();
            rewardNotice.setStyle((byte)3);
            // White text on a black background.
            rewardNotice.setTextColor(16777215);
            rewardNotice.setBackgroundColor(0);
        }

        MainMIDlet.requestRepaint();
        rewardNotice.setLineSpacing(8);
        rewardNotice.setMessage(tmp.toString());
        rewardNotice.setBounds(instance.contentArea.x, instance.contentArea.y, instance.contentArea.width, instance.contentArea.height);
        // Integer.MAX_VALUE, so the notice stays up until something replaces it.
        rewardNotice.setDuration(2147483647);
    }

    /**
     * Same paging scheme as the guild list, but for "wptk", with page requests on message 12/3.
     */
    private boolean handleWarPanelAction(Object action, Object[] params) {
        Component wp = MainMIDlet.findScreen("wptk");
        if(wp == null) {
            return false;
        } else if("menu".equals(action)) {
            // The "more" row fetches the next page instead of opening the menu, and it clears the
            // selection.
            if(GuildService.instance.isMoreEntry((DataMap)((Equipment)params[0]))) {
                connection.createMessage((byte)12, (byte)3).writeShort(GuildService.instance.nextPage()).send();
                this.selectedEntry = null;
                return true;
            } else {
                this.selectedEntry = (Equipment)params[0];
                MainMIDlet.closeMenu();
                MainMIDlet.requestRepaint();
                MainMIDlet.closePopup();
                Menu menu = ((MenuScreen)wp).loadMenu("wpmn");
                menu.findChild("pgup").setEnabled(GuildService.instance.hasPreviousPage());
                menu.findChild("pgdw").setEnabled(GuildService.instance.hasNextPage());
                menu.findChild("jump").setEnabled(GuildService.instance.canJump());
                MainMIDlet.showMenu(menu);
                Control paos = (Control)menu.findChild("paos");
                // The counters come from phase and guildTaskCount and are shown as, for example,
                // "3/6".
                StringBuffer label = (new StringBuffer()).append("Nhiệm vụ uỷ thác chạy thương ").append(this.phase);
                MainMIDlet.requestRepaint();
                paos.setText(label.append("/6 ").toString());
                Control hus = (Control)menu.findChild("hus");
                label = (new StringBuffer()).append("Nhiệm vụ uỷ thác hộ tống ").append(this.guildTaskCount);
                MainMIDlet.requestRepaint();
                hus.setText(label.append("/6 ").toString());
                this.paused = false;
                // Opening this menu clears both kind flags until one of the task actions sets it
                // again.
                this.dirty = false;
                return true;
            }
        } else if("pgup".equals(action)) {
            connection.createMessage((byte)12, (byte)3).writeShort(GuildService.instance.previousPage()).send();
            return true;
        } else if("pgdw".equals(action)) {
            connection.createMessage((byte)12, (byte)3).writeShort(GuildService.instance.nextPage()).send();
            return true;
        } else if("jump".equals(action)) {
            MainMIDlet.showNumberInput("", 1, GuildService.instance.getPageCount(), null, "Nhập số trang");
            return true;
        } else if(MainMIDlet.handleInputAction(action, params)) {
            return true;
        } else if("onac".equals(action)) {
            int page = MainMIDlet.getInputNumber();
            GuildService.instance.jumpTarget = page;
            connection.createMessage((byte)12, (byte)3).writeShort(GuildService.instance.jumpPage()).send();
            return true;
        } else if("wppstk".equals(action)) {
            if(this.selectedEntry != null) {
                // The task kind "ps" and the entry id go in one request. paused records which kind
                // was last sent.
                connection.createMessage((byte)12, (byte)19).writeInt(this.selectedEntry.getId()).writeString("ps").send();
                this.paused = true;
            }

            return true;
        } else if("wphstk".equals(action)) {
            if(this.selectedEntry != null) {
                // The same request with kind "hs". dirty records that this kind was sent.
                connection.createMessage((byte)12, (byte)19).writeInt(this.selectedEntry.getId()).writeString("hs").send();
                this.dirty = true;
            }

            return true;
        } else {
            return false;
        }
    }

    /**
     * Handles the "wpfn" screen. "paos" and "hus" pick the task kind that a later "cxwptk" sends.
     */
    private boolean handleWarFunctionAction(Object action, Object[] params) {
        Component wpfn = MainMIDlet.findScreen("wpfn");
        if(wpfn == null) {
            return false;
        } else if("chag".equals(action)) {
            ((PlayerDock)((Container)wpfn.findChild("iner")).getContent().getCurrentPage()).switchView();
            return true;
        } else if("paos".equals(action)) {
            reserve0 = "ps";
            MainMIDlet.closeMenu();
            MainMIDlet.requestRepaint();
            MainMIDlet.closePopup();
            this.selectedEntry = null;
            // selectedEntry was cleared on the line above, so this always sets paused to false.
            this.paused = this.selectedEntry != null;
            this.dirty = false;
            return true;
        } else if("hus".equals(action)) {
            reserve0 = "hs";
            MainMIDlet.closeMenu();
            MainMIDlet.requestRepaint();
            MainMIDlet.closePopup();
            this.selectedEntry = null;
            // selectedEntry was cleared on the line above, so this always sets dirty to false.
            this.dirty = this.selectedEntry != null;
            this.paused = false;
            return true;
        } else if(!"menups".equals(action) && !"menuhs".equals(action)) {
            if("cxwptk".equals(action)) {
                if(this.selectedEntry != null) {
                    // The kind sent here is whichever of "paos" or "hus" ran last. It stays "ps"
                    // until "hus" is chosen.
                    connection.createMessage((byte)12, (byte)20).writeInt(this.selectedEntry.getId()).writeString(reserve0).send();
                }

                return true;
            } else {
                return false;
            }
        } else {
            // This handles "menups" and "menuhs". Both flags are cleared first and then exactly
            // one is set, so the later cancel request refers to a single kind.
            this.selectedEntry = (Equipment)params[0];
            MainMIDlet.closeMenu();
            MainMIDlet.requestRepaint();
            MainMIDlet.closePopup();
            MainMIDlet.showMenu(((MenuScreen)wpfn).loadMenu("wpmu"));
            this.paused = false;
            this.dirty = false;
            if("menups".equals(action)) {
                this.paused = true;
            }

            if("menuhs".equals(action)) {
                this.dirty = true;
            }

            return true;
        }
    }

    /**
     * Handles the building screen "bpjs". Returns false when that screen is closed.
     */
    private static boolean handleBuildAction(Object action, Object[] params) {
        Component bpjs = MainMIDlet.findScreen("bpjs");
        if(bpjs == null) {
            return false;
        } else {
            DataMap buildData = bpjs.getData();
            if("chagbuild".equals(action)) {
                // While an upgrade is in progress (updateflag not empty), the building cannot be
                // switched.
                if(!"".equals(buildData.getStringValue("updateflag"))) {
                    MainMIDlet.showAlert("Công trình đang xây dựng, không thể đổi");
                    return true;
                } else {
                    Menu buildMenu = MainMIDlet.openMenu("ptst", buildData);
                    ((PriceWidget)buildMenu.findChild("title")).setTitle("Chọn công trình");
                    ((Label)buildMenu.findChild("ltme")).setCaption("Tên công trình");
                    ((Label)buildMenu.findChild("rtme")).setCaption("Cấp độ công trình");
                    ComponentList buildList = (ComponentList)buildMenu.findChild("ptlt");

                    // The "left" and "right" fields are written into the stored building entries
                    // themselves before they are listed.
                    for(ListNode node = ((ItemList)buildData.get("list_buf")).first(); node != null; node = node.next()) {
                        Equipment building = (Equipment)node;
                        building.setString("left", IconUtil.getBuildingName(building.getString("tag")));
                        building.setInt("right", building.getShort("grade"));
                        buildList.add(building);
                    }

                    MainMIDlet.showMenu(buildMenu);
                    return true;
                }
            } else if("upgrade".equals(action)) {
                // The flag byte is 1 while updateflag is non-empty, and 0 otherwise.
                connection.createMessage((byte)12, (byte)29).writeString(buildData.getStringValue("curTag")).writeByte(!"".equals(buildData.getStringValue("updateflag"))?1:0).send();
                return true;
            } else if("stobj".equals(action)) {
                Equipment building = (Equipment)params[0];
                // Copies the picked building into the screen data. "upgrade" then sends this
                // curTag.
                buildData.put("curTag", building.getString("tag"));
                buildData.put("name", IconUtil.getBuildingName(building.getString("tag")));
                buildData.put("xhzj", building.getInt("xhzj"));
                buildData.put("xhwz", building.getInt("xhwz"));
                MainMIDlet.refreshScreen();
                MainMIDlet.requestRepaint();
                return true;
            } else {
                return false;
            }
        }
    }

}
