/*
 * Lazily created singleton that holds the chosen community, the message list, the feed's
 * last-modified date and the push token. The community and device ARN are kept in default
 * SharedPreferences, and getCommunity reloads the community from them on first use.
 * startAyncDownloadFromServerIfOutdated runs downloadDataFromServer on a background thread, which
 * saves the community's feed to a cache file named after its uuid. On success, onPostExecute calls
 * stageDataToMemory on the main thread, which parses the "contents" array into the message list
 * and broadcasts DATA_UPDATED or DATA_ERROR. On failure, DATA_UNCHANGED is broadcast instead.
 */
package com.norlelio.beeper.models;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.norlelio.beeper.R;
import com.norlelio.beeper.utilities.App;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager {
    /**
     * Action names sent through LocalBroadcastManager, so listeners must register locally with
     * these exact strings.
     */
    public static final String DATA_UPDATED = "DATAMANAGER_DATA_UPDATED";
    public static final String DATA_UNCHANGED = "DATAMANAGER_DATA_UNCHANGED";
    public static final String DATA_ERROR = "DATAMANAGER_DATA_ERROR";

    private static final String TAG = DataManager.class.getSimpleName() + "-----";

    private static DataManager instance = null;

    /**
     * Synchronized so that two threads calling at once cannot each build an instance; the message
     * list is created only here, and stageDataToMemory relies on it being non-null.
     */
    public static synchronized DataManager getInstance() {
        if (instance == null) {
            instance = new DataManager();
            instance.messages = new ArrayList<>();
        }
        return instance;
    }

    private Context getAppContext() {
        return App.getAppContext();
    }

    private Community community;
    private List<Message> messages;
    private Date lastModified;
    /**
     * Set by NotificationIDService; it is null when Firebase had no token and a placeholder was
     * sent instead.
     */
    private String token;

    @Nullable
    public Community getCommunity() {
        // Once found, the community is cached; if no id is stored the result stays null, so
        // preferences are read again on each call until one is set.
        if (community == null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getAppContext());
            String objectId = settings.getString("BEEPER_COMMUNITY_ID", null);
            String name = settings.getString("BEEPER_COMMUNITY_NAME", "");
            String code = settings.getString("BEEPER_COMMUNITY_CODE", "");
            String uuid = settings.getString("BEEPER_COMMUNITY_UUID", "");
            community = objectId != null ? new Community(objectId, name, code, uuid) : null;
        }
        return community;
    }

    /**
     * A null argument is ignored and the stored and cached values stay as they were; apply writes
     * to disk in the background, while the field changes at once.
     */
    public void setCommunity(Community community) {
        if (community != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getAppContext());
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("BEEPER_COMMUNITY_ID", community.getObjectId());
            editor.putString("BEEPER_COMMUNITY_NAME", community.getName());
            editor.putString("BEEPER_COMMUNITY_CODE", community.getCode());
            editor.putString("BEEPER_COMMUNITY_UUID", community.getUuid());
            editor.apply();

            this.community = community;
        }
    }

    public String getDeviceArn() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getAppContext());
        // With nothing stored, "ARN_FAKE" is returned, and registerTokenWithServer sends that
        // value as the arn parameter.
        return settings.getString("beeper.devicearn", "ARN_FAKE");
    }

    public void setDeviceArn(String deviceArn) {
        if (deviceArn != null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getAppContext());
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("beeper.devicearn", deviceArn);
            editor.apply();
        }
    }

    /**
     * The uuid, or an empty string when no community is set, fills the data_server_url format and
     * also names the cache file, so each community has its own cache.
     */
    private void downloadDataFromServer() throws Exception {
        Log.d(TAG, "Check and download data if outdated.");
        String code = "";
        if (DataManager.getInstance().getCommunity() != null) {
            code = DataManager.getInstance().getCommunity().getUuid();
        }
        String DATA_SERVER_URL = String.format(App.getAppContext().getResources().getString(R.string.data_server_url), code);
        File localDataFile = new File(getAppContext().getCacheDir(), code);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getAppContext());

        URL url = new URL(DATA_SERVER_URL);
        URLConnection connection = url.openConnection();
        // The stored ETag is only logged; the body below is downloaded whatever the header values
        // are.
        String eTagRemote = connection.getHeaderField("ETag");
        String eTagLocal = settings.getString("ETag", null);
        String eDateRemote = connection.getHeaderField("Last-Modified");
        // Expects an HTTP date with an English day name and zone name; a header that fails to
        // parse throws ParseException before any bytes are read, and the task then reports
        // DATA_UNCHANGED.
        SimpleDateFormat formatter = new SimpleDateFormat("E, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        formatter.setTimeZone(TimeZone.getDefault());
        Date remoteModified = formatter.parse(eDateRemote);

        Log.d(TAG, "eTagRemote: " + eTagRemote);
        Log.d(TAG, "eTagLocal: " + eTagLocal);
        Log.d(TAG, "eDateRemote: " + eDateRemote);

        Log.d(TAG, "Downloading data ...");
        // The body goes to a part file that replaces the cache file only once it is whole, so a
        // failed download leaves the previous cache in place.
        File partFile = new File(localDataFile.getPath() + ".part");
        int totalRead = 0;
        try (InputStream inputStream = new BufferedInputStream(connection.getInputStream());
             OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(partFile))) {
            // A 500 KB buffer; each read may fill only part of it, which is why the write uses
            // bytesRead.
            byte[] buffer = new byte[1024 * 500];
            int bytesRead;
            while ((bytesRead = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, bytesRead);
                totalRead += bytesRead;
            }
        }
        // renameTo reports failure by returning false rather than throwing, so the result is
        // checked and turned into an IOException that makes the task result false.
        if (!partFile.renameTo(localDataFile)) {
            throw new IOException("Could not replace " + localDataFile);
        }
        Log.d(TAG, "Data downloaded and saved: " + totalRead + " bytes");

        // The ETag and the date are saved only after the whole body is written, so a failed
        // download leaves the previous ones stored.
        lastModified = remoteModified;
        // Only the ETag is persisted; lastModified lives in memory alone and is null after a
        // restart until a download succeeds.
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("ETag", eTagRemote);
        editor.apply();
    }


    /**
     * Runs on the calling thread and reads the whole cache file; it is public, so it can restage
     * the cache without a network fetch.
     */
    public void stageDataToMemory() {
        Log.d(TAG, "Staging data into memory ...");

        JSONObject json = new JSONObject();

        String code = "";
        if (DataManager.getInstance().getCommunity() != null) {
            code = DataManager.getInstance().getCommunity().getUuid();
        }
        File localDataFile = new File(getAppContext().getCacheDir(), code);

        // Any read or parse failure leaves json empty, so getJSONArray below throws and DATA_ERROR
        // is broadcast.
        try {
            InputStream inputStream = new FileInputStream(localDataFile);
            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            json = new JSONObject(new String(buffer, "UTF-8"));
        } catch (IOException | JSONException e) {

        }

        try {
            JSONArray array = json.getJSONArray("contents");
            // Every entry is read before the list is replaced, so broken data keeps the old
            // messages.
            List<Message> staged = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                // One entry with a missing field or a bad updated_at throws, and the partly filled
                // staged list is dropped.
                Message aMessage = Message.fromJSON(array.getJSONObject(i));
                staged.add(aMessage);
            }
            // The list is changed in place rather than replaced, so anyone holding the result of
            // getMessages sees the new contents.
            messages.clear();
            messages.addAll(staged);
            Log.d(TAG, "Staged data into memory: " + messages.size());

            // NOTIFY all the components that new data is staged in memory
            Intent intent = new Intent();
            intent.setAction(DataManager.DATA_UPDATED);
            LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);

        } catch (JSONException | ParseException e) {
            Log.d(TAG, "Failed to stage data to memory");
        
            // NOTIFY all the components that data is invalid
            Intent intent = new Intent();
            intent.setAction(DataManager.DATA_ERROR);
            LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
        }
    }

    public void startAyncDownloadFromServerIfOutdated() {
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... arg0) {
                boolean result = true;
                try {
                    DataManager.getInstance().downloadDataFromServer();
                } catch (IOException | ParseException e) {
                    e.printStackTrace();
                    result = false;
                } catch (Exception e) {
                    result = false;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // True only when downloadDataFromServer returned normally, meaning the cache file
                // was replaced.
                if (result) {
                    DataManager.getInstance().stageDataToMemory();
                } else {
                    Log.d(TAG, "Skip loading data to memory.");
                    Intent intent = new Intent();
                    intent.setAction(DATA_UNCHANGED);
                    LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
                }
                super.onPostExecute(result);
            }
        };
        task.execute();
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Returns the live list itself, which stageDataToMemory clears and refills.
     */
    public List<Message> getMessages() {
        return messages;
    }

    public Date getLastModified() {
        return lastModified;
    }
}
