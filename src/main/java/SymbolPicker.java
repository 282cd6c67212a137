/*
 * Shows a character set as a paged grid of cells, lets the keys move a highlight and reports the
 * chosen character through an Exit callback. The grid size is computed once, on the first paint,
 * from the font and the canvas size. Keys move selectedCell within a page and pageIndex across
 * pages, and the character index is derived from both. The array is taken only when show first
 * creates the picker, and it must hold at least one character.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class SymbolPicker extends Canvas implements CommandListener
{
  
  // data
  private char[] chars=new char[0];
  private char selectedChar;
  
  // parent
  private MidletMain midlet;
  private CommandMenu menu;
  private CallbackList frame=new CallbackList("FrameSymbol"); // the form that contain me
  
  // var
  private int charCount=0;
  private int cellWidth=0;
  private int cellHeight=0;
  private int rowCount=0;
  private int columnCount=0;
  private int cellsPerPage=0;
  private int pageIndex=0;
  private int selectedCell=0;
  private int pageCount=0;
  private int selectedIndex=0;
  private boolean needsLayout;
  
  // constructor
  private SymbolPicker(MidletMain parentMidlet, char[] charSource)
  {
    
    midlet=parentMidlet;
    chars=charSource;
    selectedChar=charSource[0];
    
    // setup me
    setTitle("Insert Symbol");
    setCommandListener(this);
    
    // share command
    menu=new CommandMenu(midlet);
    
    // add commands
    setupCommands();
    
    // grid var
    charCount=0;
    cellWidth=0;
    cellHeight=0;
    rowCount=0;
    columnCount=0;
    cellsPerPage=0;
    selectedCell=0;
    pageIndex=0;
    selectedIndex=0;
    pageCount=0;
    needsLayout=true;
    
    repaint();
  }
  
  // get/set
  public final char getSelectedChar()
  {return selectedChar;}
  
  // adapter
  public final void setupCommands()
  {
    // reset
    menu.clearCommands(this);
    
    // set new menu
    menu.addLabel("OK");
    menu.addLabel("Cancel");
    
    // apply
    menu.apply(this,this);
  }
  
  // constant
  protected static void drawReturnIcon(Graphics g, int x, int y, int width, int height)
  {
    // arrow line
    g.fillRect(x,y+5,10,2);
    
    // arrow up
    g.fillRect(x+10-2,y,2,5);
    
    // arrow head
    g.fillTriangle(x,y+5,x+5,y,x+5,y+10);
  }
  
  /**
   * Wraps pageIndex into 0..pageCount-1: a negative page becomes the last page, and a page past
   * the end wraps by modulo, so with 3 pages page 4 becomes 1. It also requests the repaint for
   * every key that moves the position.
   */
  private void clampPage()
  {
    if (pageIndex<0) pageIndex=pageCount-1;
    else if (pageIndex>=pageCount) pageIndex=pageIndex%pageCount;
    repaint();
  }
  
  protected final void paint(Graphics g)
  {
    // private
    SymbolPicker m=this;
    
    // width, height
    int width=m.getWidth();
    int height=m.getHeight();
    
    // check
    Font font=g.getFont();
    // Layout runs once. Cells are as wide as the widest character plus 4 and as tall as the font
    // plus 4, and pageCount is rounded up. With 130 characters, a 176x208 canvas, a 16-pixel font
    // and a widest character of 10, cells are 14x20, giving 12 columns, 10 rows, 120 cells per
    // page and 2 pages.
    if (m.needsLayout)
    {
      m.charCount=m.chars.length;
      m.cellWidth=0;
      m.cellHeight=font.getHeight()+4;
      
      for (int i=m.charCount;i-->0;)
      {
        int w=font.charWidth(m.chars[i]);
        if (w>m.cellWidth) m.cellWidth=w;
      }
      m.cellWidth+=4; // padding
      
      m.columnCount=width/m.cellWidth;
      m.rowCount=height/m.cellHeight;
      m.cellsPerPage=m.columnCount*m.rowCount;
      m.pageCount=m.charCount/m.cellsPerPage;
      if (m.pageCount*m.cellsPerPage<m.charCount)
      {
        m.pageCount++;
      }
      
      m.needsLayout=false;
    }
    // The selected index is recomputed on every paint and when a char is chosen.
    m.selectedIndex=m.pageIndex*m.cellsPerPage+m.selectedCell;
    
    g.setColor(0xff,0xff,0xff);
    g.fillRect(0,0,width,height);
    
    int gridOffsetX=0+(width-m.columnCount*m.cellWidth)/2;
    int gridOffsetY=0+(height-m.rowCount*m.cellHeight)/2;
    int x=gridOffsetX;
    int y=gridOffsetY;
    
    int currentCell=0;
    int currentChar=m.pageIndex*m.cellsPerPage;

    g.setColor(0x00,0x00,0x00);
    // The loops count down only as counters; cells are drawn left to right and top to bottom, as
    // currentCell and currentChar advance together.
    for (int r=m.rowCount;r-->0;)
    {
      for (int c=m.columnCount;c-->0;)
      {
        // draw border
        g.drawRect(x,y,m.cellWidth,m.cellHeight);
        
        // draw selected cell
        if (currentCell==m.selectedCell)
        {
          g.setColor(0x24,0x5d,0xdb);
          g.fillRect(x+1,y+1,m.cellWidth-1,m.cellHeight-1);
          g.setColor(0x00,0x00,0x00);
        }

        if (currentChar>=0 && currentChar<m.chars.length)
        {
          char ch=m.chars[currentChar];

          // draw char
          if (ch=='\r') drawReturnIcon(g,x+m.cellWidth/2-5,y+m.cellHeight/2-5,10,10);
          else g.drawChar(ch,x+m.cellWidth/2,y+m.cellHeight,Graphics.HCENTER | Graphics.BASELINE);
        }
        
         
        x+=m.cellWidth;
        currentCell++;
        currentChar++;
      }

      x=gridOffsetX;
      y+=m.cellHeight;
    }
  }
  
  // event
  public final void commandAction(Command c, Displayable s)
  {    
    String label=c.getLabel();
   
    if (label.equals("OK"))
    {
      selectCurrentChar();
    }
    else // cancel
    {
      // tell my parent i cancel
      frame.invokeString("Exit","After Cancel");
    }
  }
  
  private void selectCurrentChar()
  {
    selectedIndex=pageIndex*cellsPerPage+selectedCell;
    // On the last page, a highlight on a cell with no character selects nothing and sends no
    // callback.
    if (selectedIndex>=0 && selectedIndex<chars.length)
    {
      selectedChar=chars[selectedIndex];
      
      // tell my parent i selected new char
      frame.invokeString("Exit","After Select");
    }
  }

  protected final void keyPressed(int keyCode)
  {
    // check back light
    midlet.backlightOn();
    
    // quick select
    if (keyCode>=Canvas.KEY_NUM1 && keyCode<=Canvas.KEY_NUM9)
    {
      // With up to nine pages, digit n jumps to page n-1, wrapped by clampPage. With more pages,
      // the nine keys spread across all of them: with 17 pages, key 1 gives 0, key 5 gives 8 and
      // key 9 gives 16.
      if (pageCount<=9) pageIndex=keyCode-Canvas.KEY_NUM1;
      else pageIndex=(((keyCode-Canvas.KEY_NUM1)*(pageCount-1)/8));
      clampPage();
      return;
    }
    else if (keyCode==Canvas.KEY_STAR)
    {
      pageIndex=0;
      clampPage();
      return;
    }
    else if (keyCode==Canvas.KEY_NUM0)
    {
      // Key 0 picks the middle page, pageCount/2-1, for example page 1 of 4. With one page this
      // gives -1, which clampPage turns into page 0.
      pageIndex=pageCount/2-1;
      clampPage();
      return;
    }
    else if (keyCode==Canvas.KEY_POUND)
    {
      pageIndex=pageCount-1;
      clampPage();
      return;
    }

    // key behaviour
    int action=getGameAction(keyCode);

    if (action==Canvas.LEFT)
    {

      selectedCell--;
      // Moving left from a row's first column lands on the same row's last column of the previous
      // page, for example cell 12 to cell 23 with 12 columns. From cell 0 the result is -1, which
      // Java's remainder leaves negative, hence the second test.
      if (selectedCell%columnCount==columnCount-1 || selectedCell<0)
      {
        selectedCell+=columnCount;
        pageIndex--;
      }
      
      clampPage();
    }
    else if (action==Canvas.RIGHT)
    {
      selectedCell++;
      // Moving right past a row's last column lands on the same row's first column of the next
      // page, for example cell 11 to cell 0.
      if (selectedCell%columnCount==0)
      {
        selectedCell-=columnCount;
        pageIndex++;
      }
      clampPage();
    }
    else if (action==Canvas.UP)
    {
      selectedCell-=columnCount;    
      // UP wraps within the page to the same column: with 12 columns and 10 rows, UP from cell 3
      // gives 111.
      if (selectedCell<0) selectedCell=(selectedCell+columnCount*rowCount);
      clampPage();
    }
    else if (action==Canvas.DOWN)
    {
      selectedCell+=columnCount;    
      // DOWN from cell 111 wraps back to cell 3.
      if (selectedCell>columnCount*rowCount-1)selectedCell=selectedCell%columnCount;      
      clampPage();
    }
    else if (action==Canvas.FIRE)
    {
      selectCurrentChar();
    }
  }

  protected final void keyReleased(int keyCode)
  {  
    midlet.backlightOn();
  }

  protected final void pointerPressed(int x, int y)
  {
    // check back light
    midlet.backlightOn();
  }

  protected final void pointerReleased(int x, int y)
  {
    // check back light
    midlet.backlightOn();
  }

  protected final void showNotify()
  {
    // app visible
    midlet.onCanvasShown(this);
  }

  protected final void hideNotify()
  {
    // app hiden
    midlet.onCanvasHidden(this);
  }
  
  // LOOK ALIKE SINGLETON
  public static SymbolPicker instance; // single instance;
  
  /**
   * Only the first call builds the picker. Later calls reuse it with the first char array and just
   * swap the callback target before showing it.
   */
  public static void show(Object backFrame, char[] charSource)
  {
    // init instance
    if (instance==null) instance=new SymbolPicker(ChatInfo.midlet,charSource);
    
    // add back frame
    instance.frame.clearCallbacks();
    instance.frame.addCallback(backFrame);
    
    // show
    instance.midlet.setCanvas(instance);
  }
  
  public static void dispose()
  {
    if (instance!=null)
    {
      CallbackList.release(instance.frame);
      instance.frame=null;
      CommandMenu.release(instance.menu);
      instance.menu=null;
    }
    instance=null;
  }
}
