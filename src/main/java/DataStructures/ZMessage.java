package DataStructures;

import General.AccountManager;

import android.content.Context;

public class ZMessage {

    private String senderID;
    private String recipientID;
    private String content;
    private long timestamp;

    /**
     * takes in a SenderID, a RecipientID, a timestamp and a content string
     * newlines in the content are replaced with spaces so the message fits on one line of the messages file
     */
    public ZMessage(String sID, String rID, long time, String contents){

        senderID = sID;
        recipientID = rID;
        timestamp = time;
        content = contents.replace('\n',' ');
    }

    /**
     * Makes a message object for a received message, the recipient is taken from the local
     * account info
     */
    public static ZMessage fromReceivedMessage(String senderID, long timestamp, String content, Context context){

        String myID = AccountManager.getID(context);
        return new ZMessage(senderID, myID, timestamp, content);
    }

    /**
     * Makes a message object for a sent message, the sender is taken from the local
     * account info
     */
    public static ZMessage fromSentMessage(String recipientID, long timestamp, String content, Context context){

        String myID = AccountManager.getID(context);
        return new ZMessage(myID, recipientID, timestamp, content);
    }

    /**
     * Constructor that takes a string in toStringForm() as an argument and recreates the object
     */
    public ZMessage(String stringForm){

        System.out.println("Loading a message from "+stringForm);
        String[] parts = stringForm.split(" ");
        senderID = parts[0];
        recipientID = parts[1];
        timestamp = Long.parseLong(parts[2]);

        content = stringForm.substring(parts[0].length() + parts[1].length() + parts[2].length() + 3);
    }

    /**
     * outputs the string form for storing the object in the messages text file
     * Format is "senderID recipientID timestamp content"
     */
    public String toStringForm(){

        return senderID+" "+recipientID+" "+timestamp+" "+content;
    }

    /**
     * Returns the ID of the sender of the message
     * @return message's sender ID
     */
    public String getSenderID(){
        return senderID;
    }

    /**
     * Returns the ID of the recipient of the message
     * @return message's recipient ID
     */
    public String getRecipientID(){
        return recipientID;
    }

    /**
     * Returns the String content of the message
     * @return message content
     */
    public String getContent(){
        return content;
    }

    /**
     * Returns the timestamp of the message
     * @return message timestamp
     */
    public long getTimestamp(){
        return timestamp;
    }

}
