/*
 * Shows a full-screen notice with a coloured title bar, a word-wrapped scrollable message and a
 * set of commands chosen by a numeric mode. show builds one shared instance and reconfigures it on
 * each call. Any listed command sends "Exit" with "After " plus its label to the callbacks in
 * frame, and show registers the caller there. In mode 0 a TickTimer is started with this canvas
 * registered on it, resolve repaints, and each paint advances a five-box busy animation. The
 * setters are synchronized on the canvas, while paint reads the fields without the lock.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

public final class MessageCanvas extends Canvas implements Resolver, CommandListener
{

  // parent
  private MidletMain midlet;
  private CommandMenu menu;

  // private data
  private int[] dotFrames=new int[5];
  /**
   * The timer behind the busy animation; it is set only between startWorker and stopWorker or
   * dispose.
   */
  private TickTimer task;
  /**
   * dotFrames holds each box's side length in pixels. activeDot is the box that grows by one pixel
   * per busy paint, highlightDot is the last box to reach 15 and shrinks by one per paint, and
   * rising tells whether activeDot moves right.
   */
  private int highlightDot=-1;
  private int activeDot=0;
  private boolean rising=true;
  private boolean busy=false;
  private int mode=1; // 0 busy/cancel, 1 close, 2 yes/no, 3 force, 4 ok, 5 connect/close, 6 reconnect/close
  private String message="";
  private Vector lines=new Vector();
  /**
   * Set by setMessage and cleared by paint, which re-wraps message into lines only while it is
   * set, so unchanged text is not wrapped again on every repaint.
   */
  private boolean messageChanged=false;
  private int margin=4;
  private int hMarginPerLine=4;
  private String status="";
  private int statusHeight=0;
  // colors
  private int statusColor=TextRenderer.packColor(0xff,0xff,0xff);
  private int statusBackground=TextRenderer.packColor(11,54,157);
  private int messageColor=TextRenderer.packColor(0xff,0x0,0x0);
  private int messageBackground=TextRenderer.packColor(0xff,0xff,0xff);
  // kotak
  private TextRenderer text;
  // scroll
  private int scrollY=0;
  // forward paint and input to the screen list overlay
  public boolean active=false;
  // parent
  public CallbackList frame=new CallbackList("FrameWait"); // the form that contain me

  // constructor
  private MessageCanvas(MidletMain parentMidlet)
  {
    super();

    // setup me
    this.setTitle("Pocket Yahoo");

    // parent
    this.midlet=parentMidlet;

    // commands
    this.menu=new CommandMenu(this.midlet);

    // text writer
    this.text=new TextRenderer(null);

    // initialize
    this.reset();
  }

  // adapter
  public final void reapplyMode()
  {this.setMode(this.mode);}
  
  public final void backToMain()
  {this.midlet.setCanvas(this);}
  
  public final synchronized void setMargin(int vertical) // diset dari luar
  {this.margin=vertical;}
  
  private synchronized void setStatus(String title)
  {
    // set
    this.status=title;
    // repaint
    this.repaint();
  }
  
  public final synchronized void setMessage(String message)
  {
    // set
    this.message=message;
    // set changed
    this.messageChanged=true;
    // reset scroll
    this.scrollY=0;
    // repaint
    this.repaint();
  }
  
  private synchronized void setBusy(boolean busy)
  {this.busy=busy;}
  
  /**
   * Only mode 0 shows the busy boxes: it resets the animation and starts a fresh timer. Modes 1 to
   * 6 hide the boxes and stop the timer. Any other value adds no commands and leaves the busy flag
   * and timer as they were, yet it is still stored as mode.
   */
  public final synchronized void setMode(int drawStyle)
  {
    // reset
    this.menu.clearCommands(this);

    // set new menu
    switch (drawStyle)
    {
      case 0: // just cancel
        this.menu.addLabel("Cancel");
        this.setBusy(true);
        this.reset();
        this.startWorker();
        break;
      case 1: // just close
        this.menu.addLabel("Close");
        this.setBusy(false);
        this.stopWorker();
        break;
      case 2: // yesno
        this.menu.addLabel("Yes");
        this.menu.addLabel("No");
        this.setBusy(false);
        this.stopWorker();
        break;
      case 3: // just force close
        this.menu.addLabel("Force Close");
        this.setBusy(false);
        this.stopWorker();
        break;
      case 4: // ok
        this.menu.addLabel("OK");
        this.setBusy(false);
        this.stopWorker();
        break;
      case 5: // connect/close
        this.menu.addLabel("Connect");
        this.menu.addLabel("Close");
        this.setBusy(false);
        this.stopWorker();
        break;
      case 6: // reconnect/close
        this.menu.addLabel("Reconnect");
        this.menu.addLabel("Close");
        this.setBusy(false);
        this.stopWorker();
        break;
      default:
        break;
    }

    // apply
    this.menu.apply(this,this);

    // set mode
    this.mode=drawStyle;
  }
  
  // busy animation
  private synchronized void reset()
  {
    // All five boxes start at 8 pixels, the sweep starts from box 0 going right, and no box is
    // shrinking.
    this.highlightDot=-1;
    this.activeDot=0;
    this.rising=true;
    for (int i=0;i<=4;i++) this.dotFrames[i]=8;
  }
  
  private synchronized void startWorker()
  {
    this.stopWorker();
    this.task=new TickTimer();
    this.task.logger.addCallback(this);
    this.task.start();
  }
  
  private synchronized void stopWorker()
  {
    TickTimer.release(this.task);
    this.task=null;
  }
  
  /**
   * Draws a v-by-v box centred on (x, y): a light outline at full size, then a darker fill inset
   * by two pixels. With v=8 at (100, 50), the outline starts at x 96 and the fill starts at 98
   * with side 5.
   */
  private void drawBox(Graphics g, int x, int y, int v)
  {
    // hitung posisi
    int halfW=v/2;
    int halfH=v/2;
    int x1=x-halfW;
    int y1=y-halfH;
    int w=v;
    int h= v;

    // draw box
    text.setColor(0x55,0xa3,0xff);
    g.drawRect(x1,y1,w,h);
    text.setColor(0x00,0x58,0xee);
    g.fillRect(x1+2,y1+2,w-3,h-3);
  }
  
  // scallable size
  private int scale(int v)
  {
    // lebar pixel, yang dipilih =
    // semaksimal mungkin tapi masih hari pixel sisa
    int pixels=this.getHeight()-this.statusHeight;
    // Turns a percentage into pixels of the smaller of the canvas width and the height below the
    // title bar. On a 240x320 canvas with a 20-pixel bar, pixels is 240 and scale(40) gives 96.
    if (this.getWidth()<pixels) pixels=this.getWidth();
    
    return(v*pixels/100);
  }

  /**
   * Draws in layers, each over the last: title bar, message background, three overlapping backdrop
   * squares, the wrapped message from line scrollY, the busy panel, then the overlay. Any
   * exception ends the frame where it occurred and is swallowed.
   */
  public final void paint(Graphics g)
  {

    try
    {
      // reset kotak
      this.text.reset(g,0,0,this.getWidth(),this.getHeight());

      // bold
      this.text.setBold(true);

      // tentukan mulai = 1 + height + 2
      this.statusHeight=1+g.getFont().getHeight()+2;

      // area judul warna berbeda agar lebih mencolok
      this.text.setColorRgb(this.statusBackground);
      g.fillRect(0,0,this.getWidth(),this.statusHeight);

      // fonts
      this.text.setBold(true);
      this.text.setColorRgb(this.statusColor);
      TextRenderer.drawAligned(g,status,2,1,this.getWidth()-2,this.statusHeight,0,hMarginPerLine,2,0);

      // area form
      int startY=statusHeight;
      int width=this.getWidth();
      int height=this.getHeight();
      this.text.setColorRgb(this.messageBackground);
      g.fillRect(0,startY,width,height-startY);

      // gambar gunung salju sebagai wallpaper seadanya
      this.text.setColor(0x24,0x5d,0xdb);
      g.fillRect(this.scale(0),height-this.scale(40),this.scale(40),this.scale(40));
      this.text.setColor(0x41,0x8a,0xe5);
      g.fillRect(this.scale(25),height-this.scale(50),this.scale(30),this.scale(30));
      this.text.setColor(0x86,0xbf,0xf8);
      g.fillRect(this.scale(45),height-this.scale(30),this.scale(20),this.scale(20));

      // font
      this.text.setBold(false);

      // render wrapped message, only if message changed
      while (this.messageChanged)
      {
        // The flag is cleared before wrapping, so a setMessage that lands while wrapText runs sets
        // it again, and the loop wraps the new text before drawing.
        this.messageChanged=false;
        TextRenderer.wrapText(g,this.message,this.lines,width-4);
      }

      // message
      this.text.setColorRgb(this.messageColor);
      // render
      TextRenderer.drawAligned(g,this.lines,2,statusHeight+2,this.getWidth()-2,this.getHeight(),1,margin,2,this.scrollY);

      // draw busy
      if (this.busy)
      {
        // generate posisi dulu
        int cy=this.getHeight()-15;
        // Box centres are 15 pixels apart around cx1, which is 48 pixels from the right edge. On a
        // 240-wide canvas the five centres fall at x 162, 177, 192, 207 and 222.
        int cx1=this.getWidth()-48;
        int cx2=cx1-15;
        int cx3=cx2-15;
        int cx4=cx1+15;
        int cx5=cx4+15;

        // draw background
        this.text.setColor(0x9C,0x9C,0x9C);
        g.fillRect(cx1-44,cy-10,90,21);
        this.text.setColor(0xff,0xff,0xff);
        g.fillRect(cx1-42,cy-8,86,17);

        // draw box
        this.drawBox(g,cx3,cy,this.dotFrames[0]);
        // Boxes are drawn at their current sizes, then advanced for the next paint. Box 0 grows
        // from 8 to 15 in seven paints and becomes highlightDot as box 1 starts growing. By the
        // time box 1 reaches 15, box 0 has shrunk back to 8.
        this.drawBox(g,cx2,cy,this.dotFrames[1]);
        this.drawBox(g,cx1,cy,this.dotFrames[2]);
        this.drawBox(g,cx4,cy,this.dotFrames[3]);
        this.drawBox(g,cx5,cy,this.dotFrames[4]);

        // update frame
        if (this.rising)
        {
          // inc activeDot
          this.dotFrames[this.activeDot]++;

          // check apakah sudah >15
          if (this.dotFrames[this.activeDot]==15)
          {
            // sudah cukup besar, pindahkan highlight
            this.highlightDot=this.activeDot;

            // next ke kanan
            this.activeDot++;
            // At the right end the sweep turns: activeDot stays on box 4 with rising false, so the
            // next paint grows box 4 again before moving on to box 3.
            if (this.activeDot==5)
            {
              // gerak terbalik
              this.activeDot=4;
              this.rising=false;
            }
          }
        }
        else
        {
          // inc activeDot
          this.dotFrames[this.activeDot]++;

          // check apakah sudah diatas 15
          if (this.dotFrames[this.activeDot]==15)
          {
            // sudah cukup besar, pindahkan ke kiri segera
            this.highlightDot=this.activeDot;
            this.activeDot--;

            // Passing the left end turns the sweep right again, starting from box 1 because box 0
            // has just been highlighted.
            if (activeDot==-1)
            {
              // reset
              this.activeDot=1;
              this.rising=true;
            }
          }
        }

        // buat sedikit semua
        if (this.highlightDot>=0 && this.highlightDot<=4) this.dotFrames[this.highlightDot]--;
      }

      // overlay
      if (this.active) this.midlet.tabs.paint(this,g);
    }
    catch (Exception ee)
    {
    }
  }

  // event
  public final void commandAction(Command c, Displayable s)
  {
    String label=c.getLabel();

    if (label.equals("Close"))
    {
      this.frame.invokeString("Exit","After Close");
    }
    else if (label.equals("Cancel"))
    {
      this.frame.invokeString("Exit","After Cancel");
    }
    else if (label.equals("Yes"))
    {
      this.frame.invokeString("Exit","After Yes");
    }
    else if (label.equals("No"))
    {
      this.frame.invokeString("Exit","After No");
    }
    else if (label.equals("OK"))
    {
      this.frame.invokeString("Exit","After OK");
    }
    else if (label.equals("Force Close"))
    {
      // force
      this.frame.invokeString("Exit","After Force Close");
    }
    else if (label.equals("Connect"))
    {
      // connect
      this.frame.invokeString("Exit","After Connect");
    }
    else if (label.equals("Reconnect"))
    {
      this.frame.invokeString("Exit","After Reconnect");
    }
  }

  // called on every timer tick to animate the busy indicator
  public final int resolve(String param, int startCounter)
  {
    synchronized (this)
    {
      this.repaint();
    }
    // no more
    return 0;
  }

  protected final void keyPressed(int keyCode)
  {
    // check back light
    this.midlet.backlightOn();
    
    // pass key to overlay
    if (this.active) this.midlet.tabs.handleKey(keyCode);
    
    // behaviour
    boolean repaint=false;
    int action=this.getGameAction(keyCode);

    if (action==Canvas.DOWN)
    {
      this.scrollY++;
      repaint=true;
    }
    else if (action==Canvas.UP)
    {
      this.scrollY--;
      repaint=true;
    }
    
    // check scroll
    if (this.scrollY<0)
    {
      this.scrollY=0;
    }
    else if (this.scrollY>=this.lines.size())
    {
      this.scrollY=this.lines.size()-1;
    }

    if (repaint)
    {
      this.repaint();
    }
  }

  protected final void keyReleased(int keyCode)
  {
    // check back light
    this.midlet.backlightOn();
  }

  protected final void pointerPressed(int x, int y)
  {
    // check back light
    this.midlet.backlightOn();
    
    if (this.active) this.midlet.tabs.handlePointer(x,y);
  }

  protected final void pointerReleased(int x, int y)
  {
    // check back light
    this.midlet.backlightOn();
  }

  protected final void showNotify()
  {
    // app visible
    this.midlet.onCanvasShown(this);
  }

  protected final void hideNotify()
  {
    // app hiden
    this.midlet.onCanvasHidden(this);
  }

  // LOOK ALIKE SINGLETON
  public static MessageCanvas instance; // single instance;

  /**
   * Builds the shared instance on first use, then replaces any earlier callback with backFrame so
   * only the latest caller receives the Exit notice. It then sets mode, title and message and
   * brings the canvas to the front. Calling it with mode 0 restarts the animation from its first
   * frame.
   */
  public static void show(Object backFrame, int drawStyle, String title, String message)
  {
    // init instance
    if (instance==null) instance=new MessageCanvas(ChatInfo.midlet);

    // add back frame
    instance.frame.clearCallbacks();
    instance.frame.addCallback(backFrame);

    // set mode
    instance.setMode(drawStyle);
    instance.setStatus(title);
    instance.setMessage(message);
    instance.backToMain();
  }

  /**
   * Releases the timer, callback list, menu and renderer and drops the instance, so the next show
   * constructs a new canvas.
   */
  public static void dispose()
  {
    if (instance!=null)
    {
      TickTimer.release(instance.task);
      instance.task=null;
      CallbackList.release(instance.frame);
      instance.frame=null;
      CommandMenu.release(instance.menu);
      instance.menu=null;
      TextRenderer.release(instance.text);
      instance.text=null;
      instance.lines.removeAllElements();
      instance.lines=null;
      instance.message=null;
    }
    instance=null;
  }
}
