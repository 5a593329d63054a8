package General;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class Util {

    /**
     * Cuts a string down to maxLength characters, marking the cut with "..."
     */
    public static String TruncateString(String string, int maxLength){
        if (string.length() <= maxLength) return string;
        return string.substring(0, maxLength) + "...";
    }

    /**
     * Date and time of a timestamp in milliseconds, as shown beside messages and friend requests
     */
    public static String getDisplayedTimeFromTimestamp(long millis){
        return format("d MMM yyyy, HH:mm", millis);
    }

    /**
     * The time for a timestamp from today, else its date, as shown in the chat list
     */
    public static String getDisplayedTimeFromTimestampShort(long millis){
        boolean today = format("yyyyMMdd", millis).equals(format("yyyyMMdd", System.currentTimeMillis()));
        return today ? getTime(millis) : format("d MMM", millis);
    }

    public static String getTime(long millis){
        return format("HH:mm", millis);
    }

    private static String format(String pattern, long millis){
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * lowercase hex of the MD5 hash of the string
     */
    public static String MD5(String string){
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(string.getBytes());
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e){
            throw new IllegalStateException(e);
        }
    }
}
