/*
 * Shows a full-screen grid for choosing an emoticon from the midlet's smiley list, split into
 * pages that fit the screen. loadEmoticons copies each image and its label into two parallel
 * vectors and sizes the cells from the largest image. paint then works out columns, rows, page
 * size and page count from the canvas size, so navigation relies on a paint having run first.
 * Arrow keys move the highlight and cross page edges, number keys jump between pages, and a held
 * arrow key repeats through a TickTimer. Choosing an entry stores its label in selectedLabel and
 * sends "Exit" with "After OK" to the client registered by show; Cancel sends "Exit" with an empty
 * value.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class EmoticonPicker extends Canvas implements Resolver, CommandListener {
   private MidletMain midlet;
   private CommandMenu commands;
   private int itemCount = 0;
   private int cellWidth = 0;
   private int cellHeight = 0;
   private int rows = 0;
   private int columns = 0;
   private int pageSize = 0;
   /**
    * Highlighted cell within the current page, 0..pageSize-1; the overall item index is page *
    * pageSize + selected.
    */
   private int selected = 0;
   private int page = 0;
   private int pageCount = 0;
   /**
    * Overall item index of the highlight, recomputed from page and selected in paint and
    * insertSelected.
    */
   private int index = 0;
   private Vector images = new Vector();
   private Vector labels = new Vector();
   /**
    * Key code that resolve replays while a movement key is held; keyReleased zeroes it.
    */
   private int pendingKey = 0;
   private TickTimer timer;
   /**
    * Label of the last chosen emoticon, read by the client after the "After OK" exit event; Cancel
    * leaves it unchanged.
    */
   public String selectedLabel = "";
   /**
    * Holds the one client callback installed by show; its "Exit" events carry "After OK" or an
    * empty value.
    */
   private CallbackList logger = new CallbackList("FrameEmoticon");

   private EmoticonPicker(MidletMain midlet) {
      this.setTitle("Insert Emoticon");
      this.midlet = midlet;
      this.commands = new CommandMenu(this.midlet);
      this.loadEmoticons();
      this.timer = new TickTimer();
      // Puts this picker on the timer's callback list, which the timer's worker thread calls with
      // "Tick" events.
      this.timer.logger.addCallback(this);
      this.commands.addLabel("OK");
      this.commands.addLabel("Cancel");
      this.commands.apply(this, this);
   }

   /**
    * Resets all layout and navigation state and rebuilds the image and label vectors. Entries
    * whose image is null are skipped, and each kept entry adds to both vectors, so they stay
    * index-aligned.
    */
   private void loadEmoticons() {
      this.itemCount = 0;
      this.cellWidth = 0;
      this.cellHeight = 0;
      this.rows = 0;
      this.columns = 0;
      this.pageSize = 0;
      this.selected = 0;
      this.index = 0;
      this.page = 0;
      this.pageCount = 0;
      this.images.removeAllElements();
      this.labels.removeAllElements();
      ImageList list = this.midlet.smileys;
      int count = this.midlet.smileys.smileyCount;

      for(int i = 0; i < count; ++i) {
         Image img = list.getImage(i);
         String lbl = list.getLabel(i);
         if (img != null) {
            if (img.getWidth() > this.cellWidth) {
               this.cellWidth = img.getWidth();
            }

            if (img.getHeight() > this.cellHeight) {
               this.cellHeight = img.getHeight();
            }

            this.images.addElement(img);
            this.labels.addElement(lbl);
         }
      }

      this.itemCount = this.midlet.smileys.smileyCount;
      // Adds 4 pixels to each cell dimension, leaving 2 on each side of the largest image; a
      // widest image of 16 gives cells 20 wide.
      this.cellWidth += 4;
      this.cellHeight += 4;
      this.repaint();
   }

   /**
    * Recomputes the grid from the current canvas size on every paint. For example, width 240 with
    * cells 20 wide gives 12 columns, and a 260-pixel region with cells 20 high gives 13 rows.
    * pageSize is then 156, and 200 items give 200 / 156 = 1 page, rounded up to 2.
    */
   protected final void paint(Graphics g) {
      int width = this.getWidth();
      int height = this.getHeight();
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, width, height);
      // Uses pageSize from the previous paint, because layout is only recomputed further down.
      this.index = this.page * this.pageSize + this.selected;
      int beforeCount = this.pageCount;
      String title = new StringBuffer("Page: ")
              .append(String.valueOf(this.page + 1))
              .append("/")
              .append(this.pageCount)
              .append(" ( ")
              .append(this.index + 1)
              .append(" )")
              .toString();
      int titleHeight = TextRenderer.drawTitleBar(g, title, width);
      int fontH = g.getFont().getHeight();
      // Height of the label strip at the bottom: one font line plus 4 pixels.
      int modeY = 4 + fontH;
      int topY = titleHeight;
      int bottomY = height - modeY;
      int regionHeight = bottomY - topY;
      this.columns = width / this.cellWidth;
      this.rows = regionHeight / this.cellHeight;
      this.pageSize = this.columns * this.rows;
      this.pageCount = this.itemCount / this.pageSize;
      if (this.pageCount * this.pageSize < this.itemCount) {
         ++this.pageCount;
      }

      // the page count is only known after layout, so redraw the title if it changed
      if (beforeCount != this.pageCount) {
         String newTitle = new StringBuffer("Page: ")
                 .append(String.valueOf(this.page + 1))
                 .append("/")
                 .append(this.pageCount)
                 .append(" ( ")
                 .append(this.index + 1)
                 .append(" )")
                 .toString();
         TextRenderer.drawTitleBar(g, newTitle, width);
      }

      g.setColor(0, 0, 255);
      g.drawRect(0, bottomY - 1, width - 1, modeY);
      g.setColor(236, 245, 255);
      g.fillRect(1, bottomY, width - 2, modeY - 1);
      g.setColor(0, 0, 0);
      // Shows the highlighted entry's label in the bottom strip only when the index falls within
      // the loaded labels.
      if (this.index < this.labels.size()) {
         String label = (String)this.labels.elementAt(this.index);
         g.drawString(label, 2, bottomY, Graphics.TOP | Graphics.LEFT);
      }

      // Centres the grid by splitting the leftover space evenly; width 250 with 12 columns of 20
      // gives startX 5.
      int startX = (width - this.columns * this.cellWidth) / 2;
      int startY = topY + (regionHeight - this.rows * this.cellHeight) / 2;
      int x = startX;
      int y = startY;
      int cellIndex = 0;
      // Image index of the first cell on the current page; cells past the last image are drawn
      // empty.
      int imgIndex = this.page * this.pageSize;

      for(int r = 0; r < this.rows; ++r) {
         for(int c = 0; c < this.columns; ++c) {
            g.drawRect(x, y, this.cellWidth, this.cellHeight);
            // The highlighted cell is filled blue inside its border, then the color goes back to
            // black for the following borders and images.
            if (cellIndex == this.selected) {
               g.setColor(36, 93, 219);
               g.fillRect(x + 1, y + 1, this.cellWidth - 1, this.cellHeight - 1);
               g.setColor(0);
            }

            if (imgIndex < this.images.size()) {
               Image img = (Image)this.images.elementAt(imgIndex);
               g.drawImage(img, x + this.cellWidth / 2, y + this.cellHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            }

            x += this.cellWidth;
            ++cellIndex;
            ++imgIndex;
         }

         x = startX;
         y += this.cellHeight;
      }

   }

   /**
    * Applies one arrow or fire key and returns true only for the four arrow moves, which are the
    * moves keyPressed repeats. Left and Right cross page edges and keep the row: with 5 columns,
    * Left from cell 5 gives 4, and since 4 % 5 is 4 it becomes 9 on the previous page. Right from
    * 9 gives 10, and since 10 % 5 is 0 it becomes 5 on the next page. Up and Down wrap within the
    * page: with 4 rows, Up from 2 gives -3 + 20 = 17, and Down from 17 gives 22 % 5 = 2.
    */
   private boolean moveSelection(int keyCode) {
      int action = this.getGameAction(keyCode);
      if (action == Canvas.LEFT) {
         --this.selected;
         // The selected < 0 test covers Left from cell 0, since -1 % columns is -1 in Java, not
         // columns - 1.
         if (this.selected % this.columns == this.columns - 1 || this.selected < 0) {
            this.selected += this.columns;
            --this.page;
         }
      } else if (action == Canvas.RIGHT) {
         ++this.selected;
         if (this.selected % this.columns == 0) {
            this.selected -= this.columns;
            ++this.page;
         }
      } else if (action == Canvas.UP) {
         this.selected -= this.columns;
         if (this.selected < 0) {
            this.selected = this.columns * this.rows + this.selected;
         }
      } else if (action == Canvas.DOWN) {
         this.selected += this.columns;
         if (this.selected > this.columns * this.rows - 1) {
            this.selected %= this.columns;
         }
      } else {
         // Fire picks the current entry but returns false, so it is not auto-repeated.
         if (action == Canvas.FIRE) {
            this.insertSelected();
            return false;
         }

         return false;
      }

      // page may now be negative or past the end; clampPage wraps it and repaints.
      this.clampPage();
      return true;
   }

   /**
    * Wraps page into 0..pageCount-1, or 0 while there is no page; relies on pageCount being set by
    * a prior paint.
    */
   private void clampPage() {
      if (this.pageCount == 0) {
         this.page = 0;
      } else if (this.page < 0) {
         // Stepping back before the first page lands on the last one.
         this.page = this.pageCount - 1;
      } else if (this.page >= this.pageCount) {
         // Wraps forward: page 3 with 3 pages becomes 0.
         this.page %= this.pageCount;
      }

      this.repaint();
   }

   /**
    * Notifies the client only when the computed index names a loaded label; otherwise the call
    * changes nothing.
    */
   private void insertSelected() {
      // the highlight may have moved since the last paint
      this.index = this.page * this.pageSize + this.selected;
      if (this.index < this.labels.size()) {
         this.selectedLabel = (String)this.labels.elementAt(this.index);
         this.logger.invokeString("Exit", "After OK");
      }

   }

   /**
    * Implements Resolver: when level exceeds 2 it replays one move with pendingKey. It always
    * returns 0.
    */
   public final int resolve(String refVal, int level) {
      if (level > 2) {
         this.moveSelection(this.pendingKey);
      }

      return 0;
   }

   public final void commandAction(Command c, Displayable d) {
      String label = c.getLabel();
      if (label.equals("Cancel")) {
         this.logger.invokeString("Exit", "");
      } else if (label.equals("OK")) {
         // OK takes the same path as the fire key, so it reports only a valid index.
         this.insertSelected();
      }

   }

   protected final void keyPressed(int keyCode) {
      this.midlet.backlightOn();
      // keys 1-9 jump through the pages, * to the first, 0 to the middle, # to the last
      if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
         // With up to 9 pages, key n selects page n - 1 (KEY_NUM1 is 49), and clampPage wraps
         // values past the end: key 5 with 3 pages gives 4 % 3 = 1. With more pages the keys
         // spread across all pages: with 21 pages, key 5 gives 4 * 20 / 8 = 10 and key 9 gives 20,
         // the last page.
         if (this.pageCount <= 9) {
            this.page = keyCode - 49;
         } else {
            this.page = (keyCode - 49) * (this.pageCount - 1) / 8;
         }

         this.clampPage();
      } else if (keyCode == Canvas.KEY_STAR) {
         this.page = 0;
         this.clampPage();
      } else if (keyCode == Canvas.KEY_NUM0) {
         // Middle page: 6 pages give 2, while a single page gives -1, which clampPage turns into
         // the last page, 0.
         this.page = this.pageCount / 2 - 1;
         this.clampPage();
      } else if (keyCode == Canvas.KEY_POUND) {
         this.page = this.pageCount - 1;
         this.clampPage();
      } else {
         if (this.moveSelection(keyCode)) {
            // keep repeating the move while the key is held
            this.pendingKey = keyCode;
            // A 500 ms delay and a zeroed tick count restart the repeat cycle on each new press;
            // the worker thread is started only if it is not already running.
            int delay = 500;
            this.timer.setDelay(500);
            this.timer.resetTick(0);
            if (!this.timer.isRunning()) {
               this.timer.start();
            }
         }

      }
   }

   protected final void keyReleased(int keyCode) {
      this.midlet.backlightOn();
      // Clearing pendingKey and stopping the timer ends key repeat; stop only clears a flag, so
      // the worker exits after its current sleep.
      this.pendingKey = 0;
      if (this.timer != null) {
         this.timer.stop();
      }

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
    * Creates the single picker on first use, replaces every callback with this client so that only
    * it receives "Exit", and puts the picker on screen. Images are loaded only at creation.
    */
   public static void show(Object client) {
      if (EmoticonPicker.instance == null) {
         EmoticonPicker.instance = new EmoticonPicker(ChatInfo.midlet);
      }

      EmoticonPicker.instance.logger.clearCallbacks();
      EmoticonPicker.instance.logger.addCallback(client);
      EmoticonPicker.instance.midlet.setCanvas(EmoticonPicker.instance);
   }

   /**
    * Frees the callback list and the command menu and empties both vectors, then drops the
    * singleton, so the next show builds a new picker with freshly loaded images.
    */
   public static void release() {
      if (EmoticonPicker.instance != null) {
         CallbackList.release(EmoticonPicker.instance.logger);
         EmoticonPicker.instance.logger = null;
         CommandMenu.release(EmoticonPicker.instance.commands);
         EmoticonPicker.instance.commands = null;
         EmoticonPicker.instance.images.removeAllElements();
         EmoticonPicker.instance.images = null;
         EmoticonPicker.instance.labels.removeAllElements();
         EmoticonPicker.instance.labels = null;
      }

      EmoticonPicker.instance = null;
   }

   /**
    * Created lazily by show and cleared by release.
    */
   public static EmoticonPicker instance;
}
