package DataStructures;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

public class ContactInfo {
    private String id;
    public List<ZMessage> pastMessages;
    private String username;
    private boolean isFriend;
    private final int maxMessageStore = 100;


    public ContactInfo(String id, String username){

        System.out.println("ContactInfo constructed for ID = "+id);

        this.id = id;
        this.username = username;
        isFriend = false;
        pastMessages = new ArrayList<>();
    }

    public void addMessage(ZMessage message){
        pastMessages.add(message);

        if (pastMessages.size() > maxMessageStore){
            pastMessages.remove(0);
        }
    }

    public List<ZMessage> getAllMessages(){
        return pastMessages;
    }

    public ZMessage getLastMessage(){

        if (pastMessages.size() == 0){
            return null;
        } else {
            return pastMessages.get(pastMessages.size() - 1);
        }

    }

    public String getID(){
        return id;
    }

    public String getUsername(){
        return (username == null ? "User"+id : username);
    }

    public void updateUsername(String newUsername){
        username = newUsername;
    }

    public boolean getIsFriend(){
        return isFriend;
    }

    public void setIsFriend(boolean isFriend){
        this.isFriend = isFriend;
    }


    public static void zeroNumUnreadOf(Context context, String contactID){

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = p.edit();
        editor.putInt("UNREAD_"+contactID, 0);
        editor.apply();
        NotificationManager notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notifManager.cancel(contactID.hashCode());
    }

    public static int getUnreadCountOf(Context context, String contactID){

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getInt("UNREAD_"+contactID, 0);
    }

    public static void incrementUnreadOf(Context context, String contactID){

        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = p.edit();
        editor.putInt("UNREAD_"+contactID, getUnreadCountOf(context, contactID)+1);
        editor.apply();
    }


}
