/*
 * Edits a FontSettings object through a form with style checkboxes, a font name choice plus a
 * custom name field, a size field, a format mode, one font color and a list of effect colors. show
 * loads the given settings into the widgets, and OK writes the widgets back into that same object
 * before sending "Exit" with "After OK" to the client. Colors are edited in ColorPickerCanvas;
 * each launch passes a frame name, and handle matches that name when the picker exits to decide
 * which list entry to add or replace. Colors live only in the item text "r,g,b (#hex)" and are
 * parsed back from it.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.TextField;

public final class FontSettingForm extends Form implements Handler, CommandListener, ItemCommandListener {
   private MidletMain midlet;
   private CommandMenu dialogCommands;
   private CommandMenu editColorCommands;
   private CommandMenu effectCommands;
   private ChoiceGroup styleGroup;
   private ChoiceGroup fontNameGroup;
   /**
    * Holds at most 2 digits, as set by the field's maximum size; OK clamps the parsed size to
    * 6..30.
    */
   private TextField sizeField = new TextField("Font Size", "10", 2, TextField.NUMERIC);
   /**
    * Read only when entry 3, "Custom Font", is chosen.
    */
   private TextField nameField = new TextField("Font Name", "", 100, TextField.ANY);
   private ChoiceGroup formatGroup;
   /**
    * Holds exactly one entry, the font color, rebuilt by show and replaced by the color editor.
    */
   private ChoiceGroup colorGroup;
   /**
    * Effect colors; the item commands and show always leave at least one entry here.
    */
   private ChoiceGroup effectGroup;
   /**
    * Set by show and updated in place on OK, so the caller sees the changes through its own
    * object.
    */
   public FontSettings settings;
   private CallbackList logger = new CallbackList("FrameFontSetting");

   private FontSettingForm(MidletMain midlet) {
      super("Font Setting");
      this.midlet = midlet;
      this.dialogCommands = new CommandMenu(this.midlet);
      this.editColorCommands = new CommandMenu(this.midlet);
      this.effectCommands = new CommandMenu(this.midlet);
      String[] formatModeItems = new String[]{"None", "Simple", "Wild", "Fade", "Auto Change"};
      this.formatGroup = new ChoiceGroup("Format Mode", Choice.EXCLUSIVE, formatModeItems, null);
      this.append(this.formatGroup);
      String[] styleItems = new String[]{"Bold", "Italic", "Underline"};
      this.styleGroup = new ChoiceGroup("Font Style", Choice.MULTIPLE, styleItems, null);
      this.append(this.styleGroup);
      String[] fontItems = new String[]{"Arial", "Times New Roman", "Courier New", "Custom Font"};
      this.fontNameGroup = new ChoiceGroup("Font Name", Choice.EXCLUSIVE, fontItems, null);
      this.append(this.fontNameGroup);
      this.append(this.nameField);
      this.append(this.sizeField);
      this.colorGroup = new ChoiceGroup("Font Color", Choice.EXCLUSIVE);
      this.append(this.colorGroup);
      this.effectGroup = new ChoiceGroup("Color Effect", Choice.EXCLUSIVE);
      this.append(this.effectGroup);
      this.dialogCommands.addLabel("OK");
      this.dialogCommands.addLabel("Cancel");
      // OK and Cancel attach to the form, while the other two menus attach to the color lists as
      // item commands, so the item handler can tell them apart by which item fired.
      this.dialogCommands.apply(this, this);
      this.editColorCommands.addLabel("Edit Color");
      this.editColorCommands.applyToItem(this.colorGroup, this);
      this.effectCommands.addLabel("Add Color");
      this.effectCommands.addLabel("Edit Color");
      this.effectCommands.addLabel("Delete Color");
      this.effectCommands.addLabel("Clear Color");
      this.effectCommands.applyToItem(this.effectGroup, this);
   }

   private void showForm() {
      this.midlet.setForm(this);
   }

   // index -1 appends; otherwise inserts after or replaces the entry at index
   private static void setColorItem(ChoiceGroup group, int index, RgbColor color, boolean insertNew) {
      // Draws a 16x16 swatch on a new image, filled with the color set through TextRenderer on the
      // image's Graphics. The entry text "r,g,b (#hex)" is the text that parseColor later reads
      // back.
      Image colorBoxImg = Image.createImage(16, 16);
      Graphics g = colorBoxImg.getGraphics();
      TextRenderer textRenderer = new TextRenderer(g);
      g.setGrayScale(0);
      textRenderer.setColor(color.red, color.green, color.blue);
      g.fillRect(0, 0, 16, 16);
      if (index == -1) {
         group.append((new StringBuffer(String.valueOf(color.red))).append(",").append(color.green).append(",").append(color.blue).append(" (#").append(color.toHex()).append(")").toString(), colorBoxImg);
      } else if (insertNew) {
         // Insertion places the new color directly after the entry at index, such as after the
         // selected effect.
         group.insert(index + 1, (new StringBuffer(String.valueOf(color.red))).append(",").append(color.green).append(",").append(color.blue).append(" (#").append(color.toHex()).append(")").toString(), colorBoxImg);
      } else {
         // set() refuses a mutable image on the MicroEmulator host, so it gets an immutable copy.
         group.set(index, (new StringBuffer(String.valueOf(color.red))).append(",").append(color.green).append(",").append(color.blue).append(" (#").append(color.toHex()).append(")").toString(), Image.createImage(colorBoxImg));
      }

   }

   /**
    * Passes the text after " (" up to the first ")", '#' included, to RgbColor(String). If both
    * markers are not present in that order, it returns null.
    */
   private static RgbColor parseColor(String label) {
      RgbColor color = null;
      int start = label.indexOf(" (");
      int end = label.indexOf(")");
      if (start >= 0 && end > start) {
         String hexCode = label.substring(start + 2, end);
         color = new RgbColor(hexCode);
      }

      return color;
   }

   /**
    * A negative index means the current selection. Any exception, such as no selection or an index
    * out of range, yields null.
    */
   private RgbColor getColorAt(ChoiceGroup group, int index) {
      RgbColor color = null;

      try {
         if (index < 0) {
            index = group.getSelectedIndex();
         }

         String s = group.getString(index);
         color = parseColor(s);
      } catch (Exception e) {
      }

      return color;
   }

   public final void commandAction(Command c, Displayable d) {
      String label = c.getLabel();
      if (label.equals("Cancel")) {
         this.logger.invokeString("Exit", "After Cancel");
      } else if (label.equals("OK")) {
         // Style checkbox positions are 0 bold, 1 italic and 2 underline.
         this.settings.bold = this.styleGroup.isSelected(0);
         this.settings.italic = this.styleGroup.isSelected(1);
         this.settings.underline = this.styleGroup.isSelected(2);
         int idx = this.fontNameGroup.getSelectedIndex();
         // Entry 3 is "Custom Font": the typed name is used, or "Arial" when the field is empty.
         if (idx == 3) {
            if (this.nameField.getString().length() > 0) {
               this.settings.fontName = this.nameField.getString();
            } else {
               this.settings.fontName = "Arial";
            }
         } else {
            this.settings.fontName = this.fontNameGroup.getString(idx);
         }

         // The size is clamped to 6..30, so 45 becomes 30 and 3 becomes 6.
         this.settings.fontSize = MessageHandler.parseIntOr(this.sizeField.getString(), 10);
         if (this.settings.fontSize < 6) {
            this.settings.fontSize = 6;
         }

         if (this.settings.fontSize > 30) {
            this.settings.fontSize = 30;
         }

         this.settings.formatMode = this.formatGroup.getSelectedIndex();
         // Only the first color entry is read; an unparsable entry keeps the old font color.
         RgbColor fc = parseColor(this.colorGroup.getString(0));
         if (fc != null) {
            this.settings.fontColor = fc;
         }

         // The effects vector is rebuilt from the list, skipping entries that fail to parse.
         this.settings.colorEffects.removeAllElements();
         int count = this.effectGroup.size();

         for(int i = 0; i < count; ++i) {
            RgbColor effect = this.getColorAt(this.effectGroup, i);
            if (effect != null) {
               this.settings.colorEffects.addElement(effect);
            }
         }

         this.logger.invokeString("Exit", "After OK");
      }

   }

   /**
    * Handles item commands. The font color list offers only Edit Color, and the effect list offers
    * Add, Edit, Delete and Clear. Each editor launch passes a frame name that handle later uses to
    * apply the result.
    */
   public final void commandAction(Command command, Item item) {
      String label = command.getLabel();
      if (item == this.colorGroup) {
         if (label.equals("Edit Color")) {
            ColorPickerCanvas.show(this, "FrameFontColorEdit", "Edit Color", this.getColorAt(this.colorGroup, 0));
         }
      } else if (label.equals("Add Color")) {
         // New effects start at mid gray, 128,128,128.
         ColorPickerCanvas.show(this, "FrameColorEffectAdd", "Add Color", new RgbColor(128, 128, 128));
      } else if (label.equals("Edit Color")) {
         // Edits the selected effect; getColorAt passes null when nothing is selected.
         ColorPickerCanvas.show(this, "FrameColorEffectEdit", "Edit Color", this.getColorAt(this.effectGroup, -1));
      } else {
         int idx;
         if (label.equals("Delete Color")) {
            idx = this.effectGroup.getSelectedIndex();
            if (idx >= 0) {
               this.effectGroup.delete(idx);
               boolean allowMulti = false;

               try {
                  // Selecting entry 0 throws when the list is now empty, which leaves allowMulti
                  // false so a black entry is added below.
                  this.effectGroup.setSelectedIndex(0, true);
                  if (this.effectGroup.getSelectedIndex() == 0) {
                     allowMulti = true;
                  }
               } catch (Exception e) {
               }

               // the list must never be left empty
               if (!allowMulti) {
                  setColorItem(this.effectGroup, -1, new RgbColor(0), true);
               }
            }
         } else if (label.equals("Clear Color")) {
            // Clear leaves a single black entry in place of all colors.
            this.effectGroup.deleteAll();
            setColorItem(this.effectGroup, -1, new RgbColor(0), true);
         }
      }

   }

   /**
    * Runs when the color picker exits, and the frame name tells which launch it was. On "After OK"
    * the picked color is read from ColorPickerCanvas.instance before destroy is called; any other
    * value changes nothing. Each matched branch brings this form back on screen. Unmatched frames
    * or events are ignored, and 0 is returned in every case.
    */
   public final int handle(String frame, String event, String refVal) {
      if (frame.equals("FrameFontColorEdit") && event.equals("Exit")) {
         if (refVal.equals("After OK")) {
            setColorItem(this.colorGroup, 0, new RgbColor(ColorPickerCanvas.instance.getColor()), false);
         }

         this.showForm();
         ColorPickerCanvas.destroy();
      } else if (frame.equals("FrameColorEffectAdd") && event.equals("Exit")) {
         if (refVal.equals("After OK")) {
            // Adds the picked color after the selected effect, or appends it when nothing is
            // selected (index -1).
            setColorItem(this.effectGroup, this.effectGroup.getSelectedIndex(), new RgbColor(ColorPickerCanvas.instance.getColor()), true);
         }

         this.showForm();
         ColorPickerCanvas.destroy();
      } else if (frame.equals("FrameColorEffectEdit") && event.equals("Exit")) {
         if (refVal.equals("After OK")) {
            // Replaces the selected effect; with no selection, index -1 appends instead.
            setColorItem(this.effectGroup, this.effectGroup.getSelectedIndex(), new RgbColor(ColorPickerCanvas.instance.getColor()), false);
         }

         this.showForm();
         ColorPickerCanvas.destroy();
      }

      return 0;
   }

   /**
    * Reuses one form, hands it to this client alone and loads the given settings into the widgets.
    * With null settings the widgets keep whatever they last showed.
    */
   public static void show(Object client, FontSettings settings) {
      if (FontSettingForm.instance == null) {
         FontSettingForm.instance = new FontSettingForm(ChatInfo.midlet);
      }

      FontSettingForm.instance.logger.clearCallbacks();
      FontSettingForm.instance.logger.addCallback(client);
      FontSettingForm.instance.settings = settings;
      if (FontSettingForm.instance.settings != null) {
         FontSettingForm.instance.styleGroup.setSelectedIndex(0, FontSettingForm.instance.settings.bold);
         FontSettingForm.instance.styleGroup.setSelectedIndex(1, FontSettingForm.instance.settings.italic);
         FontSettingForm.instance.styleGroup.setSelectedIndex(2, FontSettingForm.instance.settings.underline);
         String fontName = FontSettingForm.instance.settings.fontName;
         int fontSize = FontSettingForm.instance.settings.fontSize;
         // Font names are matched case-insensitively against all four entries.
         String targetName = fontName.toLowerCase();
         // unknown font names fall back to the "Custom Font" entry
         int matchIdx = 3;

         int selectedIdx;
         for(selectedIdx = 0; selectedIdx < 4; ++selectedIdx) {
            String item = FontSettingForm.instance.fontNameGroup.getString(selectedIdx);
            if (item.toLowerCase().equals(targetName)) {
               matchIdx = selectedIdx;
               break;
            }
         }

         for(selectedIdx = 0; selectedIdx < 4; ++selectedIdx) {
            FontSettingForm.instance.fontNameGroup.setSelectedIndex(selectedIdx, selectedIdx == matchIdx);
         }

         // A matched built-in name takes the list's spelling, so "arial" becomes "Arial"; the name
         // field gets the name in either case.
         if (matchIdx >= 0 && matchIdx < 3) {
            fontName = FontSettingForm.instance.fontNameGroup.getString(matchIdx);
         }

         FontSettingForm.instance.sizeField.setString(String.valueOf(fontSize));
         FontSettingForm.instance.nameField.setString(fontName);
         selectedIdx = FontSettingForm.instance.settings.formatMode;
         // Format modes outside the five entries 0..4 fall back to 0, "None".
         if (selectedIdx < 0 || selectedIdx > 4) {
            selectedIdx = 0;
         }

         FontSettingForm.instance.formatGroup.setSelectedIndex(selectedIdx, true);
         // The color list is rebuilt with the single font color and that entry is selected.
         FontSettingForm.instance.colorGroup.deleteAll();
         setColorItem(FontSettingForm.instance.colorGroup, -1, FontSettingForm.instance.settings.fontColor, false);
         FontSettingForm.instance.colorGroup.setSelectedIndex(0, true);
         FontSettingForm.instance.effectGroup.deleteAll();
         int added = 0;
         // matchIdx is reused here as the effect count, and selectedIdx as the loop index.
         matchIdx = FontSettingForm.instance.settings.colorEffects.size();

         for(selectedIdx = 0; selectedIdx < matchIdx; ++selectedIdx) {
            RgbColor effect = (RgbColor)FontSettingForm.instance.settings.colorEffects.elementAt(selectedIdx);
            setColorItem(FontSettingForm.instance.effectGroup, -1, effect, false);
            ++added;
         }

         // An empty effects vector gets one black placeholder, so the list is never empty.
         if (added == 0) {
            setColorItem(FontSettingForm.instance.effectGroup, -1, new RgbColor(0), false);
         }

         FontSettingForm.instance.effectGroup.setSelectedIndex(0, true);
      }

      FontSettingForm.instance.showForm();
   }

   /**
    * Frees the callbacks and the three command menus, drops the widget references and clears the
    * singleton, so the next show builds a new form.
    */
   public static void release() {
      if (FontSettingForm.instance != null) {
         CallbackList.release(FontSettingForm.instance.logger);
         FontSettingForm.instance.logger = null;
         CommandMenu.release(FontSettingForm.instance.dialogCommands);
         FontSettingForm.instance.dialogCommands = null;
         CommandMenu.release(FontSettingForm.instance.editColorCommands);
         FontSettingForm.instance.editColorCommands = null;
         CommandMenu.release(FontSettingForm.instance.effectCommands);
         FontSettingForm.instance.effectCommands = null;
         FontSettingForm.instance.styleGroup = null;
         FontSettingForm.instance.fontNameGroup = null;
         FontSettingForm.instance.sizeField = null;
         FontSettingForm.instance.nameField = null;
         FontSettingForm.instance.formatGroup = null;
         FontSettingForm.instance.colorGroup = null;
         FontSettingForm.instance.effectGroup = null;
      }

      FontSettingForm.instance = null;
   }

   /**
    * The single form, created lazily by show.
    */
   public static FontSettingForm instance;
}
