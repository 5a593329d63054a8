package General;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class SuggestedUsersManager {
    public static List<SuggestedUser> suggestedUsers;

    /**
     * Replaces all data for suggestedUsers with data from string
     * @param idsAndUsernamesRequest
     * @param appContext
     */
    public static void setSuggestedUsers(String[] idsAndUsernamesRequest, Context appContext){
        suggestedUsers = new ArrayList<>();
        for (String idAndUsername:idsAndUsernamesRequest){
            if (idAndUsername.isEmpty()) break;//Note that if the list is at the end it has an extra empty string at the end
            String[] split = idAndUsername.split(";");
            SuggestedUser user = new SuggestedUser(split[0], Integer.valueOf(split[1]), split[2]);
            suggestedUsers.add(user);
        }
        if (AccountManager.socialScreenActivity!=null) AccountManager.socialScreenActivity.updateSuggestedUsers();
    }


    public static class SuggestedUser{
        private String id, username;
        private int mutualFriends;

        public SuggestedUser(String id, int mutualFriends, String username){
            this.id=id;
            this.username = username;
            this.mutualFriends=mutualFriends;
        }

        public String getID() {return id;}

        public String getUsername(){return username;}

        public int getMutualFriends() {return mutualFriends;}

    }
}
