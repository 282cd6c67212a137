/*
 * Turns a list of label strings into LCDUI commands on a screen or item, choosing which label
 * becomes the CANCEL command from the midlet's keyboardLayout. Callers add labels with addLabel
 * and then call apply or applyToItem. Each Command created is kept in commands so that
 * clearCommands can later remove exactly those from the screen and empty both lists. release
 * empties and drops both lists, after which the menu cannot be used.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

public final class CommandMenu
{
    private Vector commands;
    private Vector labels;
    private MidletMain midlet;

    public CommandMenu(MidletMain midlet)
    {
        commands = new Vector();
        labels = new Vector();
        this.midlet = midlet;
    }

    public final void addLabel(String label)
    {
        labels.addElement(label);
    }

    public static void release(CommandMenu menu)
    {
        if (menu != null)
        {
            menu.commands.removeAllElements();
            menu.commands = null;
            menu.labels.removeAllElements();
            menu.labels = null;
        }
    }

    /**
     * Removes every command this menu added from displayable, then forgets the labels too, so new
     * labels must be added before the next apply.
     */
    public final void clearCommands(Displayable displayable)
    {
        if (commands != null)
        {
            int size = commands.size();
            for (int i = 0; i < size; i++)
            {
                displayable.removeCommand((Command)commands.elementAt(i));
            }
        }
        commands.removeAllElements();
        labels.removeAllElements();
    }

    /**
     * Command placement follows midlet.keyboardLayout. Mode 0: first label is CANCEL, the rest OK.
     * Mode 1: second label is CANCEL, first and the others OK. Modes 2 and 3: last label is
     * CANCEL, the rest OK. Other modes add no commands.
     */
    public final void apply(Displayable displayable, CommandListener listener)
    {
        // Example with labels [A, B, C]: mode 1 gives B as CANCEL priority 0, A as OK priority 0
        // and C as OK priority 1. Modes 2 and 3 give A as OK 0, B as OK 1 and C as CANCEL 0.
        int mode = midlet.keyboardLayout;
        int index = 0;
        int size;
        // apply appends to commands without clearing it, so applying again to the same screen
        // without clearCommands first adds a second set of commands.
        if ((size = labels.size()) > 0)
        {
            if (mode == 0)
            {
                if (size > 0)
                {
                    addCommand(commands, displayable, (String)labels.elementAt(0), Command.CANCEL, 0);
                }
                for (int k = 1; k < size; k++)
                {
                    addCommand(commands, displayable, (String)labels.elementAt(k), Command.OK, index);
                    index++;
                }
            }
            else if (mode == 1)
            {
                if (size > 1)
                {
                    addCommand(commands, displayable, (String)labels.elementAt(1), Command.CANCEL, 0);
                }
                if (size > 0)
                {
                    addCommand(commands, displayable, (String)labels.elementAt(0), Command.OK, 0);
                    index++;
                }
                for (int k = 2; k < size; k++)
                {
                    addCommand(commands, displayable, (String)labels.elementAt(k), Command.OK, index);
                    index++;
                }
            }
            else if (mode == 2 || mode == 3)
            {
                int k = size - 1;
                for (int j = 0; j < k; j++)
                {
                    addCommand(commands, displayable, (String)labels.elementAt(j), Command.OK, index);
                    index++;
                }
                if (size > 0)
                {
                    addCommand(commands, displayable, (String)labels.elementAt(k), Command.CANCEL, 0);
                }
            }
        }
        // A null listener leaves any listener already set on the screen unchanged.
        if (listener != null)
        {
            displayable.setCommandListener(listener);
        }
    }

    /**
     * Every label becomes an OK command with its index as priority; no CANCEL command is made for
     * items.
     */
    public final void applyToItem(Item item, ItemCommandListener listener)
    {
        int size = labels.size();
        for (int i = 0; i < size; i++)
        {
            String s = (String)labels.elementAt(i);
            Command command = new Command(s, Command.OK, i);
            commands.addElement(command);
            item.addCommand(command);
        }
        if (listener != null)
        {
            item.setItemCommandListener(listener);
        }
    }

    /**
     * Each command is recorded before it is shown so that clearCommands can find and remove it.
     */
    private static void addCommand(Vector commands, Displayable displayable, String label, int type, int priority)
    {
        Command command = new Command(label, type, priority);
        commands.addElement(command);
        displayable.addCommand(command);
    }
}
