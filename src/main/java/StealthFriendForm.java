/*
 * Lets the user set one friend's presence to Online or Permanently Offline and reports the choice
 * back through an Exit callback. The field, the two-entry choice and the OK and Close commands are
 * created once, in the constructor. show only refills the id field and the selection from its
 * arguments, and OK copies both into the public fields before notifying.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class StealthFriendForm extends Form implements CommandListener
{
  
  // private parent
  private MidletMain midlet;
  private CommandMenu menu;
  private CallbackList frame=new CallbackList("FrameFriendStealth"); // the form that contain me
  
  // GUI
  private TextField friendIdField=new TextField("Friend ID","",255,TextField.NON_PREDICTIVE);
  private ChoiceGroup presenceGroup;
  
  // properties
  public String friendId="";
  public boolean permanentlyOffline=false;
  
  // constructor
  private StealthFriendForm(MidletMain parent)
  {
    super("Stealth Friend");
    
    // parent
    midlet=parent;

    // share command
    menu=new CommandMenu(midlet);
    
    // buat fiend id field
    append(friendIdField);
    
    // buat pilihan presence
    String[] items=new String[]{"Online","Permanently Offline"};
    presenceGroup=new ChoiceGroup(null,Choice.EXCLUSIVE,items,null);       
    append(presenceGroup);
    
    // commands
    menu.addLabel("OK");
    menu.addLabel("Close");    
    menu.apply(this,this);
  }
  
  
  
  // event
  public final void commandAction(Command c, Displayable s)
  {    
    String label=c.getLabel();
   
    if (label.equals("Close")) frame.invokeString("Exit","After Close");
    else if (label.equals("OK"))
    {
      friendId=friendIdField.getString();
      // Index 1 is the Permanently Offline entry, so any other selection, including none (-1),
      // reads as false.
      permanentlyOffline=(presenceGroup.getSelectedIndex()==1);
      
      frame.invokeString("Exit","After OK");
    }
  }
  
  // SINGLETON
  public static StealthFriendForm instance;
  
  public static void show(Object backFrame, String buddyName, boolean present)
  {
    // init instance
    if (instance==null) instance=new StealthFriendForm(ChatInfo.midlet);   

    // add back frame
    instance.frame.clearCallbacks();
    instance.frame.addCallback(backFrame);
    
    // create other
    instance.friendId=buddyName;
    // The present argument is stored as permanentlyOffline unchanged, so true selects the
    // Permanently Offline entry below.
    instance.permanentlyOffline=present;
    
    // set variable
    instance.friendIdField.setString(instance.friendId);
    if (!instance.permanentlyOffline) instance.presenceGroup.setSelectedIndex(0,true);
    else instance.presenceGroup.setSelectedIndex(1,true);
    
    // show
    instance.midlet.setForm(instance);   
  }
  
  /**
   * Releases the callback list and menu and drops the instance, so the next show runs the
   * constructor again and rebuilds the items.
   */
  public static void dispose()
  {
    if (instance!=null)
    {
      CallbackList.release(instance.frame);
      instance.frame=null;
      CommandMenu.release(instance.menu);
      instance.menu=null;
      instance.friendIdField=null;
      instance.presenceGroup=null;
    }
    instance=null;
  }
}
