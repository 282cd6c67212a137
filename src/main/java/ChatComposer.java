/*
 * Composes an outgoing chat message in one of two editors: a platform TextBox or a
 * MultiTapTextCanvas, chosen from midlet.genericKeyboard whenever refreshDisplay runs. open
 * creates the one shared instance, registers a single owner on typingFrame, stores the font
 * settings and shows the active editor. Editor commands arrive at commandAction, which either
 * opens a helper screen (emoticon, preview, recent, font setting) or invokes "Exit" on typingFrame
 * with an "After Send" or "After Close" action. The helper screens report back through handle,
 * which applies their result to the editor and shows it again. getText, setText and insertText all
 * branch on usingRichEditor, so that flag must match whichever editor field is non-null.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

public final class ChatComposer implements Handler, CommandListener
{

    private MidletMain midlet;
    private TextBox plainTextBox;
    private MultiTapTextCanvas richEditor;
    /**
     * Sent texts, oldest first; the Send branch keeps it free of duplicates and at most 20 entries
     * long.
     */
    private Vector recentList;
    private CommandMenu plainMenu;
    private CommandMenu typingMenu;
    /**
     * Carries the "Exit" events to the owner given to open; open clears it first, so only the
     * latest owner receives them.
     */
    private CallbackList typingFrame;
    /**
     * Copied from midlet.genericKeyboard in refreshDisplay; every text accessor and showCurrent
     * branch on it.
     */
    private boolean usingRichEditor;
    /**
     * Settings passed to open or accepted from the font form; when null, buildFormattedText
     * returns the bare text.
     */
    private FontSettings format;
    /**
     * Shared composer, created lazily by open and cleared by release.
     */
    public static ChatComposer instance;

    /**
     * refreshDisplay runs at the end, so midlet must already carry its genericKeyboard and stage
     * values when the composer is first built.
     */
    private ChatComposer(MidletMain midlet)
    {
        recentList = new Vector();
        typingFrame = new CallbackList("FrameChatTyping");
        usingRichEditor = false;
        this.midlet = midlet;

        plainMenu = new CommandMenu(this.midlet);
        typingMenu = new CommandMenu(this.midlet);
        refreshDisplay();
    }

    /**
     * Hands the editor built by refreshDisplay to the midlet; handle calls it after each helper
     * screen closes so the composer comes back to the front.
     */
    private void showCurrent()
    {
        if (!usingRichEditor)
        {
            midlet.setTextBox(plainTextBox);
        }
        else
        {
            midlet.setCanvas(richEditor);
        }
    }

    /**
     * Switches editors when the keyboard setting changes. The unused editor has its commands
     * cleared and is dropped, and the canvas is also shut down. The active editor is then created
     * if it is missing and its command set rebuilt from scratch. Text held in the dropped editor
     * is not carried over to the new one.
     */
    public final void refreshDisplay()
    {
        usingRichEditor = midlet.genericKeyboard;

        if (!usingRichEditor)
        {
            if (richEditor != null)
            {
                typingMenu.clearCommands(richEditor);
                MultiTapTextCanvas.shutdown(richEditor);
                richEditor = null;
            }

            if (plainTextBox == null)
            {
                // Allows up to 1024 characters with constraint 0, which is TextField.ANY, so any
                // input is accepted.
                plainTextBox = new TextBox("", "", 1024, 0);
            }

            // Clearing first stops the labels from being added twice when refreshDisplay runs
            // again on the same editor.
            plainMenu.clearCommands(plainTextBox);

            // Send is only offered in stage 4. The other commands are always added.
            if (midlet.stage == 4)
            {
                plainMenu.addLabel("Send");
            }

            plainMenu.addLabel("Emoticon");
            plainMenu.addLabel("Recent");
            plainMenu.addLabel("Preview");
            plainMenu.addLabel("Font Setting");
            plainMenu.addLabel("Close");
            plainMenu.apply(plainTextBox, this);
        }
        else
        {
            if (plainTextBox != null)
            {
                plainMenu.clearCommands(plainTextBox);
                plainTextBox = null;
            }

            if (richEditor == null)
            {
                richEditor = new MultiTapTextCanvas(midlet, 1024);
            }

            typingMenu.clearCommands(richEditor);

            if (midlet.stage == 4)
            {
                typingMenu.addLabel("Send");
            }

            typingMenu.addLabel("Emoticon");
            typingMenu.addLabel("Recent");
            typingMenu.addLabel("Preview");
            typingMenu.addLabel("Font Setting");
            typingMenu.addLabel("Close");
            typingMenu.apply(richEditor, this);
        }
    }

    /**
     * Wraps the current text in markup chosen by format.formatMode: 0 gives the bare text, 1 a
     * single colour escape, 2 an ALT tag and 3 a FADE tag listing every colour in colorEffects,
     * and 4 one colour escape that advances per call. Any nonzero mode also adds a font tag and
     * the bold, italic and underline escapes. Prefix pieces are appended while suffix pieces are
     * inserted at position 0, so closing codes come out in reverse order. Example: mode 2 with
     * colours c1 and c2 and bold on gives "<ALT #c1,#c2><font ...>", bold-on, the text, bold-off,
     * "</font></ALT>".
     */
    public final String buildFormattedText()
    {
        StringBuffer prefix;
        prefix = new StringBuffer();

        StringBuffer body;
        body = new StringBuffer();

        StringBuffer suffix;
        suffix = new StringBuffer();

        if (format != null)
        {
            RgbColor color;

            int effectCount;
            int i;
            if (format.formatMode == 0)
            {
                body.append(getText());
            }
            else
            {
                switch (format.formatMode)
                {
                    case 1:
                        prefix.append(new StringBuffer().append("\u001b[#").append(format.fontColor.toHex()).append("m").toString());
                        break;
                    case 2:
                        prefix.append("<ALT ");
                        suffix.append("</ALT>");
                        effectCount = format.colorEffects.size();
                        i = 0;
                        for (i = 0; i < effectCount; ++i)
                        {
                            color = (RgbColor) format.colorEffects.elementAt(i);
                            prefix.append(new StringBuffer().append("#").append(color.toHex()).toString());

                            // The last colour closes the tag with ">", and the others are
                            // separated by commas, so two colours give "#c1,#c2>".
                            if (i == (effectCount - 1))
                            {
                                prefix.append(">");
                            }
                            else
                            {
                                prefix.append(",");
                            }
                        }
                        break;
                    case 3:
                        prefix.append("<FADE ");
                        suffix.append("</FADE>");
                        effectCount = format.colorEffects.size();
                        i = 0;
                        for (i = 0; i < effectCount; ++i)
                        {
                            color = (RgbColor) format.colorEffects.elementAt(i);
                            prefix.append(new StringBuffer().append("#").append(color.toHex()).toString());

                            if (i == (effectCount - 1))
                            {
                                prefix.append(">");
                            }
                            else
                            {
                                prefix.append(",");
                            }
                        }
                        break;
                    case 4:
                        // Cycle through the colour list, one colour per message
                        int effectIndex;
                        // effectMode holds the next index to use. With 3 colours and effectMode 3,
                        // the index wraps to 0, colour 0 is used and 1 is stored for the next
                        // message.
                        effectIndex = format.effectMode;
                        if (effectIndex >= format.colorEffects.size())
                        {
                            effectIndex = 0;
                        }
                        color = (RgbColor) format.colorEffects.elementAt(effectIndex);
                        prefix.append(new StringBuffer().append("\u001b[#").append(color.toHex()).append("m").toString());
                        format.effectMode = effectIndex + 1;
                }

                prefix.append(new StringBuffer().append("<font face=\"").append(format.fontName).append("\"").toString());
                prefix.append(new StringBuffer().append(" size=\"").append(format.fontSize).append("\"").toString());
                prefix.append(">");
                // Inserted at the front so the font tag closes inside any ALT or FADE closing tag
                // already in the suffix.
                suffix.insert(0, "</font>");

                if (format.bold)
                {
                    prefix.append("\u001b[1m");
                    suffix.insert(0, "\u001b[x1m");
                }

                if (format.italic)
                {
                    prefix.append("\u001b[2m");
                    suffix.insert(0, "\u001b[x2m");
                }

                if (format.underline)
                {
                    prefix.append("\u001b[4m");
                    suffix.insert(0, "\u001b[x4m");
                }

                body.append(prefix.toString());
                body.append(getText());
                body.append(suffix.toString());
            }
        }
        else
        {
            body.append(getText());
        }

        return body.toString();
    }

    /**
     * Dispatches on the command label rather than on the Command object, so these strings must
     * match the labels added in refreshDisplay.
     */
    public final void commandAction(Command cmd, Displayable displayable)
    {
        String label;
        label = cmd.getLabel();
        String existing;
        String candidate;
        String preview;
        int index;
        if (label.equals("Send"))
        {
            // Send moves the text to the end of recentList. An equal earlier entry is removed
            // first, then the oldest entry is dropped if the size passes 20. Example: 20 distinct
            // entries plus a new text gives 21, and index 0 is removed to leave 20. Resending an
            // existing entry keeps the count and only moves it to the end.
            existing = getText();

            int itemCount;
            itemCount = recentList.size();
            index = 0;
            for (index = 0; index < itemCount; ++index)
            {
                candidate = (String) recentList.elementAt(index);

                if (candidate.equals(existing))
                {
                    recentList.removeElementAt(index);
                    break;
                }
            }

            recentList.addElement(existing);

            if (recentList.size() > 20)
            {
                recentList.removeElementAt(0);
            }

            // The editor text is left in place; the owner registered in open decides what follows
            // the send.
            typingFrame.invokeString("Exit", "After Send");
        }
        else if (label.equals("Emoticon"))
        {
            EmoticonPicker.show(this);
        }
        else if (label.equals("Preview"))
        {
            // The preview is built from the current text and format; in mode 4 this also advances
            // format.effectMode, just as a real send would.
            preview = buildFormattedText();
            PreviewCanvas.show(this, "FramePreview", 0, preview);
        }
        else if (label.equals("Font Setting"))
        {
            // The form receives the current format; handle replaces it only when the form exits
            // with "After OK".
            FontSettingForm.show(this, format);
        }
        else if (label.equals("Recent"))
        {
            // Recent reuses the preview canvas with the list itself; handle reads the chosen entry
            // back under "FrameRecent".
            PreviewCanvas.show(this, "FrameRecent", 1, recentList);
        }
        else if (label.equals("Close"))
        {
            typingFrame.invokeString("Exit", "After Close");
        }
    }

    /**
     * Receives the "Exit" events from the helper screens opened by commandAction, told apart by
     * sourceId. Each matched case shows the editor again before it releases the helper. Every
     * event returns 0.
     */
    public final int handle(String sourceId, String eventName, String action)
    {
        if (sourceId.equals("FrameEmoticon") && eventName.equals("Exit"))
        {
            // Emoticon spacing depends on the caret. At 0 with empty text, the label alone becomes
            // the text. At 0 with text, the label is appended after a space when genericInsertText
            // is set and genericKeyboard is off; otherwise it is inserted at the start, followed
            // by a space. At or past the end it gets a leading space, and inside the text it gets
            // spaces on both sides. Example: text "hi", caret 2, label ":)" inserts " :)" at 2,
            // giving "hi :)".
            if (action.equals("After OK"))
            {
                int caret;
                caret = 0;

                if (!usingRichEditor)
                {
                    caret = plainTextBox.getCaretPosition();
                }
                else
                {
                    caret = richEditor.getCursor();
                }

                int length;
                length = getText().length();

                String selectedLabel;
                selectedLabel = EmoticonPicker.instance.selectedLabel;
                
                if (caret == 0)
                {
                    if (length == 0)
                    {
                        setText(selectedLabel);
                    }
                    else
                    {
                        if (midlet.genericInsertText && !midlet.genericKeyboard)
                        {
                            setText(new StringBuffer().append(getText()).append(" ").append(selectedLabel).toString());
                        }
                        else
                        {
                            insertText(new StringBuffer().append(selectedLabel).append(" ").toString(), caret);
                        }
                    }
                }
                else
                {
                    if (caret >= length)
                    {
                        insertText(new StringBuffer().append(" ").append(selectedLabel).toString(), caret);
                    }
                    else
                    {
                        insertText(new StringBuffer().append(" ").append(selectedLabel).append(" ").toString(), caret);
                    }
                }
            }

            showCurrent();
            EmoticonPicker.release();
        }
        else if (sourceId.equals("FramePreview") && eventName.equals("Exit"))
        {
            showCurrent();
            PreviewCanvas.dispose();
        }
        else if (sourceId.equals("FrameRecent") && eventName.equals("Exit"))
        {
            // The action is not checked here, so any Exit from Recent replaces the editor text
            // with the canvas's selected entry.
            setText(PreviewCanvas.instance.selected);
            showCurrent();
            PreviewCanvas.dispose();
        }
        else if (sourceId.equals("FrameFontSetting") && eventName.equals("Exit"))
        {
            if (action.equals("After OK"))
            {
                FontSettingForm form;
                form = FontSettingForm.instance;
                // Only "After OK" adopts the form's settings; any other action keeps the earlier
                // format.
                format = form.settings;
            }

            showCurrent();
            FontSettingForm.release();
        }

        return 0;
    }

    /**
     * The TextBox inserts at the given index; the rich editor is given only the data, so its own
     * cursor decides the position.
     */
    private void insertText(String data, int index)
    {
        if (!usingRichEditor)
        {
            plainTextBox.insert(data, index);
        }
        else
        {
            richEditor.insertText(data);
        }
    }

    /**
     * Replaces the whole editor text; used by open, by Recent and for emoticon insertion into
     * empty text.
     */
    private void setText(String data)
    {
        if (!usingRichEditor)
        {
            plainTextBox.setString(data);
        }
        else
        {
            // appendText empties the rich editor first, so the text is replaced here too.
            richEditor.appendText(data);
        }
    }

    /**
     * Returns the raw editor contents, without the markup that buildFormattedText adds.
     */
    private String getText()
    {
        if (!usingRichEditor)
        {
            return plainTextBox.getString();
        }
        else
        {
            return richEditor.getText();
        }
    }

    /**
     * Reuses one instance across calls. Earlier owners are dropped from typingFrame, so only this
     * owner receives "Exit". The title and text go to whichever editor is active. refreshDisplay
     * is not called here, so a changed keyboard setting takes effect only when something else
     * calls it.
     */
    public static void open(Object owner, String title, String text, FontSettings settings)
    {
        if (instance == null)
        {
            // ChatInfo.midlet must be assigned before the first open, because the constructor
            // reads it through refreshDisplay.
            instance = new ChatComposer(ChatInfo.midlet);
        }

        instance.typingFrame.clearCallbacks();
        instance.typingFrame.addCallback(owner);
        instance.format = settings;

        if (!instance.usingRichEditor)
        {
            instance.plainTextBox.setTitle(title);
        }
        else
        {
            instance.richEditor.setTitle(title);
        }

        instance.setText(text);
        instance.showCurrent();
    }

    /**
     * Shuts down the canvas, releases the callback list and both menus, and clears the static
     * instance, so the next open builds a new composer.
     */
    public static void release()
    {
        ChatComposer current;
        if ((current = instance) != null)
        {
            current.plainTextBox = null;
            MultiTapTextCanvas.shutdown(current.richEditor);
            current.richEditor = null;
            CallbackList.release(current.typingFrame);
            current.typingFrame = null;
            CommandMenu.release(current.plainMenu);
            current.plainMenu = null;
            CommandMenu.release(current.typingMenu);
            current.plainMenu = null;
        }

        instance = null;
    }

}
