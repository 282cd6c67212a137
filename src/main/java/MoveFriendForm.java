/*
 * Collects a friend id, its current group and a target group, which is either picked from the
 * roster's group names or typed as a new name, then reports back through an Exit callback. show
 * rebuilds every item on each call from the given names and the roster. On Move, commandAction
 * copies the entries into the public fields just before the callback, so a handler can read them
 * then.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class MoveFriendForm extends Form implements CommandListener
{
  
  // private parent
  private MidletMain midlet;
  private CommandMenu menu;
  private CallbackList frame=new CallbackList("FrameFriendMove"); // the form that contain me
  
  // GUI
  private TextField friendIdField=new TextField("Friend ID","",255,TextField.NON_PREDICTIVE);
  private TextField oldGroupField=new TextField("Old Group","",255,TextField.NON_PREDICTIVE);
  private TextField newGroupField=new TextField("New Group","",50,TextField.ANY);
  private ChoiceGroup groupChoice;
  
  // properties
  public String friendId="";
  public String oldGroup="";
  public String newGroup="";
  private int groupCount=0;

  // constructor
  private MoveFriendForm(MidletMain parent)
  {
    super("Move Friend");

    // parent
    midlet=parent;

    // share command
    menu=new CommandMenu(midlet);
  }

  // event
  public final void commandAction(Command c, Displayable s)
  {
    String label=c.getLabel();
    if (label.equals("Close")) frame.invokeString("Exit","After Close");
    else if (label.equals("Move"))
    {
      friendId=friendIdField.getString();
      oldGroup=oldGroupField.getString();
      
      // last choice means a new group typed by the user
      int index=groupChoice.getSelectedIndex();
      // The last choice entry is treated as the typed-name option. With three entries, index 2
      // reads newGroupField, while index 0 or 1 uses that entry's own text.
      if (index+1==groupCount)
      {
        // cek nama baru
        newGroup=newGroupField.getString();
      }
      else
      {
        // With nothing selected, the first entry is used.
        if (index<0) newGroup=groupChoice.getString(0);
        else
        {
          newGroup=groupChoice.getString(index);
        }
      }
      
      frame.invokeString("Exit","After Move");
    }
  }
  
  // SINGLETON
  public static MoveFriendForm instance;
  
  public static void show(Object backFrame, String buddyName, String groupName)
  {
    // init instance
    if (instance==null) instance=new MoveFriendForm(ChatInfo.midlet);
    
    // add back frame
    instance.frame.clearCallbacks();
    instance.frame.addCallback(backFrame);
    
    // create other
    instance.friendId=buddyName;
    instance.oldGroup=groupName;
    
    // disiapkan frame
    instance.deleteAll();
    // Each show removes and recreates all items, so the fields start from the passed names and the
    // choice lists the roster's groups as they are at that moment.
    instance.friendIdField=new TextField("Friend ID",instance.friendId,255,TextField.NON_PREDICTIVE);
    instance.append(instance.friendIdField);
    instance.oldGroupField=new TextField("Old Group",instance.oldGroup,255,TextField.NON_PREDICTIVE);
    instance.append(instance.oldGroupField);
    
    // buat pilihan group
    String[] groups=instance.midlet.service.roster.listGroupNames("New Group",instance.oldGroup);
    
    // item group
    instance.groupCount=groups.length;
    
    // create
    instance.groupChoice=new ChoiceGroup("Available Group",Choice.EXCLUSIVE,groups,null);
    // The first entry starts selected. If the list holds only one entry, that entry is also the
    // last, so Move reads the typed name.
    instance.groupChoice.setSelectedIndex(0,true);
    
    // do
    instance.append(instance.groupChoice);    

    // new group field
    instance.newGroupField=new TextField("New Group","",50,TextField.ANY);
    instance.append(instance.newGroupField);
    
    // commands
    instance.menu.clearCommands(instance);
    // Commands are cleared and added again because show runs once for each use of the single
    // instance.
    instance.menu.addLabel("Move");
    instance.menu.addLabel("Close");    
    instance.menu.apply(instance,instance);
    
    // show
    instance.midlet.setForm(instance);      
  }
  
  public static void dispose()
  {
    if (instance!=null)
    {
      CallbackList.release(instance.frame);
      instance.frame=null;
      CommandMenu.release(instance.menu);
      instance.menu=null;
      instance.friendIdField=null;
      instance.oldGroupField=null;
      instance.newGroupField=null;
      instance.groupChoice=null;
    }
    instance=null;
  }
}
