/*
 * Registers this device's push token with a server. Firebase calls onTokenRefresh when the token
 * changes, and that calls registerTokenWithServer, which posts appid, token and arn as form
 * parameters with an Authorization header through the app's Volley queue. The arn returned in the
 * response is stored through DataManager and sent back on later registrations. When Firebase has
 * no token, a random placeholder is sent and DataManager's token is cleared.
 */
package com.norlelio.beeper.notification;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.norlelio.beeper.R;
import com.norlelio.beeper.models.DataManager;
import com.norlelio.beeper.utilities.App;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationIDService extends FirebaseInstanceIdService {

    private static final String TAG = NotificationIDService.class.getSimpleName() + "-----";

    @Override
    public void onTokenRefresh() {
        // This token is only logged; registerTokenWithServer reads it from Firebase again itself.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);
        registerTokenWithServer();
    }

    /**
     * Static, so it can be called without a service instance; the request is queued and the method
     * returns before any response.
     */
    public static void registerTokenWithServer() {
        String token = FirebaseInstanceId.getInstance().getToken();
        if (token != null) {
            DataManager.getInstance().setToken(token);
        } else {
            // no token available: make up a legit looking token from a random UUID
            token = UUID.randomUUID().toString().substring(0, 25).replace("-", "F");
            // The fixed 18-character prefix plus 25 characters gives a 43-character token.
            token = "000000000F1234%@%@" + token;
            DataManager.getInstance().setToken(null);
        }

        // token is reassigned above, so it cannot be captured by the anonymous getParams; this
        // final copy can.
        final String tokenParam = token;

        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                App.getAppContext().getString(R.string.push_server_register_url),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "Successfully send TOKEN to server");
                        // The response must be a JSON object with an "arn" string; otherwise the
                        // stack trace is printed and the stored ARN stays unchanged.
                        try {
                            JSONObject json = new JSONObject(response);
                            String arn = json.getString("arn");
                            DataManager.getInstance().setDeviceArn(arn);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Failure is only logged; nothing here retries the request.
                Log.d(TAG, "Failed to send TOKEN to server");
            }
        }) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("appid", App.getAppContext().getString(R.string.push_app_id));
                params.put("token", tokenParam);
                params.put("arn", DataManager.getInstance().getDeviceArn());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // The header value comes from the auth_token string resource and is sent as is.
                headers.put("Authorization", App.getAppContext().getString(R.string.auth_token));
                return headers;
            }
        };

        App.getRequestQueue().add(stringRequest);
    }

}
