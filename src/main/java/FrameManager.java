/*
 * Collects a long text input through one of two editors: a platform TextBox, or a
 * MultiTapTextCanvas when midlet.genericKeyboard is set at construction. The choice is fixed for
 * the life of the shared instance. show() reuses the instance, gives its callback list the
 * caller's frame name, sets the title and initial text, and puts the chosen editor on screen. OK
 * and Cancel send "Exit" with "After OK" or "After Cancel" to the caller, who reads getInput()
 * while handling it, and Reset restores the initial text. close() releases everything and clears
 * the instance.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

// 获取长文本输入。
public final class FrameManager implements CommandListener {
    private MidletMain midlet;
    private CommandMenu commands;
    private CommandMenu altCommands;
    /**
     * Initial text from the last show(), used by Reset.
     */
    private String text;
    private CallbackList frame = new CallbackList("FrameTyping");
    private TextBox textBox;
    private MultiTapTextCanvas textArea;
    /**
     * Chooses the editor; every method branches on this flag.
     */
    private boolean useTextArea = false;
    public static FrameManager instance;

    /**
     * On a freshly built object both editors are null, so the clean-up part of each branch finds
     * nothing to release. Each editor gets OK, Reset and Cancel from its own CommandMenu.
     */
    private FrameManager(MidletMain midlet) {
        this.text = "";
        this.midlet = midlet;
        this.commands = new CommandMenu(this.midlet);
        this.altCommands = new CommandMenu(this.midlet);
        this.useTextArea = this.midlet.genericKeyboard;
        if (!this.useTextArea) {
            if (this.textArea != null) {
                this.altCommands.clearCommands(this.textArea);
                MultiTapTextCanvas.shutdown(this.textArea);
                this.textArea = null;
            }

            if (this.textBox == null) {
                // Holds up to 1024 characters with constraint 0, the unrestricted input mode.
                this.textBox = new TextBox("", "", 1024, 0);
            }

            this.commands.clearCommands(this.textBox);
            this.commands.addLabel("OK");
            this.commands.addLabel("Reset");
            this.commands.addLabel("Cancel");
            this.commands.apply(this.textBox, this);
        } else {
            if (this.textBox != null) {
                this.commands.clearCommands(this.textBox);
                this.textBox = null;
            }

            if (this.textArea == null) {
                this.textArea = new MultiTapTextCanvas(this.midlet, 1024);
            }

            this.altCommands.clearCommands(this.textArea);
            this.altCommands.addLabel("OK");
            this.altCommands.addLabel("Reset");
            this.altCommands.addLabel("Cancel");
            this.altCommands.apply(this.textArea, this);
            MultiTapTextCanvas.releaseShared();
        }
    }

    public final String getDefaultText() {
        return this.text;
    }

    /**
     * Reads the current text from whichever editor is in use.
     */
    public final String getInput() {
        return !this.useTextArea ? this.textBox.getString() : this.textArea.getText();
    }

    /**
     * OK and Cancel only report to the callback and leave closing to the caller. Reset passes the
     * initial text back to the active editor: setString() replaces the TextBox content, and the
     * canvas receives it through appendText().
     */
    public final void commandAction(Command command, Displayable displayable) {
        String label;
        if ((label = command.getLabel()).equals("Cancel")) {
            this.frame.invokeString("Exit", "After Cancel");
        } else if (label.equals("Reset")) {
            if (this.useTextArea) {
                this.textArea.appendText(this.text);
            } else {
                this.textBox.setString(this.text);
            }
        } else if (label.equals("OK")) {
            this.frame.invokeString("Exit", "After OK");
        }
    }

    /**
     * Builds the shared instance if needed, then registers object as the only callback under
     * frameName, so the caller recognises this input by that name.
     */
    public static void show(Object object, String frameName, String title, String initialText) {
        if (instance == null) {
            instance = new FrameManager(ChatInfo.midlet);
        }

        instance.frame.clearCallbacks();
        instance.frame.name = frameName;
        instance.frame.addCallback(object);
        if (!instance.useTextArea) {
            instance.textBox.setTitle(title);
        } else {
            instance.textArea.setTitle(title);
        }

        instance.text = initialText;
        if (!instance.useTextArea) {
            instance.textBox.setString(initialText);
        } else {
            instance.textArea.appendText(initialText);
        }

        if (!instance.useTextArea) {
            instance.midlet.setTextBox(instance.textBox);
        } else {
            instance.midlet.setCanvas(instance.textArea);
        }
    }

    /**
     * Shuts down the canvas editor and releases both menus and the callback list; the next show()
     * builds a new instance.
     */
    public static void close() {
        FrameManager frameManager;
        if ((frameManager = instance) != null) {
            CallbackList.release(frameManager.frame);
            frameManager.frame = null;
            frameManager.textBox = null;
            MultiTapTextCanvas.shutdown(frameManager.textArea);
            frameManager.textArea = null;
            CommandMenu.release(frameManager.commands);
            frameManager.commands = null;
            CommandMenu.release(frameManager.altCommands);
            frameManager.altCommands = null;
        }

        instance = null;
    }
}
