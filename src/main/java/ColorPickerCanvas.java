/*
 * Shows an RGB picker that is built on first show() and reused on later calls. Each show() resets
 * the callback, title, row and channel values before putting the canvas on the display. Key
 * presses change the highlighted row or its value and repaint, while OK, FIRE or Cancel raise an
 * "Exit" event on the frame list for the registered client. destroy() releases the frame list and
 * the command menu and drops the shared instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen RGB colour picker: three channel bars and a swatch; the picker is a single shared
 * instance created by show() and torn down by destroy().
 */
public final class ColorPickerCanvas extends Canvas implements CommandListener {
   private static final String[] NAMES = new String[]{"Red", "Green", "Blue"};
   private MidletMain midlet;
   private CommandMenu commands;
   private String title = "";
   // red, green and blue, each 0..255
   private int[] values = new int[3];
   /**
    * Index 0..2 of the highlighted row, used both for values and for NAMES.
    */
   private int channel = 0;
   /**
    * Its name is set by show() to the caller's frameName, and its only callback is the client
    * passed there.
    */
   private CallbackList frame = new CallbackList("FrameColor");

   private ColorPickerCanvas(MidletMain midlet) {
      this.midlet = midlet;
      this.commands = new CommandMenu(this.midlet);
      this.commands.addLabel("OK");
      this.commands.addLabel("Cancel");
      this.commands.apply(this, this);
   }

   public final int getColor() {
      return TextRenderer.packColor(this.values[0], this.values[1], this.values[2]);
   }

   protected final void paint(Graphics g) {
      int width = this.getWidth();
      int height = this.getHeight();
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, width, height);
      int y = TextRenderer.drawTitleBar(g, this.title, width) + 2;
      int fontH = g.getFont().getHeight();
      // Bars start to the right of the widest label plus 4 pixels, so the bars of all three rows
      // line up.
      int barX = g.getFont().stringWidth("Green 255 ") + 4;
      int barWidth = width - barX - 4;

      // One row per channel: its name and value, then a bar as long as the value.
      for(int i = 0; i < 3; ++i) {
         if (i == this.channel) {
            g.setColor(36, 93, 219);
            g.drawRect(0, y, width - 1, fontH + 1);
         }

         g.setColor(0);
         g.drawString(NAMES[i] + " " + this.values[i], 2, y + 1, Graphics.TOP | Graphics.LEFT);
         g.drawRect(barX, y + 2, barWidth, fontH - 3);
         g.setColor(i == 0 ? 255 : 0, i == 1 ? 255 : 0, i == 2 ? 255 : 0);
         // The fill scales the value to the bar's inner width: with barWidth 101 and a value of
         // 128 it draws 100 * 128 / 255 = 50 pixels.
         g.fillRect(barX + 1, y + 3, (barWidth - 1) * this.values[i] / 255, fontH - 4);
         y += fontH + 4;
      }

      // the swatch fills the rest of the screen
      g.setColor(this.values[0], this.values[1], this.values[2]);
      g.fillRect(2, y, width - 4, height - y - 2);
      g.setColor(0);
      g.drawRect(2, y, width - 5, height - y - 3);
   }

   /**
    * Game actions 1, 6, 2, 5 and 8 are UP, DOWN, LEFT, RIGHT and FIRE; LEFT and RIGHT move the
    * channel by step, clamped to 0..255.
    */
   private void moveSelection(int keyCode, int step) {
      int action = this.getGameAction(keyCode);
      if (action == Canvas.UP) {
         // Adding 2 modulo 3 moves up with wrap-around, so from row 0 it goes to row 2, Blue.
         this.channel = (this.channel + 2) % 3;
      } else if (action == Canvas.DOWN) {
         this.channel = (this.channel + 1) % 3;
      } else if (action == Canvas.LEFT) {
         this.values[this.channel] = Math.max(0, this.values[this.channel] - step);
      } else if (action == Canvas.RIGHT) {
         this.values[this.channel] = Math.min(255, this.values[this.channel] + step);
      } else {
         // FIRE confirms like OK, and any other key returns without a repaint because nothing
         // changed.
         if (action == Canvas.FIRE) {
            this.frame.invokeString("Exit", "After OK");
         }

         return;
      }

      this.repaint();
   }

   public final void commandAction(Command c, Displayable d) {
      String label = c.getLabel();
      if (label.equals("Cancel")) {
         this.frame.invokeString("Exit", "After Cancel");
      } else if (label.equals("OK")) {
         this.frame.invokeString("Exit", "After OK");
      }

   }

   protected final void keyPressed(int keyCode) {
      // A single press moves the value by 1, and a held key moves it by 8.
      this.midlet.backlightOn();
      this.moveSelection(keyCode, 1);
   }

   /**
    * A held key changes the value in larger steps.
    */
   protected final void keyRepeated(int keyCode) {
      this.midlet.backlightOn();
      // FIRE is left out here, so holding it does not report "After OK" again on every repeat.
      if (this.getGameAction(keyCode) != Canvas.FIRE) {
         this.moveSelection(keyCode, 8);
      }

   }

   protected final void keyReleased(int keyCode) {
      this.midlet.backlightOn();
   }

   protected final void pointerPressed(int x, int y) {
      this.midlet.backlightOn();
   }

   protected final void pointerReleased(int x, int y) {
      this.midlet.backlightOn();
   }

   protected final void showNotify() {
      this.midlet.onCanvasShown(this);
   }

   protected final void hideNotify() {
      this.midlet.onCanvasHidden(this);
   }

   /**
    * The client replaces any earlier callback and the frame takes its frameName. A null initial
    * colour starts from black.
    */
   public static void show(Object client, String frameName, String title, RgbColor initial) {
      if (ColorPickerCanvas.instance == null) {
         ColorPickerCanvas.instance = new ColorPickerCanvas(ChatInfo.midlet);
      }

      // Clearing first means only the latest client hears Exit events, even when the picker is
      // reused.
      ColorPickerCanvas.instance.frame.clearCallbacks();
      ColorPickerCanvas.instance.frame.name = frameName;
      ColorPickerCanvas.instance.frame.addCallback(client);
      ColorPickerCanvas.instance.title = title;
      // Each show starts on the Red row, whatever row was highlighted last time.
      ColorPickerCanvas.instance.channel = 0;
      if (initial != null) {
         ColorPickerCanvas.instance.values[0] = initial.red;
         ColorPickerCanvas.instance.values[1] = initial.green;
         ColorPickerCanvas.instance.values[2] = initial.blue;
      } else {
         ColorPickerCanvas.instance.values[0] = 0;
         ColorPickerCanvas.instance.values[1] = 0;
         ColorPickerCanvas.instance.values[2] = 0;
      }

      ColorPickerCanvas.instance.repaint();
      ColorPickerCanvas.instance.midlet.setCanvas(ColorPickerCanvas.instance);
   }

   public static void destroy() {
      if (ColorPickerCanvas.instance != null) {
         // After destroy() the next show() builds a fresh instance with a new frame list and menu.
         CallbackList.release(ColorPickerCanvas.instance.frame);
         ColorPickerCanvas.instance.frame = null;
         CommandMenu.release(ColorPickerCanvas.instance.commands);
         ColorPickerCanvas.instance.commands = null;
      }

      ColorPickerCanvas.instance = null;
   }

   public static ColorPickerCanvas instance;
}
