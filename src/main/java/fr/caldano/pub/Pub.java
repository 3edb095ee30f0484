/*
 * Holds one ad parsed from a JSON object of the ad web service, with its link, image URLs, display
 * type and display time in milliseconds.
 */
package fr.caldano.pub;

import fr.caldano.logs.APLog;

import org.json.JSONException;
import org.json.JSONObject;

public class Pub {
    String id;
    String type;
    String url;
    int duration;
    String imgUrl;
    String bigimgUrl;
    Boolean restore;
    /**
     * Fields are read in order, and a JSONException on a missing key leaves that field and every
     * field after it unset, with duration 0.
     */
    public Pub(JSONObject json) {
        try {
            id = json.getString("id_pub");
            url = json.getString("url");
            imgUrl = json.getString("picture_iphone");
            bigimgUrl = json.getString("picture_ipad");
            // Only the string "1" gives true; any other value gives false.
            restore = json.getString("isbackground").equals("1");
            type = json.getString("httporimg");
            // The server sends seconds, so "3" becomes 3000 ms; a value that is not an integer
            // falls to the 2000 ms default below.
            duration = Integer.parseInt(json.getString("duration")) * 1000;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NumberFormatException numberFormatException) {
            APLog.printAPLog(APLog.SDK.PUB, "Pas de durée pour la pub -> durée par défaut 2 sec");
            duration = 2000;
        }
    }



    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getBigimgUrl() {
        return bigimgUrl;
    }

    public void setBigimgUrl(String bigimgUrl) {
        this.bigimgUrl = bigimgUrl;
    }

    public Boolean getRestore() {
        return restore;
    }

    public void setRestore(Boolean restore) {
        this.restore = restore;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
