/*
 * Shows the roster as a flat list of group rows and contact rows on a tabbed screen, and turns
 * menu commands, keys and taps into actions on the midlet and the session. Rows are labelled
 * "group#" or "group#name", and findSelected splits the selected label at its last '#' to get back
 * to the roster entry. Menu labels go to commandAction, which opens forms. Each form reports back
 * through handle by frame name, where its fields are read, the session is called, screens are
 * refreshed and the form is closed. Key 1 in stage 4 switches a quick-setting mode in which number
 * keys flip midlet settings.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class FriendListCanvas extends Canvas 
implements Handler,CommandListener {
    
    private MidletMain midlet;
    private YahooSession session;
    private BuddyList friends;
    public CommandMenu menu;
    public TextEntryList listView;    
    /**
     * Holds only 0 (normal key handling) or 1 (quick settings active). keyPressed cycles it and
     * paintQuickSetting draws its marker.
     */
    private int quickMode=0;
    public CallbackList logger=new CallbackList("FrameFriend");
    public static FriendListCanvas instance;
    
    public FriendListCanvas(MidletMain midlet){
        
        setTitle("Nefanasa Yahoo");
        this.midlet=midlet;
        // The session and roster are cached once here; rebuildList rereads midlet.service.roster
        // on each call instead of using this field.
        this.session=midlet.service;
        this.friends=midlet.service.roster;
        this.menu=new CommandMenu(midlet);
        
        listView=new TextEntryList(this);
        listView.images=midlet.icons;
        listView.lineMode=false;
        listView.shortcutsEnabled=true;
        listView.textEntryEnabled=true;
        
        
    }
    
    public final void show(){        
        midlet.setCanvas(this);        
    }
    
    /**
     * Clears and refills the list from the roster: each group gives a "group#" row followed by its
     * contacts as "group#name". The selection is restored by position, not by item, so after rows
     * are added or removed it can land on a different row. force only decides whether to repaint;
     * callers that repaint on their own pass false.
     */
    public final void rebuildList(boolean force){        
        // This local shadows the cached friends field, so the list always follows the midlet's
        // current roster.
        BuddyList friends=midlet.service.roster;
        int sel=listView.getSelectedIndex();
        listView.clear();
        int gcnt=friends.groups.size();
        for (int j=0;j<gcnt;j++) {
            NamedList group=friends.getGroup(j);
            if(group!=null){
                listView.addItem(-1,group.name+"#",group.current);
                // Entries in the not-friend group stay visible even when offline entries are
                // hidden.
                boolean ignoreGroup=group.name.equals(":::Not Friend::");
                int bcnt=group.entries.size();
                for (int i=0;i<bcnt;i++) {
                    ChatContact be=group.get(i);
                    if(be!=null){
                        
                        if(midlet.showOffline){
                            listView.addItem(-1,group.name+"#"+be.name,be.data);
                        }else{
                            // With showOffline off, priority 3 rows are dropped. For example, a
                            // priority 3 contact in an ordinary group disappears, but the same
                            // contact in the not-friend group stays.
                            if(be.priority!=3||ignoreGroup){
                                listView.addItem(-1,group.name+"#"+be.name,be.data);
                            }
                        }
                        
                    }
                }
            }
        }
        listView.trimToSize();
        // A missing selection (-1) moves to the first row when rows exist. Otherwise the old index
        // is reselected, which on an empty list stays -1.
        if(listView.getSize()>0&&sel<0){
            listView.selectItem(0);
        }else{
            listView.selectItem(sel);
        }
        if(force){
            repaint();
        } 
    }    
    
    /**
     * Order matters here: the list fills the whole canvas, the quick-setting marker is drawn over
     * it, and the tabs are painted last so they stay on top.
     */
    public final void paint(Graphics g){
        listView.paint(g,0,0,getWidth(),getHeight());
        paintQuickSetting(g);
        midlet.tabs.paint(this,g);
    }
    
    /**
     * Menu labels are matched as plain strings in commandAction(), so a renamed label has to be
     * renamed there as well. Stage 4 gets the full set, and connection mode 0 adds conference,
     * move, stealth, ignore and rename entries.
     */
    public final void buildMenu(){
        // Runs before any label is added, so each call builds the menu from scratch for the
        // current stage and connection mode.
        menu.clearCommands(this);
        if(midlet.connectionMode==0){
            if(midlet.stage==4){
                menu.addLabel("Chat");
                menu.addLabel("Status");
                menu.addLabel("Log Off");
                menu.addLabel("New Private Chat");
                menu.addLabel("New Conference");
                menu.addLabel("Info Friend");
                menu.addLabel("Info User");
                menu.addLabel("Clear All Chat");
                menu.addLabel("Close All Chat");
                menu.addLabel("Add Friend");
                menu.addLabel("Remove Friend");            
                menu.addLabel("Move Friend");
                menu.addLabel("Stealth Friend");            
                menu.addLabel("Ignore Friend");
                menu.addLabel("Rename Group");
                menu.addLabel("System Info");
                menu.addLabel("Setting");
                menu.addLabel("About");
            }else{
                menu.addLabel("Chat");
                menu.addLabel("Info Friend");
                menu.addLabel("Info User");
                menu.addLabel("Clear All Chat");
                menu.addLabel("Close All Chat");
                menu.addLabel("System Info");
                menu.addLabel("Setting");
                menu.addLabel("About");
            }
        }else{
            if(midlet.stage==4){
                menu.addLabel("Chat");
                menu.addLabel("Status");
                menu.addLabel("Log Off");
                menu.addLabel("New Private Chat");
                menu.addLabel("Info Friend");
                menu.addLabel("Info User");
                menu.addLabel("Clear All Chat");
                menu.addLabel("Close All Chat");
                menu.addLabel("Add Friend");
                menu.addLabel("Remove Friend");
                menu.addLabel("System Info");
                menu.addLabel("Setting");
                menu.addLabel("About");
            }else{
                menu.addLabel("Chat");                
                menu.addLabel("Info Friend");
                menu.addLabel("Info User");
                menu.addLabel("Clear All Chat");
                menu.addLabel("Close All Chat");            
                menu.addLabel("System Info");
                menu.addLabel("Setting");
                menu.addLabel("About");   
            }
        }
        menu.apply(this,this);
    }
    
    /**
     * Opens AddFriendForm prefilled with name. With null, the prefill is the selected not-friend
     * contact's name, or empty when a friend or group row is selected.
     */
    public final void openChat(String name){
        
        if(name==null){
            name="";            
            //default to the selected not-friend entry
            ChatContact c= findSelected(3);
            if(c!=null)name=c.name;
        }
        AddFriendForm.show(this,name);
    }
    
    /**
     * Contacts in the not-friend group are removed at once on this side: roster entry, list row
     * and chat. Other contacts go through RemoveFriendForm, whose result arrives in handle under
     * FrameFriendRemove. Group rows do nothing.
     */
    private void removeFriend(){
        ChatContact c= findSelected(0);
        if(c!=null){
            // alias is used here as the contact's group name, as in removeEntry and
            // RemoveFriendForm below.
            boolean notFriend=c.alias.equals(":::Not Friend::");
            if(notFriend){
                friends.removeEntry(c.alias,c.name);
                
                int sel=listView.getSelectedIndex();
                // Selection moves up before the row is removed. For example, removing row 5 leaves
                // row 4 selected, the row just above it.
                listView.selectItem(sel-1);
                listView.removeItem(sel);
                midlet.removeChat(c);
                return;
            }
            RemoveFriendForm.show(this,c.name,c.alias);
        }
    }
    
    /**
     * Works from a group row or a contact row, since both labels start with the group name before
     * the last '#'. For example, "Family#" and "Family#bob" both yield Family. The not-friend
     * group and labels with '#' at position 0 are never renamed.
     */
    private void renameGroup(){
        int sel=listView.getSelectedIndex();
        MessageData md=listView.getItem(sel);
        String label=md.label;
        int idx=MessageHandler.lastIndexOf(label,"#");
        NamedList ne=null;
        if(idx>0){
            String friend=label.substring(0,idx);
            ne=friends.findGroup(friend);
        }
        if(ne!=null&&!ne.name.equals(":::Not Friend::")){            
            String title="Group Rename";
            String name="FrameGroupRename";            
            // The entry starts with the current group name; handle later reads it back as
            // FrameManager's default text, next to the typed input, under FrameGroupRename.
            FrameManager.show(this,name,title,ne.name);
        }
    }
    
    private void openSelectedChat(){     
        focusFriend(findSelected(1));
    }
    
    /**
     * Unknown names are added to the roster as strangers first. The list is then rebuilt without
     * repainting so the new row exists before the chat tab is shown.
     */
    public final void openChatByName(String name){    
        ChatContact c=session.roster.findBuddy(name);
        if(c==null){
            c=session.roster.addStranger(name);
        }
        rebuildList(false);
        focusFriend(c);         
    }
    
    
    /**
     * showChat returns the tab index of the contact's chat, which then becomes the selected tab. A
     * null contact, as findSelected gives for group rows, does nothing.
     */
    private void focusFriend(ChatContact c){    
        if(c!=null){            
            int idx=midlet.showChat(c);
            midlet.tabs.setSelectedIndex(idx);
        }
    }
    
    /**
     * Returns null for group rows (labels ending in '#'), for labels whose last '#' is not after
     * position 0, and when the mode's group test fails. Mode 0 looks up the entry within its
     * group, 1 searches the roster by name alone, 2 accepts only contacts outside the not-friend
     * group, and 3 accepts only contacts inside it.
     */
    private ChatContact findSelected(int mode){
        int sel=listView.getSelectedIndex();
        MessageData md=listView.getItem(sel);
        String label=md.label;
        if(!label.endsWith("#")){
            int idx=MessageHandler.lastIndexOf(label,"#");
            if(idx>0){
                String friend=label.substring(0,idx);
                String name=label.substring(idx+1);
                switch(mode){
                    case 0:return friends.findEntry(friend,name);
                    case 1:return friends.findBuddy(name);
                    case 2:
                        if(!friend.equals(":::Not Friend::"))
                            return friends.findEntry(friend,name);
                        else return null;
                    case 3:
                        if(friend.equals(":::Not Friend::"))
                            return friends.findEntry(friend,name);
                        else return null;
                }
            }
        }
        return null;
    }
    
    /**
     * Dispatches on the exact label text added in buildMenu; a label with no branch here does
     * nothing. Branches that open a form complete later, when the form calls handle.
     */
    public final void commandAction(Command command, Displayable d) {
        String label = command.getLabel();
        if(label.equals("Chat")){
            openSelectedChat();
        }else if(label.equals("Status")){
            StatusScreen.show(this);
        }else if(label.equals("New Private Chat")){
            String title="New Private Chat";
            String name="FrameNewPrivateChat";
            String value="";
            FrameManager.show(this,name,title,value);
        }else if(label.equals("New Conference")){
            ConferenceInviteForm.show(this,null);
        }else if(label.equals("Clear All Chat")){
            // rebuildList(true) refreshes and repaints the list straight after the chats change,
            // for both clear and close.
            midlet.clearAllChats();
            rebuildList(true);
        }else if(label.equals("Close All Chat")){
            midlet.closeAllChats();
            rebuildList(true);
        }else if(label.equals("Info User")){
            
            // Counts skip the not-friend group, and each contact is tallied once by priority: 1
            // online, 2 mobile, 4 idle, 5 busy, and any other value, including 3, offline. For
            // example, priorities 1, 3, 5 and 7 give Online 1, Busy 1, Offline 2 and Friend 4.
            BuddyList buddyList=session.roster;
            Vector column=new Vector();
            int gc=0;
            int bc=0;
            int online=0;
            int wap=0;
            int idle=0;
            int busy=0;
            int offline=0;
            int groupTotal=buddyList.groups.size();
            for (int gi=0;gi<groupTotal;gi++) {
                NamedList ne=buddyList.getGroup(gi);
                if(ne!=null&&!ne.name.equals(":::Not Friend::")){
                    gc++;
                    int entryTotal=ne.entries.size();
                    for (int ei=0;ei<entryTotal;ei++) {
                        ChatContact bne=ne.get(ei);
                        if(bne!=null){
                            bc++;
                            if(bne.priority==1){
                                online++;
                            }else if(bne.priority==2){
                                wap++;
                            }else if(bne.priority==4){
                                idle++;
                            }else if(bne.priority==5){
                                busy++;
                            }else{
                                offline++;
                            }
                        }
                    }
                }
            }
            // Each line is one string, and its leading colour tags are passed to
            // ChatInfo.showLines together with the text.
            column.addElement("User Information");
            column.addElement("<red>"+ChatInfo.midlet.service.builder.userId);
            column.addElement("<red>"+buddyList.name+" "+buddyList.statusText);
            column.addElement("<blue>Start: <black>"+
                    DateFormatter.format(buddyList.updateTime,
                            ChatInfo.midlet.timeFixed,
                            18));
            column.addElement("<blue>Group: <black>"+gc);
            column.addElement("<blue>Friend: <black>"+bc);
            column.addElement("<green>Online: <black>"+online);
            column.addElement("<green>Mobile: <black>"+wap);
            column.addElement("<green>Idle: <black>"+idle);
            column.addElement("<green>Busy: <black>"+busy);
            column.addElement("<green>Offline: <black>"+offline);
            NamedList strangers=buddyList.findGroup(":::Not Friend::");
            // When there is no not-friend group the count shows 0 instead of failing.
            column.addElement("<blue>Not Friend: "+(strangers==null?0:strangers.entries.size()));
            // Stealth and ignored name lists are shown only in mode 0, the same mode that
            // offers those menu items.
            if(ChatInfo.midlet.connectionMode==0){
                // Header counts are vector sizes, so null names are counted here but skipped in
                // the listing that follows; the same holds for the ignored names.
                int stealthCount=buddyList.awaitingNames.size();
                column.addElement("<blue>Stealth: "+stealthCount);
                int stealthTotal=buddyList.awaitingNames.size();
                for (int si=0;si<stealthTotal;si++) {
                    String name=(String)buddyList.awaitingNames.elementAt(si);
                    if(name!=null){
                        column.addElement("<green>"+name);
                    }
                }
                
                int ignoredCount=buddyList.ignoredNames.size();
                column.addElement("<blue>Ignored: "+ignoredCount);
                
                int ignoredTotal=buddyList.ignoredNames.size();
                for (int ii=0;ii<ignoredTotal;ii++) {
                    String name=(String)buddyList.ignoredNames.elementAt(ii);
                    if(name!=null){
                        column.addElement("<green>"+name);
                    }
                }
            }
            ChatInfo.showLines(this,column);
        }else if(label.equals("Info Friend")){
            // Mode 0 lets Info Friend work for not-friend contacts too, unlike Move and Stealth
            // below.
            ChatContact c= findSelected(0);
            if(c!=null)ChatInfo.showFriendInfo(this,c);
        }else if(label.equals("Add Friend")){
            openChat(null);
        }else if(label.equals("Remove Friend")){
            removeFriend();
        }else if(label.equals("Move Friend")){
            // Mode 2 gives null for not-friend contacts and group rows, so no form opens for them;
            // Stealth uses the same mode.
            ChatContact c= findSelected(2);
            if(c!=null)MoveFriendForm.show(this,c.name,c.alias);
        }else if(label.equals("Stealth Friend")){
            ChatContact c= findSelected(2);
            if(c!=null)StealthFriendForm.show(this,c.name,c.blocked);
        }else if(label.equals("Ignore Friend")){
            IgnoreScreen.show(this);
        }else if(label.equals("Rename Group")){
            renameGroup();
        }else if(label.equals("Setting")){
            SettingsForm.show(this);
        }else if(label.equals("System Info")){
            ChatInfo.showSystemInfo(this);
        }else if(label.equals("About")){
            ChatInfo.showList(this);
        }else if(label.equals("Log Off")){
            // The confirmation canvas is renamed FrameAlert after it is shown, so its Exit result
            // reaches the FrameAlert branch of handle. It is set inactive here and set active
            // again when logoff starts.
            MessageCanvas.show(
                    this,
                    2,
                    "Log Off","Are you sure to logoff ?");
            MessageCanvas.instance.setMargin(1);
            MessageCanvas.instance.frame.name="FrameAlert";
            MessageCanvas.instance.active=false;
        }
    }    
    
    /**
     * Forms call this with their frame name, an action and the button that closed them. Each
     * branch acts only on the Exit action and reads the form's static instance before the form is
     * disposed. Closing without the confirming button still refreshes the screens and disposes the
     * form. The result is 0 in every case.
     */
    public final int handle(String frame,String action, String button) {        
        if(frame.equals("FrameAlert")){
            
            if(action.equals("Exit")){
                if(button.equals("After Yes")){
                    // On confirm, the same alert canvas is reused as the wait screen: its frame
                    // becomes FrameWait, and its callbacks are replaced by the service, all before
                    // logOff is called.
                    MessageCanvas.instance.setMode(3);
                    MessageCanvas.instance.setMargin(4);
                    MessageCanvas.instance.setMessage("Logoff in progress...");
                    
                    MessageCanvas.instance.frame.name="FrameWait";
                    MessageCanvas.instance.frame.clearCallbacks();
                    MessageCanvas.instance.frame.addCallback(midlet.service);
                    MessageCanvas.instance.backToMain();
                    MessageCanvas.instance.active=true;
                    midlet.showConnectionScreen();
                    midlet.handler.reopenAll();
                    midlet.service.logOff();
                    
                } else{
                    // Any other button cancels: screens are refreshed and the alert is disposed
                    // without logging off.
                    midlet.refreshScreens(true);
                    MessageCanvas.dispose();
                }
            }
            
        } else if(frame.equals("FrameFriendAdd")){
            
            if(action.equals("Exit")){
                if(button.equals("After Add")){
                    session.sendMessage(
                            AddFriendForm.instance.friendId,
                            AddFriendForm.instance.message,
                            AddFriendForm.instance.groupName);
                }
                midlet.refreshScreens(true);
                AddFriendForm.destroy();
            }
            
        } else  if(frame.equals("FrameFriendRemove")){
            
            if(action.equals("Exit")){
                if(button.equals("After Remove")){
                    session.sendStatus(
                            RemoveFriendForm.instance.friendId,
                            RemoveFriendForm.instance.groupName);
                }
                midlet.refreshScreens(true);
                RemoveFriendForm.dispose();
            }
            
        } else if(frame.equals("FrameFriendMove")){
            
            if(action.equals("Exit")){
                if(button.equals("After Move")){
                    session.sendFriendAdd(
                            MoveFriendForm.instance.friendId,
                            MoveFriendForm.instance.oldGroup,
                            MoveFriendForm.instance.newGroup);
                }
                midlet.refreshScreens(true);
                MoveFriendForm.dispose();
            }
            
        } else  if(frame.equals("FrameFriendStealth")){
            
            if(action.equals("Exit")){
                if(button.equals("After OK")){
                    session.sendStatus(
                            StealthFriendForm.instance.friendId,
                            StealthFriendForm.instance.permanentlyOffline);
                }
                midlet.refreshScreens(true);
                StealthFriendForm.dispose();
            }
            
        } else if(frame.equals("FrameIgnore")){
            
            if(action.equals("Exit")){
                if(button.equals("After Add")){
                    // true for After Add and false for After Remove, on the same session call; any
                    // other button sends nothing.
                    session.sendTyping(IgnoreScreen.instance.result,true);
                }else if(button.equals("After Remove")){
                    session.sendTyping(IgnoreScreen.instance.result,false);
                }
                midlet.refreshScreens(true);
                IgnoreScreen.dispose();
            }
            
        } else if(frame.equals("FrameStatus")){
            
            if(action.equals("Exit")){
                if(button.equals("After OK")){
                    midlet.service.sendAuth();
                }
                midlet.refreshScreens(true);
                StatusScreen.dispose();
            }
            
        } else if(frame.equals("FrameGroupRename")){
            
            if(action.equals("Exit")){
                if(button.equals("After OK")){
                    session.sendNotice(
                            FrameManager.instance.getDefaultText(),
                            FrameManager.instance.getInput());
                }
                midlet.refreshScreens(true);
                FrameManager.close();
            }
            
        } else if(frame.equals("FrameConferenceInvite")){
            
            if(action.equals("Exit")){
                if(button.equals("After OK")){
                    // The conference is created through midlet.handler rather than the session,
                    // using the form's name, selected friends and message.
                    midlet.handler.createGroup(
                            ConferenceInviteForm.instance.name,
                            ConferenceInviteForm.instance.selectedFriends,
                            ConferenceInviteForm.instance.message);
                }
                midlet.refreshScreens(true);
                ConferenceInviteForm.destroy();
            }
            
        } else  if(frame.equals("FrameNewPrivateChat")){
            
            if(action.equals("Exit")){
                if(button.equals("After OK")){
                    // The typed name is lowercased before openChatByName, so mixed-case input is
                    // looked up, and if needed added, in lowercase.
                    openChatByName(FrameManager.instance.getInput().toLowerCase());
                }
                midlet.refreshScreens(true);
                FrameManager.close();
            }
            
        } else if(frame.equals("FrameSetting")){
            
            if(action.equals("Exit")){
                if(button.equals("After Save")){
                    // Menus are rebuilt only after a save; leaving the form another way keeps the
                    // old menus.
                    MidletMain.updateMenus();                    
                }
                midlet.refreshScreens(true);
                SettingsForm.release();                
            }
            
        } else if(frame.equals("FrameInfo")){
            
            // The info screen only closes; nothing is sent.
            if(action.equals("Exit")){               
                midlet.refreshScreens(true);
                InfoScreen.dispose();                
            }
            
        }
        return 0;
    }
    
    
    /**
     * Draws a 7x7 square at the right end of the tabs' width, with a 1-pixel blue border and a
     * white centre, only while quickMode is 1. For example, with tabs.width 176 it covers x 169 to
     * 175 and y 0 to 6.
     */
    private void paintQuickSetting(Graphics g){
        int cx=midlet.tabs.width-7;
        int cy=0;
        int cw=7;
        int ch=7;
        if(quickMode==1){                           
            g.setColor(0,0,255);
            g.fillRect(cx,cy,cw,ch);
            g.setColor(255,255,255);
            g.fillRect(cx+1,cy+1,cw-2,ch-2);
        }
    }    
    
    /**
     * Gives the On or Off suffix used in the quick-setting messages below.
     */
    private static final String toOnOff(boolean value){
        String result="Off";
        if(value){
            result="On";
        }
        return result;
    }
    
    /**
     * In stage 4, key 1 switches quick-setting mode between 0 and 1. While it is on, keys 2
     * to 9, 0, * and # each flip one setting and do not reach the list.
     */
    protected final void keyPressed(int keyCode){   
        midlet.backlightOn();
        if(keyCode==Canvas.KEY_NUM1){
            if(midlet.stage==4){
                // Incrementing from 1 gives 2, which wraps to 0, so the mode only ever alternates
                // between 0 and 1.
                quickMode++;
                if(quickMode>1)quickMode=0;                
                if(quickMode==0){
                    listView.showMessage("Menu Normal");
                }else if(quickMode==1){
                    listView.showMessage("Menu Quick Setting");
                }
                repaint();
            }
        }else if(quickMode>0&&((keyCode>=Canvas.KEY_NUM2&&
                keyCode<=Canvas.KEY_NUM9)||
                keyCode==Canvas.KEY_STAR||
                keyCode==Canvas.KEY_NUM0||
                keyCode==Canvas.KEY_POUND)){
            
            // When quickMode is set but the stage is not 4, the key is swallowed with only a
            // repaint.
            if(midlet.stage==4&&quickMode==1){
                boolean b;
                switch(keyCode){
                    
                    case Canvas.KEY_NUM2:
                        b=midlet.autoLogin;
                        midlet.autoLogin = !b;
                        listView.showMessage("Auto Connect-"+toOnOff(midlet.autoLogin));
                        break;
                    case Canvas.KEY_NUM3:
                        b=midlet.showOffline;
                        midlet.showOffline = !b;
                        listView.showMessage("Show Offline-"+toOnOff(midlet.showOffline));
                        // Show Offline changes which rows exist, so the list is rebuilt here; the
                        // repaint after the switch draws it.
                        rebuildList(false);
                        break;
                    case Canvas.KEY_NUM4:
                        b=midlet.ignoreNonFriend;
                        midlet.ignoreNonFriend = !b;
                        listView.showMessage("Ignore not Friend-"+toOnOff(midlet.ignoreNonFriend));
                        break;
                    case Canvas.KEY_NUM5:
                        b=midlet.formatChat;
                        midlet.formatChat = !b;
                        listView.showMessage("Format Chat-"+toOnOff(midlet.formatChat));
                        break;
                    case Canvas.KEY_NUM6:
                        b=midlet.clearChatOnClose;
                        midlet.clearChatOnClose = !b;
                        listView.showMessage("Clear Chat On Close-"+toOnOff(midlet.clearChatOnClose));
                        break;
                    case Canvas.KEY_NUM7:
                        b=midlet.genericLight;
                        midlet.genericLight = !b;
                        listView.showMessage("Generic Light-"+toOnOff(midlet.genericLight));
                        break;
                    case Canvas.KEY_NUM8:
                        b=midlet.genericInsertText;
                        midlet.genericInsertText = !b;
                        listView.showMessage("Generic Insert Text-"+toOnOff(midlet.genericInsertText));
                        break;
                    case Canvas.KEY_NUM9:
                        b=midlet.genericKeyboard;
                        midlet.genericKeyboard = !b;
                        listView.showMessage("Generic Keyboard-"+toOnOff(midlet.genericKeyboard));
                        //let an open composer pick up the new keyboard mode
                        if(ChatComposer.instance!=null){
                            ChatComposer.instance.refreshDisplay();
                        }
                        break;
                    case Canvas.KEY_NUM0:
                        b=midlet.enableVibrate;
                        midlet.enableVibrate = !b;
                        listView.showMessage("Vibrate Enabled-"+toOnOff(midlet.enableVibrate));
                        break;
                    case Canvas.KEY_STAR:
                        b=midlet.enableSound;
                        midlet.enableSound = !b;
                        listView.showMessage("Sound Enabled-"+toOnOff(midlet.enableSound));
                        break;
                    case Canvas.KEY_POUND:
                        b=midlet.enableLED;
                        midlet.enableLED = !b;
                        listView.showMessage("Light Enabled-"+toOnOff(midlet.enableLED));
                        break;
                }
            }
            // Repaint runs for every quick-setting key, including when the stage is not 4 and
            // nothing changed.
            repaint();         
        }else{        
            // KEY_NUM5 is excluded first because many phones report it as the FIRE game action.
            // Excluding it lets 5 reach the tabs and list as an ordinary key instead of opening a
            // chat.
            if(keyCode!=Canvas.KEY_NUM5){
                if(getGameAction(keyCode)==Canvas.FIRE){
                    openSelectedChat();
                    return;
                }
            }
            
            // The tabs see the key before the list, and both receive it.
            midlet.tabs.handleKey(keyCode);
            listView.handleKeyPressed(keyCode);
        }
    }
    
    protected final void keyReleased(int keyCode){
        midlet.backlightOn();
        // Only the list receives key releases; the tabs do not.
        listView.handleKeyReleased(keyCode);
    }
    
    /**
     * The screen list gets the tap first. In stage 4, tapping a contact row opens its chat.
     * Otherwise the previous selection is put back, so tapping a group row does not move the
     * selection.
     */
    protected final void pointerPressed(int x, int y){
        midlet.backlightOn();
        if(!midlet.tabs.handlePointer(x, y)){
            listView.handlePointer(x,y);            
            if(midlet.stage==4){
                int sel = listView.indexAtPoint(x,y);
                if(sel>=0){
                    int old=listView.getSelectedIndex();                    
                    listView.selectItem(sel);
                    // findSelected reads the current selection, so the tapped row has to be
                    // selected before this lookup.
                    ChatContact blockEntryO = findSelected(0); 
                    if(blockEntryO!=null)
                    {
                        openSelectedChat();
                        return;
                    }
                    listView.selectItem(old);
                }
            }
        }
    }
    
    protected final void pointerReleased(int x, int y) {
        midlet.backlightOn();
    }
    
    protected final void showNotify(){
        // The midlet is told when this canvas is shown, and hideNotify below tells it when the
        // canvas is hidden.
        midlet.onCanvasShown(this);        
    }

    protected final void hideNotify(){
        midlet.onCanvasHidden(this);        
    }

}
