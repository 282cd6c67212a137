/*
 * Startup canvas that runs a platform encoding check and loads stored settings. It then builds the
 * midlet's session, handler, sounds, parser, tab bar and smiley table on a background thread.
 * While that runs, it shows a progress header and a scrollable log. show creates the one instance
 * and registers the midlet as the only loadingFrame callback; initialize must then be called to
 * start loading. Loading ends by invoking "Exit" with "After Continue". When the check fails, no
 * thread starts and the Close command invokes "Exit" with "After Close" instead.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen extends Canvas implements Runnable, CommandListener
{

    private MidletMain midlet;
    private CommandMenu menu;
    /**
     * Wrapped lines of log, rebuilt inside paint whenever needsRedraw is set.
     */
    private Vector messages;
    /**
     * Full newline-joined log text; appendLog grows it and setLogLine replaces it.
     */
    private String log;
    private String title;
    private String subStatus;
    /**
     * Percentage from 0 to 100, shown as text in the header and as filled cells in the progress
     * bar.
     */
    private int progress;
    /**
     * Scroll position into messages, passed to drawAligned; setLogLine resets it to 0 and
     * keyPressed moves it.
     */
    private int selectedIndex;
    /**
     * Set by setLogLine so that wrapping happens on the next paint, where a Graphics object and
     * its font are available.
     */
    private boolean needsRedraw;
    private Image iconImage;
    private CallbackList loadingFrame;
    public static LoadingScreen instance;

    private LoadingScreen(MidletMain midlet)
    {
        messages = new Vector();
        log = "";
        title = "";
        subStatus = "";
        progress = 0;
        selectedIndex = 0;
        needsRedraw = false;
        loadingFrame = new CallbackList("FrameLoading");
        setTitle("Nefanasa Yahoo");
        this.midlet = midlet;

        title = "Loading";
        iconImage = ImageList.loadImage("/icon.png");

        menu = new CommandMenu(this.midlet);
    }

    /**
     * Replaces the log, marks it for rewrapping and scrolls back to the top.
     */
    private void setLogLine(String line)
    {
        needsRedraw = true;
        log = line;
        selectedIndex = 0;
    }

    /**
     * The header is two text lines plus 7 pixels, so a 12-pixel font gives 31. The icon is centred
     * across the canvas and within the area below the header. Example: a 176x208 canvas with a
     * 32x32 icon and a 31-pixel header gives x 72 and y 31 + 177/2 - 16 = 103. The header is
     * painted last, over anything drawn into its area.
     */
    public final void paint(Graphics g)
    {
        int lineHeight;
        lineHeight = g.getFont().getHeight();

        int headerHeight;
        headerHeight = lineHeight << 1;
        headerHeight += 7;

        g.setColor(255, 255, 255);
        g.fillRect(0, headerHeight, getWidth() - 2, getHeight() - headerHeight);
        g.setColor(0, 0, 0);

        int iconX;
        iconX = getWidth() / 2;
        iconX -= iconImage.getWidth() / 2;

        int contentTop;
        contentTop = headerHeight;
        contentTop += (getHeight() - contentTop) / 2;
        contentTop -= iconImage.getHeight() / 2;
        g.drawImage(iconImage, iconX, contentTop, Graphics.TOP | Graphics.LEFT);

        // Rewraps only when setLogLine has changed the log; wrapping leaves a 4-pixel margin
        // inside the canvas width.
        while (needsRedraw)
        {
            needsRedraw = false;
            TextRenderer.wrapText(g, log, messages, getWidth() - 4);
        }

        int left, top, w, h, spacing, flags, padding;
        left = 2;
        top = headerHeight;
        w = getWidth();
        h = getHeight();
        spacing = 1;
        flags = 4;
        padding = 2;
        TextRenderer.drawAligned(g, messages, left, top, w, h, spacing, flags, padding, selectedIndex);

        g.setColor(11, 54, 157);
        g.fillRect(0, 0, getWidth(), (lineHeight << 1) + 7);
        g.setColor(255, 255, 255);
        g.drawString(new StringBuffer().append(title).append(" ").append(progress).append("%").toString(), 2, 0, 0);
        drawProgressBar(g, 2, lineHeight, progress);
        g.setColor(195, 195, 255);
        g.drawString(subStatus, 2, lineHeight + 7, 0);
    }

    /**
     * Draws ten 7-pixel cells 9 pixels apart. The filled count is percent/10 in integer maths, so
     * 45% lights 4 cells bright red and leaves 6 dark.
     */
    private static void drawProgressBar(Graphics g, int x, int y, int percent)
    {
        int cellX, filledCells;
        cellX = x;
        filledCells = 10 * percent / 100;
        int i;
        for (i = 0; i < 10; ++i)
        {
            g.setColor(0, 0, 0);
            g.drawRect(cellX, y, 7, 7);

            if (i < filledCells)
            {
                g.setColor(255, 0, 0);
            }
            else
            {
                g.setColor(150, 10, 10);
            }

            g.fillRect(cellX + 1, y + 1, 6, 6);
            cellX += 9;
        }
    }

    /**
     * Every key turns the backlight on; only UP and DOWN game actions change the scroll position
     * or request a repaint.
     */
    protected final void keyPressed(int key)
    {
        midlet.backlightOn();
        boolean repaintNeeded;
        repaintNeeded = false;
        int action;
        action = getGameAction(key);

        // DOWN scrolls forward and UP scrolls back. The index is then clamped
        // to the wrapped log lines.
        if (action == Canvas.DOWN)
        {
            ++selectedIndex;
            repaintNeeded = true;
        }
        else if (action == Canvas.UP)
        {
            --selectedIndex;
            repaintNeeded = true;
        }

        if (selectedIndex < 0)
        {
            selectedIndex = 0;
        }
        else if (selectedIndex >= messages.size())
        {
            selectedIndex = messages.size() - 1;
        }

        if (repaintNeeded)
        {
            repaint();
        }
    }

    protected final void keyReleased(int key)
    {
        midlet.backlightOn();
    }

    protected final void pointerPressed(int x, int y)
    {
        midlet.backlightOn();
    }

    protected final void pointerReleased(int x, int y)
    {
        midlet.backlightOn();
    }

    /**
     * Visibility changes are forwarded to the midlet, as in the other canvases.
     */
    protected final void showNotify()
    {
        midlet.onCanvasShown(this);
    }

    protected final void hideNotify()
    {
        midlet.onCanvasHidden(this);
    }

    /**
     * Returns true in every case, even when the check fails or an exception is caught; failures
     * show only in the log or as a stack trace. The loading thread starts only when the check
     * passes.
     */
    public final boolean initialize()
    {
        try
        {
            boolean ready;
            ready = true;

            // The results are stored in HelpTexts static fields; a null from converting the two
            // bytes back marks the encoding as unsupported.
            HelpTexts.encodedA = MessageHandler.toAsciiBytes("YMSG");
            HelpTexts.encodedB = new byte[]
            {
                -64, -128
            };

            HelpTexts.encodedC = MessageHandler.fromAsciiBytes(HelpTexts.encodedB);
            appendLog("Java System Time:\n" + DateFormatter.format(System.currentTimeMillis(), 0, 18));

            if (HelpTexts.encodedC == null)
            {
                appendLog(HelpTexts.unsupportedEncodingMessage());
                // On failure the menu is rebuilt with Close as its only command, so the user can
                // leave the screen.
                menu.clearCommands(this);
                menu.addLabel("Close");
                menu.apply(this, this);
                ready = false;
            }
            else
            {
                // Settings are loaded here with flags true, false, and again in loadModules with
                // false, true.
                midlet.loadSettings(true, false);

                // Unless the stored id equals this marker string, every store is deleted, defaults
                // are written again, and the stage is set to 1.
                if (!midlet.storeVersion.equals("2.1.0 (Rebuild)"))
                {
                    SettingStore.deleteAllStores();

                    SettingsStore defaults;
                    defaults = new SettingsStore(midlet);

                    defaults.resetDefaults();
                    midlet.stage = 1;
                }
            }

            repaint();

            if (ready)
            {
                new Thread(this).start();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Runs on the worker thread and reports each step through setStatus. The screen size is stored
     * before the parser is built, because maxLineWidth derives from screenWidth: a width of 176
     * gives 171. midlet.icons and midlet.smileys end up referring to the same SmileyTable.
     */
    private void loadModules()
    {
        setStatus("Setting", 0);
        midlet.loadSettings(false, true);

        setStatus("Messenger", 20);
        midlet.service = new YahooSession(midlet);

        setStatus("Conference", 30);
        midlet.handler = new MessageHandler(midlet);

        setStatus("Sound", 40);
        midlet.sounds = new SoundPlayer(midlet);

        setStatus("Parser", 50);
        midlet.screenWidth = getWidth();
        midlet.screenHeight = getHeight();
        midlet.parser = new RichTextParser(midlet);
        midlet.parser.maxLineWidth = midlet.screenWidth - 5;
        Resources.init();

        setStatus("Navigator", 60);
        midlet.tabs = new TabBar();
        midlet.tabs.setBounds(0, 0, getWidth(), 12);
        midlet.tabs.logger.addCallback(midlet);

        int i;
        // Adds seven tab icons labelled with Resources entries 96 to 102.
        for (i = 0; i < 7; ++i)
        {
            midlet.tabs.iconCache.insertItem(-1, "", Resources.label(i + 96));
        }

        setStatus("Emoticon", 80);
        midlet.smileys = new SmileyTable();
        midlet.icons = midlet.smileys;
        Resources.load();

        setStatus("Complete", 100);
        // Signals completion to the callbacks registered in show, which decide what comes after
        // loading.
        loadingFrame.invokeString("Exit", "After Continue");
    }

    /**
     * Called from the worker thread; repaint only queues a paint, so several updates may appear
     * together.
     */
    private void setStatus(String status, int percent)
    {
        subStatus = status;
        progress = percent;
        repaint();
    }

    /**
     * Joins lines with a newline, with no leading newline when the log is empty.
     */
    private void appendLog(String line)
    {
        if (log.length() == 0)
        {
            setLogLine(line);
        }
        else
        {
            setLogLine(log + "\n" + line);
        }
    }

    public final void commandAction(Command cmd, Displayable displayable)
    {
        String label;
        label = cmd.getLabel();

        if (label.equals("Close"))
        {
            loadingFrame.invokeString("Exit", "After Close");
        }
    }

    /**
     * Body of the thread started by initialize.
     */
    public final void run()
    {
        loadModules();
    }

    /**
     * Reuses the shared instance; clearing callbacks first leaves the given midlet as the only
     * receiver of "Exit".
     */
    public static void show(MidletMain midlet)
    {
        if (instance == null)
        {
            instance = new LoadingScreen(midlet);
        }

        instance.loadingFrame.clearCallbacks();
        instance.loadingFrame.addCallback(midlet);
        instance.repaint();
        instance.midlet.setCanvas(instance);
    }

    /**
     * Releases the callback list and menu, empties the wrapped lines and clears the static
     * instance so that the next show builds a new screen.
     */
    public static void release()
    {
        LoadingScreen current;
        if ((current = instance) != null)
        {
            CallbackList.release(current.loadingFrame);
            current.loadingFrame = null;
            CommandMenu.release(current.menu);
            current.menu = null;
            current.messages.removeAllElements();
            current.messages = null;
            current.iconImage = null;
        }

        instance = null;
    }

}
