/*
 * Turns a payment status into a JSON result object: PAID yields {"data":{}}, and every other
 * status yields an error object.
 */
package se.norsazo.duo.helpers.swish;

import org.json.JSONException;
import org.json.JSONObject;

public class SwishHelper
{
    public static JSONObject getSwishResultForStatus(SwishStatus statusMessage)
    {
        JSONObject result = new JSONObject();

        try
        {
            if(statusMessage == SwishStatus.PAID)
            {
                JSONObject data = new JSONObject();
                result.put("data", data);
            }
            else
            {
                // type holds the constant name, e.g. USER_DECLINED, and message its localized text
                // from toString.
                JSONObject error = new JSONObject();
                error.put("type", statusMessage.name());
                error.put("message", statusMessage.toString());

                result.put("error", error);
            }
        }
        catch (JSONException ex) {}

        return result;
    }
}
