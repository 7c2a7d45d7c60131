/*
 * One message parsed from an entry of the data feed's "contents" array; fromJSON is the only way
 * to fill its fields, and DataManager builds its list from it.
 */
package com.norlelio.beeper.models;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Message {

    private String objectId;
    private String title;
    private String text;
    private Date updatedDate;

    /**
     * Needs id, title, text and updated_at; a missing key throws JSONException and an updated_at
     * that does not match the pattern throws ParseException, either of which makes
     * stageDataToMemory broadcast DATA_ERROR.
     */
    public static Message fromJSON(JSONObject object) throws JSONException, ParseException {
        Message message = new Message();

        message.objectId = object.getString("id");
        message.title = object.getString("title");
        message.text = object.getString("text");

        // Z expects a numeric offset such as +0100 after the seconds; a new formatter is made for
        // each call.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH);
        message.updatedDate = dateFormat.parse(object.getString("updated_at"));

        return message;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public Date getUpdatedDate() {
        return updatedDate;
    }
}
