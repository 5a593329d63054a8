package General;

import DataStructures.ContactInfo;
import DataStructures.ZMessage;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.braretor.zmessage.ChatListActivity;
import com.braretor.zmessage.ConnectionService;
import com.braretor.zmessage.IndividualChatActivity;
import com.braretor.zmessage.SocialScreenActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AccountManager {

    private static final String ContactsFile = "Contacts.txt";
    private static final String MessagesFile = "Messages.txt";
    private static final String FriendsFile = "Friends.txt";



    public static void initialiseApp(Context baseContext){

        isInitialised = true;
        ServerUpdateManager.appContext = baseContext;
        loadAllLocalData(baseContext);
        loginXMPP(baseContext);
    }




    public static String getID(Context context){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getString("ID", "-1");
    }

    public static String getPassword(Context context){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getString("PWD", "");
    }

    public static String getUsername(Context context){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getString("USRNAME", getID(context));
    }

    public static boolean getFriendsOnly(Context context){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getBoolean("friends_only", false);
    }

    public static long getLastOnlineTimestamp(Context context){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        return p.getLong("LastOnline", 0);
    }

    public static void updateLastOnlineTimestamp(Context context){

        long currentTime = System.currentTimeMillis()/1000;
        currentTime += 1;
        currentTime *= 1000;
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = p.edit();
        editor.putLong("LastOnline", currentTime);
        editor.apply();
    }



    public static boolean isInitialised;                                               // if false, new messages shouldn't be saved or contacts added
    public static Map<String, ContactInfo> contactMap;                           // a map of ID -> contact data including the displayed name and message history
    public static String idCurrentlyMessaging;
    public static IndividualChatActivity individualChatActivity;
    public static ChatListActivity chatListActivity;
    public static SocialScreenActivity socialScreenActivity;
    public static boolean friendReqsSet;
    public static boolean friendsSet;


    public static boolean isContact(String ID){
        return contactMap.containsKey(ID);
    }

    public static void makeContact(String ID, String username){
        System.out.println("Making contact for ID = "+ID);

        contactMap.put(ID, new ContactInfo(ID, username));
    }

    public static ContactInfo getContact(String ID){
        return contactMap.get(ID);
    }

    public static Iterable<String> getContactIDs(){
        return contactMap.keySet();
    }

    public static List<ContactInfo> getAllContacts(){

        List<ContactInfo> result = new ArrayList<>();

        for (String ID: getContactIDs()){
            result.add(contactMap.get(ID));
        }


        return result;
    }


    /**
     * Called on initialisation, it loads any local files so that all the
     * in memory data is the same as the data stored in files
     */
    public static void loadAllLocalData(Context context){

        System.out.println("Loading local data");

        loadContacts(context);
        loadFriends(context);
        loadMessages(context);

        System.out.println("Local data loaded");
    }

    public static void setFriends(String[] friendIDs, Context context){


        if (!isInitialised){return;}

        for (String ID: getContactIDs()){
            ContactInfo contact = contactMap.get(ID);
            contact.setIsFriend(false);
        }

        boolean updateContacts = false;

        for (String ID: friendIDs){
            if (ID.isEmpty()) continue;

            if (!isContact(ID)){
                makeContact(ID, null);
                updateContacts = true;
            }

            ContactInfo contact = contactMap.get(ID);
            contact.setIsFriend(true);
        }

        saveFriends(context);
        if (updateContacts){
            saveContacts(context);
        }

        if (socialScreenActivity != null){
            socialScreenActivity.updateFriendCount();
        }
    }




    /**
     * loads any messages saved in a messages text file and adds them to the contacts in contactMap
     */
    private static void loadMessages(Context context){
        System.out.println("Loading messages");
        String myID = getID(context);

        File file = new File(context.getFilesDir(), MessagesFile);
        FileReader fileReader;
        try {
            fileReader = new FileReader(file);
        } catch (FileNotFoundException e){
            System.out.println("Error reading file: "+e.getMessage());
            System.out.println("Making file");
            try {
                file.createNewFile();
            } catch (IOException eOther){
                System.out.println("Couldnt create file: "+eOther.getMessage());
            }
            return;
        }

        BufferedReader reader = new BufferedReader(fileReader);

        String line;

        while (true){
            try {
                line = reader.readLine();
                if (line == null) reader.close();
            } catch (IOException e){
                return;
            }
            if (line == null){
                return;
            }

            if (line.length() == 0){continue;}

            ZMessage message = new ZMessage(line);

            // a message whose contact is missing from the contacts file makes that contact, as a new message does
            if (message.getSenderID().equals(myID)){
                if (!isContact(message.getRecipientID())) makeContact(message.getRecipientID(), null);
                ContactInfo recipient = getContact(message.getRecipientID());
                recipient.addMessage(message);
            } else {
                if (!isContact(message.getSenderID())) makeContact(message.getSenderID(), null);
                ContactInfo sender = getContact(message.getSenderID());
                sender.addMessage(message);
            }
        }
    }

    /**
     * used to append a message to the messages file
     */
    private static void appendMessageToFile(Context context, ZMessage message){

        if (!isInitialised){return;}


        System.out.println("Appending message from ID "+message.getSenderID());

        File file = new File(context.getFilesDir(), MessagesFile);

        String line = '\n'+message.toStringForm();

        FileOutputStream stream;
        try {
            stream = new FileOutputStream(file, true);
        } catch (FileNotFoundException e){
            System.out.println("Error while appending to message file: "+e.getMessage());
            return;
        }

        byte[] lineInBytes = line.getBytes();

        try {
            stream.write(lineInBytes);
            stream.close();
        } catch (IOException e){
            System.out.println("Error when writing to file: "+e.getMessage());
        }
    }



    /**
     * writes all the ids and usernames of the contacts to file
     */
    public static void saveContacts(Context context){


        if (!isInitialised){return;}

        File file = new File(context.getFilesDir(), ContactsFile);
        FileOutputStream stream;
        try {
            stream = new FileOutputStream(file);
        } catch (FileNotFoundException e){
            System.out.println("Error while writing to contacts file: "+e.getMessage());
            return;
        }

        StringBuilder contents = new StringBuilder();

        for (String userID: getContactIDs()){
            String username = getContact(userID).getUsername();

            contents.append(userID).append(" ").append(username).append("\n");
        }

        byte[] storedNameData = contents.toString().getBytes();

        try {
            stream.write(storedNameData);
            stream.close();
        } catch (IOException e){
            System.out.println("Error when writing to usernames file: "+e.getMessage());
        }

    }


    /**
     * this is called when the system is initialising and will load all the ids and usernames from file
     */
    public static void loadContacts(Context context){

        if (contactMap != null){
            return;
        }

        contactMap = new HashMap<>();


        System.out.println("Loading contacts");

        File file = new File(context.getFilesDir(), ContactsFile);
        FileReader fileReader;
        try {
            fileReader = new FileReader(file);
        } catch (FileNotFoundException e){
            System.out.println("Error reading usernames file: "+e.getMessage());
            System.out.println("Making file");
            try {
                file.createNewFile();
            } catch (IOException eOther){
                System.out.println("Couldnt create file: "+eOther.getMessage());
            }
            return;
        }

        BufferedReader reader = new BufferedReader(fileReader);

        String line;

        while (true){
            try {
                line = reader.readLine();
                if (line == null) reader.close();
            } catch (IOException e){
                return;
            }

            if (line == null){
                return;
            }


            String contactUserID = line.split(" ")[0];
            String contactUsername = line.substring(line.indexOf(' ') + 1);
            System.out.println("Updating "+contactUserID+"'s username to "+contactUsername);

            if (isContact(contactUserID)){
                ContactInfo contactToUpdate = getContact(contactUserID);
                contactToUpdate.updateUsername(contactUsername);
            } else {
                makeContact(contactUserID, contactUsername);
            }
        }
    }

    // ---------------------------------------------------------------------------- friends functions

    public static void saveFriends(Context context){

        if (!isInitialised) return;

        File file = new File(context.getFilesDir(), FriendsFile);
        FileOutputStream stream;
        try {
            stream = new FileOutputStream(file);
        } catch (FileNotFoundException e){
            System.out.println("Error while writing to friends file: "+e.getMessage());
            return;
        }

        StringBuilder contents = new StringBuilder();


        for (String userID: getContactIDs()) {

            ContactInfo contact = getContact(userID);
            if (contact.getIsFriend()){
                contents.append(userID).append("\n");
            }
        }

        byte[] storedNameData = contents.toString().getBytes();

        try {
            stream.write(storedNameData);
            stream.close();
        } catch (IOException e){
            System.out.println("Error when writing to friends file: "+e.getMessage());
        }
    }


    private static void loadFriends(Context context){

        File file = new File(context.getFilesDir(), FriendsFile);
        FileReader fileReader;
        try {
            fileReader = new FileReader(file);
        } catch (FileNotFoundException e){
            System.out.println("Error reading friends file: "+e.getMessage());
            System.out.println("Making file");
            try {
                file.createNewFile();
            } catch (IOException eOther){
                System.out.println("Couldnt create file: "+eOther.getMessage());
            }
            return;
        }

        BufferedReader reader = new BufferedReader(fileReader);

        String line;

        while (true){
            try {
                line = reader.readLine();
                if (line == null) reader.close();
            } catch (IOException e){
                return;
            }

            if (line == null){
                return;
            }
            if (line.isEmpty()) {continue;}
            System.out.println("Read friend ID "+line+" from file");

            ContactInfo contactInfo = AccountManager.getContact(line);
            contactInfo.setIsFriend(true);
        }
    }

    // ---------------------------------------------------------------------------- login functions


    /**
     * Saves the login details in the shared prefs
     */
    public static void saveLoginDetails(Context context, String password, String ID, String username){
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        System.out.println("Saving login details: name "+username);
        SharedPreferences.Editor editor = p.edit();
        editor.putString("ID", ID);
        editor.putString("PWD", password);
        editor.putString("USRNAME", username);
        editor.apply();
    }

    /**
     * clears all of the app's user data
     */
    public static void logOut(Context context){

        System.out.println("CLEARING ALL DATA");
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.clearApplicationUserData();

        isInitialised = false;
    }

    /**
     * Takes a received ZMessage object and initiates the saving process for said message
     */
    public static void saveReceivedMessage(Context context, ZMessage message){

        System.out.println("Saving received message from "+message.getSenderID());

        // notify system of unread message
        ContactInfo.incrementUnreadOf(context, message.getSenderID());

        appendMessageToFile(context, message);

        if (contactMap != null){
            if (!isContact(message.getSenderID())){                         // if the message is from an unknown user
                makeContact(message.getSenderID(), null);
                saveContacts(context);
            }
            ContactInfo sender = getContact(message.getSenderID());
            sender.addMessage(message);
        }
    }

    /**
     * Takes a sent ZMessage object and adds it to the contactInfo object and the messages file
     */
    public static void saveSentMessage(Context context, ZMessage message){

        if (!isInitialised){return;}

        System.out.println("Saving sent message to "+message.getRecipientID());

        if (!isContact(message.getRecipientID())){                         // if the message is to an unknown user
            makeContact(message.getRecipientID(), null);
            saveContacts(context);
        }
        ContactInfo recipient = getContact(message.getRecipientID());
        recipient.addMessage(message);

        appendMessageToFile(context, message);
    }

    /**
     * starts the connection service
     */
    public static void loginXMPP(Context context){

        String ID = getID(context);
        System.out.println("Attempting login: ID = "+ID);


        Intent serviceIntent = new Intent(context, ConnectionService.class);
        context.startService(serviceIntent);
    }


}
