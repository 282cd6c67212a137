/*
 * Keeps images and their labels in two parallel vectors, so one index addresses both an image and
 * its label. insertItem adds to both together, and the getters read one side by index. No method
 * lets an exception escape: each catches it and returns -1, null, false or an empty string
 * instead.
 */
import java.util.Vector;

import javax.microedition.lcdui.Image;

public class ImageList
{

  // data
  protected Vector images = new Vector();
  protected Vector labels = new Vector();
  
  // Constructor
  public ImageList()
  {}
  
  // adapter
  public void clear()
  {
    this.images.removeAllElements();
    // Dropping the vectors makes every later call throw inside its try and return its fallback
    // value, so insertItem then returns -1 and getImage returns null.
    this.images=null;
    this.labels.removeAllElements();
    this.labels=null;
  }
  
  public static final Image loadImage(String name)
  {
    Image img=null;
    try {img=Image.createImage(name);}
    catch (Exception e){System.out.println(new StringBuffer("Error ImageList,LoadImage:").append(name).append(":").append(e.getMessage()).toString());}
    return img;
  }
  
  /**
   * An index in 0..size-1 inserts before the element already there. Anything else appends,
   * including size itself and negative values, and the returned index is where the pair landed:
   * with three items, index 7 appends at 3 and returns 3.
   */
  public final int insertItem(int index, String label, Image image)
  {
    // try insert
    try
    {
      // cek
      if (index>=0 && index<this.images.size())
      {
        this.images.insertElementAt(image, index);
        this.labels.insertElementAt(label, index);
      }
      else
      {
        this.images.addElement(image);
        this.labels.addElement(label);
        index=this.images.size()-1;
      }
    }
    catch (Exception e)
    {
      // set to invalid
      index=-1;
    }
    
    // return to caller
    return index;
  }
  
  
  public final int insertImage(int index, Image image)
  {return insertItem(index,"",image);}
  
  public final Image getImage(int index)
  {
    try
    {
      return (Image)this.images.elementAt(index);
    }
    catch (Exception e)
    {
      return null;
    }
  }
  
  public final boolean setLabel(int index, String label)
  {
    // try set, labels must stay unique
    try
    {
      // A label already present anywhere is rejected, even at the same index, so setting an
      // element's own label again returns false.
      int old=this.indexOfLabel(label);
      if (old>=0) return false;

      this.labels.setElementAt(label,index);
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
  }
  
  public final String getLabel(int index)
  {
    try
    {
      return(String)this.labels.elementAt(index);
    }
    catch (Exception e)
    {
      return "";
    }
  }
  
  private int indexOfLabel(String label)
  {
    try
    {
      return this.labels.indexOf(label);
    }
    catch (Exception e)
    {
      return-1;
    }
  }
}
