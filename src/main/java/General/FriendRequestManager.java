package General;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class FriendRequestManager {

    public static List<FriendRequest> friendRequests;

    public static class FriendRequest {

        public String sender_id;
        public long timestamp;

        public FriendRequest(String sender_id, long timestamp){
            this.sender_id = sender_id;
            this.timestamp = timestamp;
        }
    }


    public static void setFriendRequests(String[] friendRequestsStrings, Context context){

        friendRequests = new ArrayList<>();
        boolean updateContacts = false;

        for (String s: friendRequestsStrings){
            if (s.isEmpty()) break;
            String[] parts = s.split(";");
            FriendRequest request = new FriendRequest(parts[0], Long.valueOf(parts[1]));
            friendRequests.add(request);

            if (!AccountManager.isContact(request.sender_id)) {
                AccountManager.makeContact(request.sender_id, null);
                updateContacts = true;
            }
        }

        if (updateContacts){
            AccountManager.saveContacts(context);
        }

        if (AccountManager.socialScreenActivity != null){
            AccountManager.socialScreenActivity.updateFriendReqCount();
        }

    }

    public static void removeFriendRequestWithID(String ID){
        for (int i=0; i<friendRequests.size(); i++){
            if (friendRequests.get(i).sender_id.equals(ID)){
                friendRequests.remove(i);
                break;
            }
        }

        if (AccountManager.socialScreenActivity != null){
            AccountManager.socialScreenActivity.updateFriendReqCount();
        }
    }

}
