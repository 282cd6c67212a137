/*
 * Acts as the application's entry point and central coordinator. It owns the display, the settings
 * fields and the long-lived helpers, and the constructor publishes it as ChatInfo.midlet so static
 * screen helpers can reach it. Open screens are tracked as tabs keyed by strings such as "chat-"
 * plus a lower-cased name: show methods create or update a tab, remove methods drop one, and both
 * end in refreshScreens, while resolve opens the real screen behind a chosen tab. handle reacts to
 * the loading screen closing by starting an auto login or showing the login form. Shutdown runs
 * saveSettings, disposeForms, closeScreens and releaseResources, in that order, before
 * notifyDestroyed.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public class MidletMain extends MIDlet implements Resolver, Handler
{
    public Display display;

    /**
     * Set once, when the instance is created.
     */
    public long startTime = System.currentTimeMillis();

    /**
     * Starts at 0. handle shows options when it is 1, and otherwise sets it to 2 before starting
     * login.
     */
    public int stage = 0;

    public int screenWidth;

    public int screenHeight;

    public String storeVersion;

    public String serverHost;

    public int serverPort;

    public String altHost;

    public int altPort;

    public int timeFixed;

    public int gmtFixed;

    public int keyboardLayout;

    public int chatMaxMessage;

    public int conferenceMaxMessage;

    public boolean autoLogin;

    public boolean showOffline;

    public boolean ignoreNonFriend;

    public boolean formatChat;

    public boolean clearChatOnClose;

    public boolean genericLight;

    /**
     * True while the hour-long backlight timer set by keepBacklightOn is active; backlightOn
     * clears it.
     */
    public boolean backlightLocked = false;

    public boolean genericInsertText;

    public boolean genericKeyboard;

    public boolean enableSound;

    public boolean enableVibrate;

    public boolean enableLED;

    public FontSettings fontSettings;

    public NotifySettings soundSettings;

    public NotifySettings vibrateSettings;

    public NotifySettings ledSettings;

    /**
     * When true, saveDirtySettings writes the identity part and then clears the flag.
     */
    public boolean isDirty = false;

    /**
     * In mode 1, auto login also needs a non-empty proxyHost and proxyPort.
     */
    public int connectionMode;

    public String yahooId;

    public String yahooPassword;

    public String proxyHost;

    /**
     * Kept as text; only whether it is empty is checked before auto login.
     */
    public String proxyPort;

    public int statusCode;

    public String statusMessage;

    public boolean busy;

    public SmileyTable smileys;

    public ImageList icons;

    public SoundPlayer sounds;

    public RichTextParser parser;

    public TabBar tabs;

    public YahooSession service;

    public MessageHandler handler;

    /**
     * Requests garbage collection, registers this instance as ChatInfo.midlet, then shows and
     * initializes the loading screen. The helper fields stay null in this constructor.
     */
    public MidletMain()
    {
        try
        {
            java.lang.System.gc();
        }
        catch (Exception e)
        {
        }
        display = Display.getDisplay(this);
        ChatInfo.midlet = this;
        LoadingScreen.show(this);
        LoadingScreen.instance.initialize();
    }

    /**
     * Nothing happens on start; setup is done in the constructor and the loading screen.
     */
    protected void startApp()
    {
    }

    protected void pauseApp()
    {
    }

    /**
     * Only releases helpers. Unlike exit, it saves no settings and disposes no forms or screens.
     */
    protected void destroyApp(boolean unconditional)
    {
        releaseResources();
    }

    /**
     * Hands each helper to its class's static release method and nulls the field, so a repeated
     * call passes nulls to those methods. For the message handler, it empties and drops the
     * conference roster's entries and spare vectors before dropping the handler itself.
     */
    private void releaseResources()
    {
        SoundPlayer.release(sounds);
        sounds = null;
        RichTextParser.dispose(parser);
        parser = null;
        TabBar.destroy(tabs);
        tabs = null;
        YahooSession.release(service);
        service = null;
        if (handler != null)
        {
            MessageHandler handler = this.handler;
            if (handler.roster != null)
            {
                ConferenceList conferences = handler.roster;
                // entries is emptied without a null check, so a non-null roster is expected to
                // hold a non-null entries vector.
                conferences.entries.removeAllElements();
                conferences.entries = null;
                // spare is null once a message for an unknown room has been answered
                if (conferences.spare != null)
                {
                    conferences.spare.removeAllElements();
                }
                conferences.spare = null;
            }
            handler.roster = null;
        }
        handler = null;
        SmileyTable.release(smileys);
        smileys = null;
    }

    /**
     * Settings are written first, while all state still exists. Then every form, including the
     * login form, and every screen, including the message canvas, is disposed, the helpers are
     * released, and only then is the MIDlet reported destroyed.
     */
    public final void exit(boolean saveIdentity, boolean saveOptions)
    {
        // The first flag saves the general settings, the second the options.
        saveSettings(saveIdentity, saveOptions);
        disposeForms(true);
        closeScreens(true);
        releaseResources();
        this.notifyDestroyed();
    }

    /**
     * Refreshes menus on whichever screens exist; an open conference screen is refreshed like the
     * others.
     */
    public static void updateMenus()
    {
        if (FriendListCanvas.instance != null)
        {
            FriendListCanvas.instance.rebuildList(false);
            FriendListCanvas.instance.buildMenu();
        }
        if (ChatCanvas.instance != null)
        {
            ChatCanvas.instance.updateMenu();
        }
        if (ConferenceScreen.instance != null)
        {
            ConferenceScreen.instance.updateCommands();
        }
        if (ContactRequestCanvas.instance != null)
        {
            ContactRequestCanvas.instance.updateCommands();
        }
        if (MessageCanvas.instance != null)
        {
            MessageCanvas.instance.reapplyMode();
        }
        if (ChatComposer.instance != null)
        {
            ChatComposer.instance.refreshDisplay();
        }
    }

    /**
     * Tears down the screen singletons. The friend list's logger, menu and list view are released
     * and nulled before the instance itself. withMessages decides whether the message canvas is
     * disposed too; exit passes true.
     */
    public static void closeScreens(boolean withMessages)
    {
        if (FriendListCanvas.instance != null)
        {
            CallbackList.release(FriendListCanvas.instance.logger);
            FriendListCanvas.instance.logger = null;
            CommandMenu.release(FriendListCanvas.instance.menu);
            FriendListCanvas.instance.menu = null;
            TextEntryList.release(FriendListCanvas.instance.listView);
            FriendListCanvas.instance.listView = null;
        }
        FriendListCanvas.instance = null;
        ChatCanvas.destroy();
        ConferenceScreen.close();
        if (ContactRequestCanvas.instance != null)
        {
            ContactRequestCanvas.instance.dispose();
        }
        ContactRequestCanvas.instance = null;
        if (withMessages)
        {
            MessageCanvas.dispose();
        }
        ChatComposer.release();
    }

    /**
     * Disposes every form singleton in turn. Passing false for withLogin skips only the login
     * form, so that form is not destroyed.
     */
    public static void disposeForms(boolean withLogin)
    {
        StatusScreen.dispose();
        ConferenceInviteForm.destroy();
        AddFriendForm.destroy();
        MoveFriendForm.dispose();
        RemoveFriendForm.dispose();
        StealthFriendForm.dispose();
        IgnoreScreen.dispose();
        InfoScreen.dispose();
        FontSettingForm.release();
        HelpScreen.dispose();
        NotifySettingsForm.release();
        LoadingScreen.release();
        if (withLogin)
        {
            LoginForm.destroy();
        }
        ColorPickerCanvas.destroy();
        EmoticonPicker.release();
        PreviewCanvas.dispose();
        FrameManager.close();
    }

    /**
     * Each call builds a new SettingsStore on this midlet. The two flags pick the parts it writes;
     * both false writes nothing.
     */
    public final void saveSettings(boolean identity, boolean options)
    {
        SettingsStore store = new SettingsStore(this);
        if (identity)
        {
            store.saveIdentity();
        }
        if (options)
        {
            store.saveSettings();
        }
    }

    /**
     * Works like saveSettings for reading: the two flags pick the parts the new store loads.
     */
    public final void loadSettings(boolean identity, boolean options)
    {
        SettingsStore store = new SettingsStore(this);
        if (identity)
        {
            store.loadIdentity();
        }
        if (options)
        {
            store.loadSettings();
        }
    }

    /**
     * Writes only the identity part and then clears the flag, so repeated calls write once until
     * something sets isDirty again.
     */
    public final void saveDirtySettings()
    {
        if (isDirty)
        {
            saveSettings(true, false);
            isDirty = false;
        }
    }

    /**
     * Reuses the connection tab if one exists. Otherwise it inserts that tab at position 0 with
     * state 3 and the message canvas as data. Returns the found index or the one insertTab gives.
     */
    public final int showConnectionScreen()
    {
        int count = tabs.indexOfTab("system-connection", false);
        if (count < 0)
        {
            count = tabs.insertTab(0, "system-connection", "FrmConnection", MessageCanvas.instance, 3);
        }
        refreshScreens(false);
        return count;
    }

    /**
     * Any canvas shown this way gets the short 10-second backlight.
     */
    public final void setCanvas(Canvas canvas)
    {
        display.setCurrent(canvas);
        backlightOn();
    }

    /**
     * With reselect false, the current tab's screen is repainted in place if its singleton exists,
     * and chat, notify and conference tabs get states 1, 3 and 5. In every other case the current
     * index is passed to setSelectedIndex again. For example, a chat tab whose ChatCanvas instance
     * is null falls through to that reselection.
     */
    public final void refreshScreens(boolean reselect)
    {
        int curTabIndex = tabs.getSelectedIndex();
        boolean handled = false;
        if (!reselect)
        {
            Tab curTab = tabs.getTab(curTabIndex);
            if (curTab != null && curTab.screen != null)
            {
                if (curTab.screen.equals("FrmFriend"))
                {
                    if (FriendListCanvas.instance != null)
                    {
                        handled = true;
                        FriendListCanvas.instance.repaint();
                    }
                }
                else if (curTab.screen.equals("FrmChat"))
                {
                    if (ChatCanvas.instance != null)
                    {
                        handled = true;
                        curTab.state = 1;
                        ChatCanvas.instance.refresh();
                    }
                }
                else if (curTab.screen.equals("FrmNotify"))
                {
                    if (ContactRequestCanvas.instance != null)
                    {
                        handled = true;
                        curTab.state = 3;
                        ContactRequestCanvas.instance.repaint();
                    }
                }
                else if (curTab.screen.equals("FrmConference") && ConferenceScreen.instance != null)
                {
                    handled = true;
                    curTab.state = 5;
                    ConferenceScreen.instance.refreshChat();
                }
            }
        }
        if (!handled)
        {
            tabs.setSelectedIndex(curTabIndex);
        }
    }

    public final void removeConnectionScreen()
    {
        removeScreen("system-connection");
    }

    /**
     * The key is "chat-" plus the lower-cased contact name, so names that differ only in case
     * share one tab; removeChat builds the same key to find it.
     */
    public final int showChat(ChatContact contact)
    {
        return addScreen("FrmChat", new StringBuffer("chat-").append(contact.name.toLowerCase()).toString(), contact, 2);
    }

    public final void removeChat(ChatContact contact)
    {
        removeScreen(new StringBuffer("chat-").append(contact.name.toLowerCase()).toString());
    }

    /**
     * Keeps the chat tabs but clears every chat history and marks the chat tabs with 1.
     */
    public final void clearAllChats()
    {
        openScreen("FrmChat", false, true);
    }

    /**
     * Removes all chat tabs; histories are cleared only when clearChatOnClose is set.
     */
    public final void closeAllChats()
    {
        openScreen("FrmChat", true, clearChatOnClose);
    }

    /**
     * Conference keys use the room name unchanged, without the lower-casing applied to chat and
     * notify keys.
     */
    public final int showConference(ChatRoom room)
    {
        return addScreen("FrmConference", new StringBuffer("conf-").append(room.name).toString(), room, 6);
    }

    public final void removeConference(ChatRoom room)
    {
        removeScreen(new StringBuffer("conf-").append(room.name).toString());
    }

    /**
     * Notification names default to "Notify-" plus a counter, and the key uses their lower-cased
     * form.
     */
    public final int showNotify(Notification notification)
    {
        return addScreen("FrmNotify", new StringBuffer("notify-").append(notification.notifyName.toLowerCase()).toString(), notification, 4);
    }

    public final void removeNotify(Notification notification)
    {
        removeScreen(new StringBuffer("notify-").append(notification.notifyName.toLowerCase()).toString());
    }

    /**
     * The first flag removes existing tabs of this screen type first; the second clears the chat histories
     * and marks the chat tabs before the first tab is selected.
     */
    private void openScreen(String screen, boolean removeTabs, boolean refresh)
    {
        if (removeTabs)
        {
            tabs.removeTabsNamed(screen);
        }
        if (refresh)
        {
            if (screen.equals("FrmChat"))
            {
                if (service != null && service.roster != null)
                {
                    service.roster.clearHistories();
                }
                tabs.markUnread(screen, 1);
            }
            // Garbage collection is requested only when the refresh flag is set, after histories
            // may have been dropped.
            try
            {
                java.lang.System.gc();
            }
            catch (Exception ex)
            {
            }
        }
        // Selection returns to tab 0 whatever the two flags are.
        tabs.setSelectedIndex(0);
    }

    /**
     * A new tab gets the given state. An existing tab has its data replaced, and gets the state
     * only if it is not the selected tab, so an open screen is not re-marked. For example, if a
     * chat tab at index 2 gets new data while index 0 is selected, its state becomes 2.
     */
    private int addScreen(String screen, String key, Object data, int state)
    {
        int count = tabs.indexOfTab(key, false);
        if (count < 0)
        {
            count = tabs.createTab(key, screen, data, state);
        }
        else
        {
            tabs.getTab(count).data = data;
            if (count != tabs.getSelectedIndex())
            {
                tabs.getTab(count).state = state;
            }
        }
        refreshScreens(false);
        return count;
    }

    /**
     * After removing a found tab, it selects the same index again. An unknown key removes nothing
     * but still refreshes.
     */
    private void removeScreen(String key)
    {
        int count = tabs.indexOfTab(key, false);
        if (count >= 0)
        {
            tabs.removeTab(count);
            tabs.setSelectedIndex(count);
        }
        refreshScreens(false);
    }

    /**
     * Lights the backlight for 10 seconds while a canvas is shown; backlightLocked records whether the
     * long timer is active.
     */
    public final void backlightOn()
    {
        if (genericLight)
        {
            backlightLocked = false;
            display.flashBacklight(10000);
        }
    }

    // Keeps the backlight lit for an hour while a form, alert or text box is shown
    private void keepBacklightOn()
    {
        if (genericLight)
        {
            backlightLocked = true;
            display.flashBacklight(3600000);
        }
    }

    /**
     * Acts only if the given canvas is the current displayable, switching to the 10-second
     * backlight.
     */
    public final void onCanvasShown(Canvas canvas)
    {
        if (display.getCurrent() == canvas)
        {
            backlightOn();
        }
    }

    /**
     * Acts only if the canvas is still current, starting the hour-long backlight.
     */
    public final void onCanvasHidden(Canvas canvas)
    {
        if (display.getCurrent() == canvas)
        {
            keepBacklightOn();
        }
    }

    /**
     * Alerts, forms and text boxes all get the hour-long backlight after being shown.
     */
    public final void setAlert(Alert alert)
    {
        display.setCurrent(alert);
        keepBacklightOn();
    }

    public final void setForm(Form form)
    {
        display.setCurrent(form);
        keepBacklightOn();
    }

    public final void setTextBox(TextBox textBox)
    {
        display.setCurrent(textBox);
        keepBacklightOn();
    }

    /**
     * Reacts only to the loading screen's Exit event; any other screen or token just returns 0.
     * "After Continue" shows options when stage is 1, or otherwise sets stage to 2 and starts
     * login. "After Close" ends the MIDlet. For any Exit text the loading screen is released
     * afterwards.
     */
    public final int handle(String screen, String token, String text)
    {
        if (screen.equals("FrameLoading") && token.equals("Exit"))
        {
            if (text.equals("After Continue"))
            {
                if (stage == 1)
                {
                    ChatInfo.showOptions((Object) this.service, (Object) null);
                }
                else
                {
                    stage = 2;
                    if (this.autoLogin)
                    {
                        // Auto login needs the Yahoo ID and password;
                        // in mode 1 the proxy host and port are also needed, else the login
                        // form is shown.
                        if (this.yahooId.length() > 0 && this.yahooPassword.length() > 0)
                        {
                            if (this.connectionMode == 1)
                            {
                                if (this.proxyHost.length() > 0 && this.proxyPort.length() > 0)
                                {
                                    this.service.login(0);
                                }
                                else
                                {
                                    LoginForm.show(this.service);
                                }
                            }
                            else
                            {
                                this.service.login(0);
                            }
                        }
                        else
                        {
                            LoginForm.show(this.service);
                        }
                    }
                    else
                    {
                        LoginForm.show(this.service);
                    }
                }
            }
            else if (text.equals("After Close"))
            {
                this.notifyDestroyed();
            }

            LoadingScreen.release();
        }

        return 0;
    }

    /**
     * Opens the screen behind the tab at index. A tab that lacks data or a screen name is removed
     * and its index reselected; a missing tab with a non-negative index is handled the same way.
     * Chat, conference and notify tabs get states 1, 5 and 3 before their screens open, matching
     * refreshScreens. Always returns 0.
     */
    public final int resolve(String name, int index)
    {
        Tab curTab = tabs.getTab(index);
        if (curTab != null)
        {
            if (curTab.data == null || curTab.screen == null)
            {
                tabs.removeTab(index);
                tabs.setSelectedIndex(index);
            }
            else if (curTab.screen.equals("FrmFriend"))
            {
                // The friend list and message canvas singletons are used without a null check
                // here.
                FriendListCanvas.instance.show();
            }
            else if (curTab.screen.equals("FrmConnection"))
            {
                MessageCanvas.instance.backToMain();
            }
            else if (curTab.screen.equals("FrmChat"))
            {
                curTab.state = 1;
                ChatCanvas.show(this, (ChatContact) curTab.data);
            }
            else if (curTab.screen.equals("FrmConference"))
            {
                curTab.state = 5;
                ConferenceScreen.open(this, (ChatRoom) curTab.data);
            }
            else if (curTab.screen.equals("FrmNotify"))
            {
                curTab.state = 3;
                Notification notification = (Notification) curTab.data;
                if (ContactRequestCanvas.instance == null)
                {
                    ContactRequestCanvas.instance = new ContactRequestCanvas(ChatInfo.midlet);
                }
                // The contact request canvas's callbacks are replaced with this midlet alone, so
                // its events come back to this object.
                ContactRequestCanvas.instance.notifier.clearCallbacks();
                ContactRequestCanvas.instance.notifier.addCallback(this);
                ContactRequestCanvas.instance.showFrame(notification);
                ContactRequestCanvas.instance.returnToMain();
            }
        }
        else if (index >= 0)
        {
            tabs.removeTab(index);
            tabs.setSelectedIndex(index);
        }

        return 0;
    }
}
