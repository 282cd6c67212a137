/*
 * Keeps settings as two parallel vectors of lowercase keys and string values, loaded from and
 * saved to a record store named by the constructor. Each record holds one "key=value" line with
 * its bytes transformed, and record i+1 pairs with key index i. Getters and setters work only on
 * the vectors, so changes persist only after save, and load replaces everything held in memory.
 */
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class SettingStore{
    
    private RecordStore store;
    private String name="";
    private Vector keys=new Vector();
    private Vector values=new Vector();
    
    public SettingStore(String name){        
        this.name=name;            
    }
    
    /**
     * Closes the store and nulls both vectors, so the instance must not be used afterwards. A null
     * argument is ignored.
     */
    public static void release(SettingStore store){
        if(store==null)return;
        SettingStore p=store;
        store.closeStore();
        p.keys.removeAllElements();
        p.keys=null;
        p.values.removeAllElements();
        p.values=null;
    }
    
    public static void deleteAllStores(){
        String storeNames[] =RecordStore.listRecordStores();
        // null when the suite has no store yet
        int count=storeNames==null?0:storeNames.length;
        for (int i=0; i<count;i++) {
            try {
                // Each store is deleted on its own; a failure on one is ignored and the loop
                // carries on.
                RecordStore.deleteRecordStore(storeNames[i]);
            } catch (Exception exception) {
            }
        }
    }
    
    /**
     * Leaves store null and returns false when opening fails, for example when create is false and
     * no store of that name exists.
     */
    private boolean openStore(boolean create){
        boolean done=false;
        try {
            store= RecordStore.openRecordStore(name,create);
            done=true;
        } catch (Exception ex) {
            store=null;
        }
        return done;
    }
    
    public final boolean load(){
        keys.removeAllElements();
        values.removeAllElements();
        boolean exist=false;
        // Trying without create first and then with create lets load succeed on first run, with an
        // empty store and zero records.
        exist=openStore(false);
        if(!exist){
            exist=openStore(true);
        }        
        if(exist){
            try{
                int lenth=store.getNumRecords();
                for(int i=0;i<lenth;i++){
                    byte[] bite=store.getRecord(i+1);
                    //each stored byte is shifted by length/(position%10+1)
                    byte[] bites=new byte[bite.length];
                    int size=bites.length;
                    for(int j=0;j<size;j++){
                        // For example, a 20-byte record adds 20 to byte 0, 10 to byte 1, 2 to byte
                        // 9 and 20 again to byte 10, wrapping past 255.
                        bites[j]=(byte)(((bite[j]&0xff)+size/(j%10+1))%256);
                    }
                    String line=MessageHandler.fromAsciiBytes(bites);
                    int idx=line.indexOf("=");
                    // Lines with no '=' or with '=' first are skipped. For duplicate keys only the
                    // first is kept. Keys are lowercased; values are kept as stored.
                    if(idx>0){
                        String key=line.substring(0,idx).toLowerCase();
                        String value=line.substring(idx+1);   
                        if(indexOfKey(key)==-1){                        
                            keys.addElement(key);
                            values.addElement(value);
                        }
                    }
                }
            }catch(Exception ex){
                String msg="Error "+toString()+",LoadAllSetting:"+ex.getMessage();
                System.out.println(msg);
            }
            closeStore();            
        }        
        return exist;
    }
    
    public final boolean save(){
        boolean exist=false;
        boolean reset=false;                
        exist=openStore(false);
    	try{
            if(!exist){
                exist=openStore(true);
                reset=true;
            }else{                
                // When the record count matches the key count, each record is overwritten in
                // place. Otherwise the store is deleted and recreated, so records are appended in
                // key order.
                reset=(store.getNumRecords()!=keys.size());   
                if(reset){
                    closeStore();
                    try{
                        RecordStore.deleteRecordStore(name);
                    }catch(Exception ex){
                    }
                    exist=openStore(true);
                }
            }
            if(exist){
                for (int i=0;i<keys.size();i++) {
                    String key=(String)keys.elementAt(i);
                    String value=(String)values.elementAt(i);                    
                    String line=key+"="+value;                    
                    byte[] bytes=MessageHandler.toAsciiBytes(line);
                    bytes=MessageHandler.transformBytes(bytes);
                    if(reset){
                        store.addRecord(bytes,0,bytes.length);
                    }else{
                        store.setRecord(i+1,bytes,0,bytes.length);
                    }                
                } 
                closeStore();
            }
        }catch(Exception ex){
            String msg="Error "+toString()+",SaveAllSetting:"+ex.getMessage();
            System.out.println(msg);
            closeStore();
        }
        // The result tells whether the store could be opened, not whether every record was
        // written.
        return exist;
    }
    
    private void closeStore(){
        try{
            if(store==null){
                return;
            }
            store.closeRecordStore();
            store=null;
        }catch(Exception ex){
        }
    }
    
    private int indexOfKey(String key){
        int result=-1;
        String fkey=key.toLowerCase();
        for(int i=0;i<keys.size();i++){
            String ckey=(String)keys.elementAt(i);
            if(ckey.equals(fkey)){
                result=i;
                break;
            }
        }
        return result;
    }
    
    public final String getString(String key, String def){
        String result = def;
        int idx=indexOfKey(key);
        if(idx>=0){
            result = (String)values.elementAt(idx);
        }
        return(result);
    }
    
    /**
     * A missing key, or a stored value that is not an int, gives def.
     */
    public final int getInt(String key, int def){
        String sres=String.valueOf(def);
        int result=def;
        sres=getString(key,sres);
        try{
            result=Integer.parseInt(sres);
        }catch(Exception ex){
        }
        return(result);
    }
    
    public final boolean getBoolean(String key, boolean def){
        String sres=String.valueOf(def);
        boolean result=def;
        sres=getString(key,sres);
        try{
	    // Only "true" in any letter case gives true, so a stored non-boolean value reads as false
	    // even when def is true.
	    result=sres.toLowerCase().equals("true");
        }catch(Exception ex){
        }
        return(result);
    }
    
    public final int setBoolean(String key, boolean value){
        return setString(key, String.valueOf(value));
    }
    
    public final int setInt(String key, int value){
        return setString(key, String.valueOf(value));
    }
    
    /**
     * Keys are lowercased, so "Name" and "name" share one slot. An existing key keeps its
     * position, and a new key is appended at the end. Returns that slot index, which save maps to
     * record index+1.
     */
    public final int setString(String key, String value) {
        int idx;
        int result=-1;
        String fkey=key.toLowerCase();
        idx=indexOfKey(fkey);
        if(idx>=0){                     
                keys.setElementAt(fkey,idx);
                values.setElementAt(value,idx);
        }else{
              keys.addElement(fkey);
              values.addElement(value);
              idx=values.size()-1;
        }
	result = idx;
        return result;
    }
}
