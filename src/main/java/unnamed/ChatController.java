/*
 * Runs the chat screens of the game client: it builds the public and private talk panels, the chat
 * log and the map chat screen, reacts to their commands, and turns incoming chat packets into log
 * entries. Commands are routed by which screen is open, checked in the order private panel, talk
 * panel, log, then map chat. A message is built up in the shared text field from typed input,
 * emote codes and pet or item links. It is then expanded, emote codes first and bracketed mentions
 * second, and sent as a rate-limited packet. Mode, channel and the "mesc" and "cont" values live
 * in ChatSettings.instance, which the screens are built from, while draft, target and the selected
 * player's name and id are kept on the singleton here.
 */
package unnamed;

import com.ea.product.GameCommandListener;
import com.ea.product.MainMIDlet;

import java.util.Enumeration;

public final class ChatController implements GameCommandListener, PacketListener, SceneNames, CommandHandler
{
	/**
	 * Created lazily by getInstance; this single controller holds all the composing state below.
	 */
	public static ChatController instance;
	/**
	 * Read once from MainMIDlet.packetBuilder when this class is initialized, so a builder
	 * assigned there later is not seen here.
	 */
	public static PacketBuilder sender = MainMIDlet.packetBuilder;

	/**
	 * Item pack page for the "chag" command; stepping keeps it at 0, 1 or 3, while an explicit
	 * page is stored after a cast to short.
	 */
	protected int pageIndex;
	/**
	 * Message being composed; the emote, pet and item commands append to it, "send" replaces it
	 * with the expanded text, and packet 3841 reads it back when echoing a private line.
	 */
	protected String text = "";

	/**
	 * Text carried from one chat panel to the other when a channel switch reopens the panel;
	 * openPanel consumes it and resets it to empty.
	 */
	public String draft = "";

	/**
	 * Private-chat recipient, sent with each message from the private panel and reused by packet
	 * 3841; empty means no recipient is chosen.
	 */
	protected String target = "";

	/**
	 * Player name and id from the selected chat log row, set by "mlog" and "menu"; pid must be
	 * decimal text for the team and battle commands that parse it.
	 */
	protected String pname = "";
	protected String pid = "";

	/**
	 * Time of the last accepted send in milliseconds; starting at 0 lets the first message through
	 * at once.
	 */
	protected long lastSendTime = 0L;
	
	public static ChatController getInstance()
	{
		if(instance == null)
		{
			instance = new ChatController();
		}
		return instance;
	}
	
	// Replaces each three-character "#.." code that the settings know with its text
	private static String expandEmoticons(String raw, char marker, int codeLength)
	{
		// At each '#', the three characters from that position are looked up. If fewer than three
		// remain, the String constructor throws, the catch swallows it and the '#' is copied as
		// plain text. Example: "ab#05c" looks up "#05" at index 2; on a hit the alias is appended,
		// i moves to 4, and the loop resumes at 'c'.
		char[] chars = raw.toCharArray();
		StringBuffer result = new StringBuffer();
		for(int i = 0; i < chars.length; ++i)
		{
			char c = chars[i];
			if(c == '#')
			{
				String alias = null;
				try
				{
					alias = ChatSettings.lookupEmoticon(new String(chars, i, 3));
				}
				catch(Exception exception) { }
				if(alias == null)
				{
					result.append(c);
					continue;
				}
				result.append(alias);
				// Together with the loop increment this steps over the whole three-character code.
				i += 2;
				continue;
			}
			result.append(c);
		}
		return result.toString();
	}

	private static void refreshChatLog(Widget widget)
	{
		// Each row is a String array holding the player name, the message text and the player id,
		// in that order; the list is cleared and rebuilt from the whole log of the viewed channel.
		Object[] entries = ChatSettings.toRows(ChatSettings.loadLog(ChatSettings.instance.channel));
		ItemList list = (ItemList)widget.getChild("chlog");
		list.clear();
		Widget node = null;
		Attributes attrs;
		for(int i = 0, len = entries.length; i < len; ++i)
		{
			String[] entry = (String[])entries[i];
			(attrs = new Attributes()).put("pname", entry[0]);
			attrs.put("txt", entry[1]);
			attrs.put("pid", entry[2]);
			node = list.add(attrs);
		}
		// node is the last row added, so after a refresh focus moves to the newest message; an
		// empty log skips the refresh entirely.
		if(node != null)
		{
			Game.getInstance().refresh();
			Container clientPanel = Game.findContainer(node);
			if(clientPanel != null)
			{
				clientPanel.focusChild(node, false);
			}
			MainMIDlet.refreshDisplay();
		}
	}

	private boolean sendRateLimited(String channel, String target, String msg)
	{
		boolean ok = true;
		// Example: a send at 10000 ms followed by one at 13000 ms gives elapsed 3000, which is
		// below 5000, so the second is rejected with a warning and nothing is sent.
		final long gap = 5000L;
		long elapsed = System.currentTimeMillis() - lastSendTime;
		if(elapsed < gap)
		{
			MainMIDlet.showMessage("Bạn nói nhanh quá, nghỉ chút đi!");
			ok = false;
		}
		else
		{
			// Only accepted sends move the timestamp, so the 5 second window counts from the last
			// message that went out.
			lastSendTime = System.currentTimeMillis();
			// Chat packet (15, 1) carries channel, target and message in that order; the talk and
			// map screens pass an empty target.
			sender.createPacket((byte)15, (byte)1).writeString(channel)
				.writeString(target)
				.writeString(msg)
				.send();
		}
		return ok;
	}

	// Replaces each "[key]" whose key is found in the history with the stored text
	private static String expandMentions(String raw)
	{
		StringBuffer result = new StringBuffer();
		// Every segment after the first is handled as text that followed a '['; segment 0 is the
		// text before the first '[' and is copied unchanged.
		String[] segments = DateFormatter.split(raw, '[');
		for(int i = 0; i < segments.length; ++i)
		{
			int boundary = segments[i].indexOf(']');
			// A segment without ']' is not a mention, so its '[' is put back and the segment is
			// copied as typed.
			if(boundary == -1 || i == 0)
			{
				result.append(i == 0 ? segments[i] : new StringBuffer().append("[").append(segments[i]).toString());
				continue;
			}
			String key = segments[i].substring(0, boundary);
			if(key.equals("") || key == null)
			{
				result.append(new StringBuffer().append("[").append(segments[i]).toString());
			}
			else
			{
				// History entries are String arrays whose element 1 is the key and element 2 the
				// replacement text; the first match wins.
				int found = 0;
				for(int j = 0, len = ChatSettings.instance.history.size(); j < len; ++j)
				{
					String entry = ((String[])ChatSettings.instance.history.get(j))[1];
					if(!key.equals(entry))
					{
						continue;
					}
					// Example: "hi [ab] yo" splits into "hi " and "ab] yo"; with a history entry
					// keyed "ab", the output is "hi ", then that entry's text, then " yo".
					result.append(((String[])ChatSettings.instance.history.get(j))[2]);
					result.append(segments[i].substring(++boundary, segments[i].length()));
					// The matched entry is removed, so a second "[ab]" in the same message stays
					// literal unless another entry has the same key.
					ChatSettings.instance.history.remove(j);
					found = 1;
					break;
				}
				// With no matching key the bracket text is kept as typed, with its '[' restored.
				if(found == 0)
				{
					result.append(new StringBuffer().append("[").append(segments[i]).toString());
				}
			}
		}
		return result.toString();
	}

	public static void noop()
	{
	}

	private void openPanel(String scene)
	{
		// The draft is moved into text and cleared, so text typed on the previous panel shows up
		// once in the new one.
		text = draft;
		draft = "";
		// These values are set before openScreen, which is given ChatSettings.instance, so the
		// new screen is built after they are already stored.
		ChatSettings.instance.put("mesc", text);
		if("rpri".equals(scene))
		{
			ChatSettings.instance.put("cont", target);
		}
		Menu2 menu = MainMIDlet.openScreen(scene, ChatSettings.instance);
		// The "cfac" emote list is rebuilt on every open from buildFaceList; each entry's "cid" is
		// the code that the "face" command appends.
		ItemList list = (ItemList)menu.getChild("cfac");
		list.clear();
		ListNode face = buildFaceList().first();
		while(face != null)
		{
			list.add((Attributes)face);
			face = face.next();
		}
		// In battle the back control sends "babc", which also closes the battle; otherwise it
		// sends "cbak", which only steps back.
		menu.getChild("talb").setAction(Battle.instance != null ? "babc" : "cbak");
	}

	public static void showPetList()
	{
		// Rows carry the name under "left", the grade under "right" and the id under "cid", the
		// keys that the "stobj" command reads to build a pet link.
		Menu menu = MainMIDlet.loadScreen("ptst", null);
		((Label)menu.getChild("title")).setText("Danh sách thú nuôi");
		((Label)menu.getChild("ltme")).setText("Tên");
		((Label)menu.getChild("rtme")).setText("Cấp độ ");
		ItemList list = (ItemList)menu.getChild("ptlt");
		Attributes row;
		// The first pet is read before the loop and each pass fetches the next, so the size check
		// keeps nextElement from running on an empty map; an empty map still shows the empty
		// screen.
		if(Player.instance.getEventMap().size() > 0)
		{
			Enumeration pets = Player.instance.getEventMap().elements();
			Pet pet = (Pet)pets.nextElement();
			boolean more = true;
			while(more)
			{
				row = new Attributes();
				row.put("left", pet.getName());
				row.put("right", pet.getGrade());
				row.put("cid", pet.getId());
				list.add(row);
				if(pets.hasMoreElements())
				{
					pet = (Pet)pets.nextElement();
					more = true;
				}
				else
				{
					pet = null;
					more = false;
				}
			}
		}
		MainMIDlet.show(menu);
	}

	private static void goBack()
	{
		// Inside a battle the step back goes through the "!back" command; outside it the map
		// screen is shown directly.
		if(Battle.instance != null)
		{
			Game.dispatch(new Command("!back"));
		}
		else
		{
			ClientCommandHandler.instance.getRiskScreen().showMap();
		}
	}

	private static void showOtherPetList()
	{
		Menu menu = MainMIDlet.loadScreen("ptst", null);
		((Label)menu.getChild("title")).setText("Danh sách thú nuôi");
		((Label)menu.getChild("ltme")).setText("Tên");
		((Label)menu.getChild("rtme")).setText("Cấp độ ");
		ItemList list = (ItemList)menu.getChild("ptlt");
		Attributes row;
		// Same listing as showPetList, but filled from the player's active items; the "putp"
		// command opens this one.
		if(Player.instance.activeItems.size() > 0)
		{
			Enumeration pets = Player.instance.activeItems.elements();
			Pet pet = (Pet)pets.nextElement();
			boolean more = true;
			while(more)
			{
				row = new Attributes();
				row.put("left", pet.getName());
				row.put("right", pet.getGrade());
				row.put("cid", pet.getId());
				list.add(row);
				if(pets.hasMoreElements())
				{
					pet = (Pet)pets.nextElement();
					more = true;
				}
				else
				{
					pet = null;
					more = false;
				}
			}
		}
		MainMIDlet.show(menu);
	}

	private static LinkedList buildFaceList()
	{
		LinkedList list = new LinkedList();
		// Codes are zero-padded to three characters so they fit the three-character lookup in
		// expandEmoticons. Example: i = 7 gives cid "#07" and icon "face07.cpng"; i = 15 gives
		// "#15" and "face15.cpng".
		for(int i = 0; i < 23; ++i)
		{
			Attributes data = new Attributes();
			data.put("cid", i < 10 ? new StringBuffer().append("#0").append(i).toString() : new StringBuffer().append("#").append(i).toString());
			data.put("icon", ImageLoader.instance.load(new StringBuffer()
						.append("face")
						.append(i < 10 ? new StringBuffer().append("0").append(i).toString() : new StringBuffer().append(i).toString())
						.append(".cpng")
						.toString()));
			list.add(data);
		}
		return list;
	}
	public final void openPrivateChat(String target)
	{
		// Setting the mode first makes showDefaultChat pick the private "rpri" panel, which stores
		// this target under "cont".
		ChatSettings.instance.mode = "prvte";
		this.target = target;
		showDefaultChat();
	}

	@Override
	public final boolean handlePacket(Packet packet)
	{
		boolean handled = true;
		switch(packet.getCommand())
		{
			case 3839:
			{
				// Incoming chat line: channel, emote id, sender and content, then two strings that
				// are read only to move past them.
				String channel = packet.readString();
				int emoteId = packet.readInt();
				String sender = packet.readString();
				String content = packet.readString();
				packet.readString();
				packet.readString();
				String prefix = ChatSettings.prefixFor(channel);
				String displayName = ChatSettings.formatSender(sender, channel);
				// Example: prefix P, display name N and content C render as "PNC<br/>".
				String rendered = new StringBuffer()
					.append(prefix)
					.append(displayName)
					.append(content)
					.append("<br/>")
					.toString();
				// Routing by channel: "ctask" is only appended to its own log; "top" is also
				// posted to "systm"; "cast" is posted to "chall" and "cast"; any other channel is
				// posted to "chall" and to itself and, if the log screen shows it, added there at
				// once.
				if("ctask".equals(channel))
				{
					ChatSettings.instance.appendMessage(channel, rendered, (byte)1);
				}
				else if("top".equals(channel))
				{
					ChatSettings.instance.appendMessage(channel, rendered, (byte)1);
					// The emote id is passed on as decimal text, so 12 becomes "12".
					ChatSettings.postMessage("systm", sender, rendered, new StringBuffer().append(emoteId).toString());
				}
				else if("cast".equals(channel))
				{
					ChatSettings.instance.appendMessage(channel, rendered, (byte)1);
					ChatSettings.postMessage("chall", sender, rendered, new StringBuffer().append(emoteId).toString());
					ChatSettings.postMessage(channel, sender, rendered, new StringBuffer().append(emoteId).toString());
				}
				else
				{
					ChatSettings.postMessage("chall", sender, rendered, new StringBuffer().append(emoteId).toString());
					ChatSettings.postMessage(channel, sender, rendered, new StringBuffer().append(emoteId).toString());
					ChatSettings.instance.appendMessage(channel, rendered, (byte)1);
					appendLastChatEntry(channel);
				}
				break;
			}
			case 3841:
			{
				// Outside private mode the packet body is left unread, yet the packet still counts
				// as handled.
				if(!"prvte".equals(ChatSettings.instance.mode))
				{
					break;
				}
				int emoteId = packet.readInt();
				packet.readString();
				packet.readString();
				// The echoed line is built from the target and text fields left by the last send,
				// not from the packet, so it relies on those fields being unchanged since then.
				ChatSettings.instance.addRecentContact(target);
				StringBuffer body = new StringBuffer();
				body.append(ChatSettings.prefixFor("prvte")).append(ChatSettings.formatTarget(target)).append(text);
				ChatSettings.postMessage("chall", target, body.toString(), new StringBuffer().append(emoteId).toString());
				ChatSettings.postMessage("prvte", target, body.toString(), new StringBuffer().append(emoteId).toString());
				ChatSettings.instance.appendMessage("prvte", body.toString(), (byte)1);
				appendLastChatEntry("prvte");
				break;
			}
			default:
			{
				// Any other command returns false, so the packet is reported as not handled here.
				handled = false;
			}
		}
		return handled;
	}

	@Override
	public final boolean handleCommand(Object command, Object[] params)
	{
		// Each open chat screen is tried in a fixed order: "rpri", "talk", "clog", then "rata". A
		// screen that is not open, or a branch that leaves handled false, passes the command on to
		// the next, and the result turns true once any screen handles it.
		boolean result = false;
		Widget screen = null;
		boolean handled = false;
		screen = MainMIDlet.findScreen("rpri");
		if(screen != null)
		{
			if("cbak".equals(command))
			{
				Game.dispatch(new Command("!back"));
				handled = true;
			}
			else if("babc".equals(command))
			{
				// "babc" steps back and then closes the battle; with no battle running the map is
				// shown instead.
				if(Battle.instance != null)
				{
					Game.dispatch(new Command("!back"));
					Battle.close();
				}
				else
				{
					ClientCommandHandler.instance.getRiskScreen().showMap();
				}
				handled = true;
			}
			else if("chof".equals(command))
			{
				ClientCommandHandler.instance.enterState(ClientCommandHandler.chatTag);
				handled = true;
			}
			else if("chan".equals(command))
			{
				Menu menu = ((Menu2)screen).getMenu("annl");
				MainMIDlet.closeMenu();
				MainMIDlet.closePopup();
				// The option child is looked up by the mode value itself, so the menu opens with
				// the current mode already selected.
				ToggleOption selected = (ToggleOption)menu.getChild(ChatSettings.instance.mode);
				((ToggleGroup)menu.getChild("chg")).select(selected, true);
				MainMIDlet.show(menu);
				handled = true;
			}
			else if("setc".equals(command))
			{
				String channel = (String)params[0];
				ChatSettings.instance.mode = channel;
				// Picking a public channel keeps any typed text as draft and reopens the panel as
				// "talk"; picking private only records the mode, since this panel is already
				// private.
				if(!"prvte".equals(ChatSettings.instance.mode))
				{
					EditField input = (EditField)screen.getChild("mesc");
					String typed = input.getText();
					if(!typed.equals(""))
					{
						draft = typed;
					}
					Game.dispatch(new Command("!back"));
					openPanel("talk");
				}
				handled = true;
			}
			else if("puti".equals(command))
			{
				String current = (String)params[0];
				// The typed text is saved before the pet tab opens, so the link that "stobj" adds
				// is appended to it.
				text = current == null ? "" : current;
				PetPanel.instance.showTab(1);
				handled = true;
			}
			else if("stobj".equals(command))
			{
				MainMIDlet.closeDialog();
				Attributes petAttrs = (Attributes)params[0];
				// The row's "cid" must be decimal text, or parseInt throws.
				int petId = Integer.parseInt(petAttrs.getString("cid"));
				String petName = petAttrs.getString("left");
				// formatLink also receives the current text; the link it returns is appended to
				// that text, which is then pushed to the "mesc" value.
				String link = ChatSettings.instance.formatLink(petId, "pet", petName, "green", text);
				text = new StringBuffer().append(text).append(link).toString();
				ChatSettings.instance.put("mesc", text);
				handled = true;
			}
			else if("putp".equals(command))
			{
				String current = (String)params[0];
				text = current == null ? "" : current;
				showOtherPetList();
				handled = true;
			}
			else if("gdes".equals(command))
			{
				String name;
				ItemSlot good = (ItemSlot)params[0];
				// Example: a loaded slot whose name is A and whose count is 3 shows "Ax3"; a null
				// or still-loading slot clears the label.
				if(good != null && !good.isLoading())
				{
					name = new StringBuffer()
						.append(good.getItemName())
						.append("x")
						.append(good.getShort("num"))
						.toString();
				}
				else
				{
					name = "";
				}
				((Label)Game.getCurrentScreen().getChild("gname")).setText(name);
				handled = true;
			}
			else if("chag".equals(command))
			{
				int page;
				if(params.length > 0)
				{
					// An explicit page is loaded through the item menu handler; the stored index
					// is that value cut to short.
					page = Integer.parseInt((String)params[0]);
					pageIndex = (short)page;
					ItemMenuHandler.instance.loadPackList(page, 1);
				}
				else
				{
					// Stepping cycles pages 0, 1, then 3 if isVip() holds, otherwise back to
					// 0. From 3 the index reaches 4 and wraps to 0, so page 2 is never reached by
					// stepping.
					pageIndex++;
					if(pageIndex == 2)
					{
						pageIndex = Player.instance.isVip() ? 3 : 0;
					}
					if(pageIndex > 3)
					{
						pageIndex = 0;
					}
					((Page)screen.getChild(new StringBuffer().append("pag").append(pageIndex).toString())).show();
				}
				handled = true;
			}
			else if("menu".equals(command))
			{
				ItemSlot good = (ItemSlot)params[0];
				MainMIDlet.closeDialog();
				// A slot still loading is ignored, though the dialog is closed either way.
				if(good.isLoading())
				{
					handled = true;
				}
				else
				{
					String link = ChatSettings.instance.formatLink(
							good.getItemId(),
							good.getString("cate"),
							good.getItemName(),
							good.getItem().getString("color"),
							text);
					text = new StringBuffer().append(text).append(link).toString();
					ChatSettings.instance.put("mesc", text);
					handled = true;
				}
			}
			else if("face".equals(command))
			{
				String current = (String)params[0];
				text = current == null ? "" : current;
				String emote = ((Attributes)params[1]).getString("cid");
				// The emote code is added only when fitsLength accepts the current and added
				// lengths; otherwise the text and field stay as they were.
				if(ChatSettings.fitsLength(text.length(), emote.length()))
				{
					text = text.concat(emote);
					ChatSettings.instance.put("mesc", text);
				}
				handled = true;
			}
			else if("sena".equals(command))
			{
				Menu recentMenu = ((Menu2)screen).getMenu("prim");
				// Five recent-contact labels, "na0" to "na4", are filled; slots past the stored
				// contacts show a placeholder line.
				for(int i = 0; i < 5; ++i)
				{
					Label name = (Label)recentMenu.getChild(new StringBuffer().append("na").append(i).toString());
					if(i >= ChatSettings.instance.recent.size())
					{
						name.setText("Người liên lạc gần đây");
					}
					else
					{
						name.setText((String)ChatSettings.instance.recent.elementAt(i));
					}
				}
				MainMIDlet.show(recentMenu);
				handled = true;
			}
			else if("sein".equals(command))
			{
				EditField content = new EditField();
				// The contact entry takes at most six characters; its action "seinc(this)" comes
				// back to the "seinc" branch, which stores the text as "cont".
				content.setMaxLength(6);
				content.setAction("seinc(this)");
				content.show();
				handled = true;
			}
			else if("seinc".equals(command))
			{
				EditField field = (EditField)params[0];
				ChatSettings.instance.put("cont", field.getText());
				handled = true;
			}
			else if("set".equals(command))
			{
				int index = Integer.parseInt((String)params[0]);
				// An index past the recent list is ignored but still counts as handled.
				if(index >= ChatSettings.instance.recent.size())
				{
					handled = true;
				}
				else
				{
					String entry = (String)ChatSettings.instance.recent.elementAt(index);
					ChatSettings.instance.put("cont", entry);
					handled = true;
				}
			}
			else if("send".equals(command))
			{
				// A missing or empty message shows a notice and leaves handled false, so the same
				// command is also offered to the next open screen.
				if(params[0] == null)
				{
					MainMIDlet.showMessage(Game.getText("chat_send_msg"));
					handled = false;
				}
				else
				{
					String body = ChatSettings.sanitize((String)params[0]);
					if("".equals(body))
					{
						MainMIDlet.showMessage(Game.getText("chat_send_msg"));
						handled = false;
					}
					else
					{
						// A second parameter replaces the recipient only in private mode; a
						// private message with an empty target is refused.
						if(params.length > 1)
						{
							if("prvte".equals(ChatSettings.instance.mode))
							{
								target = (String)params[1];
							}
						}
						if("".equals(target) && "prvte".equals(ChatSettings.instance.mode))
						{
							MainMIDlet.showMessage(Game.getText("chat_send_msg0"));
							handled = false;
						}
						else
						{
							// Emoticons are expanded before mentions, so "#" codes inside inserted
							// mention text stay as typed.
							text = expandEmoticons(body, (char)0x23, 3);
							text = expandMentions(text);
							sendRateLimited(ChatSettings.instance.mode, target, text);
							// The panel steps back whether or not the rate limit let the message
							// through.
							goBack();
							handled = true;
						}
					}
				}
			}
			else
			{
				handled = false;
			}
		}
		else
		{
			handled = false;
		}
		if(handled)
		{
			result = true;
		}
		else
		{
			screen = MainMIDlet.findScreen("talk");
			if(screen != null)
			{
				if("cbak".equals(command))
				{
					Game.dispatch(new Command("!back"));
					handled = true;
				}
				else if("babc".equals(command))
				{
					if(Battle.instance != null)
					{
						Game.dispatch(new Command("!back"));
						Battle.close();
					}
					else
					{
						ClientCommandHandler.instance.getRiskScreen().showMap();
					}
					handled = true;
				}
				else if("chan".equals(command))
				{
					Menu menu = ((Menu2)screen).getMenu("annl");
					MainMIDlet.closeMenu();
					MainMIDlet.closePopup();
					ToggleOption selected = (ToggleOption)menu.getChild(ChatSettings.instance.mode);
					((ToggleGroup)menu.getChild("chg")).select(selected, true);
					MainMIDlet.show(menu);
					handled = true;
				}
				else if("setc".equals(command))
				{
					String channel = (String)params[0];
					ChatSettings.instance.mode = channel;
					// The reverse of the "rpri" case: switching to private carries the typed text
					// over and reopens as "rpri", while a public channel only refreshes the
					// "chtag" tab in place.
					if("prvte".equals(ChatSettings.instance.mode))
					{
						String typed = ((EditField)screen.getChild("mesc")).getText();
						if(!"".equals(typed))
						{
							draft = typed;
						}
						Game.dispatch(new Command("!back"));
						openPanel("rpri");
					}
					else
					{
						ChatSettings.instance.refreshTab("chtag");
					}
					handled = true;
				}
				else if("puti".equals(command))
				{
					String current = (String)params[0];
					text = current == null ? "" : current;
					PetPanel.instance.showTab(1);
					handled = true;
				}
				else if("stobj".equals(command))
				{
					MainMIDlet.closeDialog();
					Attributes petAttrs = (Attributes)params[0];
					int petId = Integer.parseInt(petAttrs.getString("cid"));
					String petName = petAttrs.getString("left");
					String link = ChatSettings.instance.formatLink(petId, "pet", petName, "green", text);
					text = new StringBuffer().append(text).append(link).toString();
					ChatSettings.instance.put("mesc", text);
					handled = true;
				}
				else if("putp".equals(command))
				{
					String current = (String)params[0];
					text = current == null ? "" : current;
					showOtherPetList();
					handled = true;
				}
				else if("gdes".equals(command))
				{
					ItemSlot good = (ItemSlot)params[0];
					String name;
					if(good != null && !good.isLoading())
					{
						name = new StringBuffer()
							.append(good.getItemName())
							.append("x")
							.append(good.getShort("num"))
							.toString();
					}
					else
					{
						name = "";
					}
					((Label)Game.getCurrentScreen().getChild("gname")).setText(name);
					handled = true;
				}
				else if("chag".equals(command))
				{
					int page;
					if(params.length > 0)
					{
						page = Integer.parseInt((String)params[0]);
						pageIndex = (short)page;
						ItemMenuHandler.instance.loadPackList(page, 1);
					}
					else
					{
						pageIndex++;
						if(pageIndex == 2)
						{
							pageIndex = Player.instance.isVip() ? 3 : 0;
						}
						if(pageIndex > 3)
						{
							pageIndex = 0;
						}
						((Page)screen.getChild(new StringBuffer().append("pag").append(pageIndex).toString())).show();
					}
					handled = true;
				}
				else if("menu".equals(command))
				{
					ItemSlot good = (ItemSlot)params[0];
					MainMIDlet.closeDialog();
					if(good.isLoading())
					{
						handled = true;
					}
					else
					{
						String link = ChatSettings.instance.formatLink(
								good.getItemId(),
								good.getString("cate"),
								good.getItemName(),
								good.getItem().getString("color"),
								text);
						text = new StringBuffer().append(text).append(link).toString();
						ChatSettings.instance.put("mesc", text);
						handled = true;
					}
				}
				else if("face".equals(command))
				{
					String current = (String)params[0];
					text = current == null ? "" : current;
					String smile = ((Attributes)params[1]).getString("cid");
					if(ChatSettings.fitsLength(text.length(), smile.length()))
					{
						text = text.concat(smile);
						ChatSettings.instance.put("mesc", text);
					}
					handled = true;
				}
				else if("send".equals(command))
				{
					if(params[0] == null)
					{
						MainMIDlet.showMessage(Game.getText("chat_send_msg"));
						handled = false;
					}
					else
					{
						String body = ChatSettings.sanitize((String)params[0]);
						if("".equals(body))
						{
							MainMIDlet.showMessage(Game.getText("chat_send_msg"));
							handled = false;
						}
						else
						{
							text = expandEmoticons(body, (char)0x23, 3);
							text = expandMentions(text);
							// Public messages go to the current mode's channel with no recipient.
							sendRateLimited(ChatSettings.instance.mode, "", text);
							goBack();
							handled = true;
						}
					}
				}
				else
				{
					handled = false;
				}
			}
			else
			{
				handled = false;
			}
			if(handled)
			{
				result = true;
			}
			else
			{
				screen = MainMIDlet.findScreen("clog");
				if(screen != null)
				{
					if("cbak".equals(command))
					{
						Game.dispatch(new Command("!back"));
						handled = true;
					}
					else if("babc".equals(command))
					{
						// Unlike the chat panels, "babc" here only steps back and leaves the
						// battle open.
						if(Battle.instance != null)
						{
							Game.dispatch(new Command("!back"));
						}
						else
						{
							ClientCommandHandler.instance.getRiskScreen().showMap();
						}
						handled = true;
					}
					else if("setc".equals(command))
					{
						String channel = (String)params[0];
						// The log view keeps its own channel, separate from the sending mode, and
						// the list is rebuilt for it.
						ChatSettings.instance.channel = channel;
						refreshChatLog(screen);
						ChatSettings.instance.refreshTab("cltag");
						MainMIDlet.closeMenu();
						MainMIDlet.closePopup();
						handled = true;
					}
					else if("chan".equals(command))
					{
						Menu menu = ((Menu2)screen).getMenu("canl");
						MainMIDlet.closeMenu();
						MainMIDlet.closePopup();
						ToggleOption selected = (ToggleOption)menu.getChild(ChatSettings.instance.channel);
						((ToggleGroup)menu.getChild("chg")).select(selected, true);
						MainMIDlet.show(menu);
						handled = true;
					}
					else if("tabc".equals(command))
					{
						// Opens the chat panel set to send on the channel being viewed.
						ChatSettings.instance.mode = ChatSettings.instance.channel;
						showDefaultChat();
						handled = true;
					}
					else if("tapv".equals(command))
					{
						openPrivateChat(pname);
						handled = true;
					}
					else if("taad".equals(command))
					{
						ClientCommandHandler.instance.addFriendByName(pname);
						handled = true;
					}
					else if("titeam".equals(command))
					{
						if(!"".equals(pid))
						{
							// Team packets (16, 4) and (16, 3) carry the selected player's id as
							// an int; nothing is sent while pid is still empty.
							sender.createPacket((byte)16, (byte)4).writeInt(Integer.parseInt(pid)).send();
						}
						handled = true;
					}
					else if("jiteam".equals(command))
					{
						if(!"".equals(pid))
						{
							sender.createPacket((byte)16, (byte)3).writeInt(Integer.parseInt(pid)).send();
						}
						handled = true;
					}
					else if("chtbt".equals(command))
					{
						if(!"".equals(pid))
						{
							NpcFrameTask.requestBattle("", Integer.parseInt(pid));
						}
						handled = true;
					}
					else if("mlog".equals(command))
					{
						if(params.length <= 0)
						{
							handled = true;
						}
						else
						{
							// Selecting a row records its player name and id for the actions
							// below.
							Attributes attrs = (Attributes)params[0];
							if(attrs != null)
							{
								pname = (String)attrs.get("pname");
								pid = (String)attrs.get("pid");
							}
							handled = true;
						}
					}
					else if("menu".equals(command))
					{
						if(params.length <= 0)
						{
							handled = true;
						}
						else
						{
							Attributes attrs = (Attributes)params[0];
							Menu menu = ((Menu2)screen).getMenu("clme");
							// Counts the reasons the menu would be of no use: "tbac" disabled in
							// the "chall", "prvte" and "systm" channels, and a row with no player
							// name. Example: viewing "chall" with an empty name gives 2, so the
							// menu is not shown.
							int disabledReasons = 0;
							if(!"chall".equals(ChatSettings.instance.channel)
									&& !"prvte".equals(ChatSettings.instance.channel)
									&& !"systm".equals(ChatSettings.instance.channel))
							{
								menu.getChild("tbac").setEnabled(true);
							}
							else
							{
								menu.getChild("tbac").setEnabled(false);
								disabledReasons++;
							}
							if(attrs != null)
							{
								pname = (String)attrs.get("pname");
								pid = (String)attrs.get("pid");
							}
							// A null name leaves the player actions enabled or disabled as they
							// were last set.
							if(pname != null)
							{
								if("".equals(pname))
								{
									disabledReasons++;
									menu.getChild("tprv").setEnabled(false);
									menu.getChild("tadd").setEnabled(false);
									menu.getChild("titeam").setEnabled(false);
									menu.getChild("jiteam").setEnabled(false);
									menu.getChild("chtbt").setEnabled(false);
								}
								else
								{
									menu.getChild("tprv").setEnabled(true);
									menu.getChild("tadd").setEnabled(true);
									menu.getChild("titeam").setEnabled(true);
									menu.getChild("jiteam").setEnabled(true);
									menu.getChild("chtbt").setEnabled(true);
								}
							}
							if(disabledReasons < 2)
							{
								MainMIDlet.show(menu);
							}
							handled = true;
						}
					}
					else
					{
						handled = false;
					}
				}
				else
				{
					handled = false;
				}
				if(handled)
				{
					result = true;
				}
				else
				{
					screen = MainMIDlet.findScreen("rata");
					if(screen != null)
					{
						if("puti".equals(command))
						{
							String current = (String)params[0];
							text = current == null ? "" : current;
							PetPanel.instance.showTab(1);
							handled = true;
						}
						else if("stobj".equals(command))
						{
							MainMIDlet.closeDialog();
							Attributes petAttrs = (Attributes)params[0];
							int petId = Integer.parseInt(petAttrs.getString("cid"));
							String petName = petAttrs.getString("left");
							String link = ChatSettings.instance.formatLink(petId, "pet", petName, "green", text);
							text = new StringBuffer().append(text).append(link).toString();
							ChatSettings.instance.put("mesc", text);
							handled = true;
						}
						else if("putp".equals(command))
						{
							String current = (String)params[0];
							text = current == null ? "" : current;
							showOtherPetList();
							handled = true;
						}
						else if("gdes".equals(command))
						{
							ItemSlot good = (ItemSlot)params[0];
							String name;
							if(good != null && !good.isLoading())
							{
								name = new StringBuffer()
									.append(good.getItemName())
									.append("x")
									.append(good.getShort("num"))
									.toString();
							}
							else
							{
								name = "";
							}
							((Label)Game.getCurrentScreen().getChild("gname")).setText(name);
							handled = true;
						}
						else if("chag".equals(command))
						{
							int page;
							if(params.length > 0)
							{
								page = Integer.parseInt((String)params[0]);
								pageIndex = (short)page;
								ItemMenuHandler.instance.loadPackList(page, 1);
							}
							else
							{
								pageIndex++;
								if(pageIndex == 2)
								{
									pageIndex = Player.instance.isVip() ? 3 : 0;
								}
								if(pageIndex > 3)
								{
									pageIndex = 0;
								}
								((Page)screen.getChild(new StringBuffer().append("pag").append(pageIndex).toString())).show();
							}
							handled = true;
						}
						else if("menu".equals(command))
						{
							ItemSlot good = (ItemSlot)params[0];
							MainMIDlet.closeDialog();
							if(good.isLoading())
							{
								handled = true;
							}
							else
							{
								String link = ChatSettings.instance.formatLink(
										good.getItemId(),
										good.getString("cate"),
										good.getItemName(),
										good.getItem().getString("color"),
										text);
								text = new StringBuffer().append(text).append(link).toString();
								ChatSettings.instance.put("mesc", text);
								handled = true;
							}
						}
						else if("face".equals(command))
						{
							String current = (String)params[0];
							text = current == null ? "" : current;
							String smile = ((Attributes)params[1]).getString("cid");
							if(ChatSettings.fitsLength(text.length(), smile.length()))
							{
								text = text.concat(smile);
								ChatSettings.instance.put("mesc", text);
							}
							handled = true;
						}
						else if("send".equals(command))
						{
							if(params[0] == null)
							{
								MainMIDlet.showMessage(Game.getText("chat_send_msg"));
								handled = false;
							}
							else
							{
								String body = ChatSettings.sanitize((String)params[0]);
								if("".equals(body))
								{
									MainMIDlet.showMessage(Game.getText("chat_send_msg"));
									handled = false;
								}
								else
								{
									text = expandEmoticons(body, (char)0x23, 3);
									text = expandMentions(text);
									// The map chat screen always sends on "top" with no recipient,
									// whatever the current mode; the input is closed before
									// stepping back.
									sendRateLimited("top", "", text);
									MainMIDlet.closeInput();
									Game.dispatch(new Command("!back"));
									handled = true;
								}
							}
						}
						else
						{
							handled = false;
						}
					}
					else
					{
						handled = false;
					}
					if(handled)
					{
						result = true;
					}
				}
			}
		}
		return result;
	}
	
	public final void showDefaultChat()
	{
		// The "prvte" mode picks the private panel; every other mode uses the public "talk" panel.
		if("prvte".equals(ChatSettings.instance.mode))
		{
			openPanel("rpri");
		}
		else
		{
			openPanel("talk");
		}
	}
	
	public final void setTarget(String target)
	{
		this.target = target;
		// Also stored under "cont" in the settings object that the chat screens are built from.
		ChatSettings.instance.put("cont", this.target);
	}
	
	private void appendLastChatEntry(String channel)
	{
		Widget panel = MainMIDlet.findScreen("clog");
		// Runs only while the log screen is open and showing this channel or the combined "chall"
		// view; other updates appear when the log is next rebuilt.
		if(panel != null && (channel.equals(ChatSettings.instance.channel) || ChatSettings.instance.channel.equals("chall")))
		{
			// The whole log is reloaded just to take its last row, so it must hold at least one
			// row or the index is out of range.
			Object[] entries = ChatSettings.toRows(ChatSettings.loadLog(ChatSettings.instance.channel));
			ItemList list = (ItemList)panel.getChild("chlog");
			String[] last = (String[])entries[entries.length - 1];
			Attributes attrs;
			(attrs = new Attributes()).put("pname", last[0]);
			attrs.put("txt", last[1]);
			attrs.put("pid", last[2]);
			list.add(attrs);
		}
	}
	
	@Override
	public final boolean handleOtherPacket(Packet packet)
	{
		// No other packets are handled here.
		return false;
	}

	public final void showChatLog()
	{
		Widget screen = MainMIDlet.loadScreen("clog", ChatSettings.instance);
		MainMIDlet.show(screen);
		// The list is filled after the screen is shown; then, as in openPanel, the back control
		// gets the battle or the normal action.
		refreshChatLog(screen);
		screen.getChild("talb").setAction(Battle.instance != null ? "babc" : "cbak");
	}
	
	public final void showMapChat()
	{
		// Starts from an empty message in "map" mode; the "rata" screen is built from settings
		// that already hold the cleared "mesc".
		text = "";
		ChatSettings.instance.mode = "map";
		ChatSettings.instance.put("mesc", text);
		Widget screen = MainMIDlet.loadScreen("rata", ChatSettings.instance);
		ItemList list = (ItemList)screen.getChild("cfac");
		list.clear();
		ListNode face = buildFaceList().first();
		while(face != null)
		{
			list.add((Attributes)face);
			face = face.next();
		}
		MainMIDlet.show(screen);
	}
}
