/*
 * Static string helpers for formatting money amounts, reading one key from a JSON text, and
 * turning a quoted list of error strings into newline-separated lines.
 */
package prototype.blastudio.locationdetector.util;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    /**
     * Groups digits in threes and adds the "Rp " prefix; for example "1500000" becomes "Rp
     * 1,500,000" under an English default locale. A non-numeric or null string throws from
     * Long.valueOf.
     */
    public static String nominalFormater(String nominal) {
        DecimalFormat decimalFormat = new DecimalFormat("###,###,###,###");
        return "Rp " + decimalFormat.format(Long.valueOf(nominal));
    }

    /**
     * Returns null when the text is not valid JSON or the key is missing, so callers must
     * null-check the result.
     */
    public static String trimMessage(String json, String key){
        String trimmedString = null;

        try{
            JSONObject obj = new JSONObject(json);
            trimmedString = obj.getString(key);
        } catch(JSONException e){
            e.printStackTrace();
            return null;
        }
        return trimmedString;
    }

    public static String parseErrorReportFragment(String message) {
        StringBuilder toastMessage = new StringBuilder();

        // Drops two characters from each end and splits on "," between quotes; for example
        // ["a","b"] gives a and b on separate lines. Input shorter than four characters throws.
        String s = message.substring(2, message.length());
        String[] messageString = s.substring(0, s.length() - 2).split("\",\"");

        for (int i = 0; i < messageString.length; i++) {
            toastMessage.append(messageString[i]);

            if (i != (messageString.length - 1)) toastMessage.append("\n");
        }

        return toastMessage.toString();
    }
}
