package com.norlelio.beeper.controllers;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.norlelio.beeper.R;
import com.norlelio.beeper.models.Community;
import com.norlelio.beeper.models.DataManager;
import com.norlelio.beeper.utilities.Analytic;
import com.norlelio.beeper.utilities.App;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for entering a community code. The menu action posts the code and the device ARN to the
 * enroll URL, then returns to the root screen on success.
 */
public class JoinCommunityFragment extends Fragment{

    private static final String TAG = JoinCommunityFragment.class.getSimpleName() + "-----";

    private EditText mEtCommunityCode;
    private TextView mTvInfo;
    /** Set once the server accepts the code; a screen stopped at that moment goes back on resume. */
    private boolean mJoined;

    public JoinCommunityFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, the menu holding the send action is never inflated.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_join_community, container, false);

        mEtCommunityCode = view.findViewById(R.id.community_code);
        mTvInfo = view.findViewById(R.id.info);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mJoined) {
            getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            return;
        }

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.join_community_fragment);
        Analytic.trackScreen(Analytic.ANALYTICS_COMMUNITY);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_join_community_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Volley delivers both listeners on the main thread, so they can touch views directly.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, getString(R.string.push_server_enroll_url),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "Successfully send CODE to server");

                        try {
                            // The response must be a JSON object with string keys id, name, code
                            // and uuid. A missing key throws JSONException, and no community is
                            // stored.
                            JSONObject json = new JSONObject(response);
                            String id = json.getString("id");
                            String name = json.getString("name");
                            String code = json.getString("code");
                            String uuid = json.getString("uuid");

                            DataManager.getInstance().setCommunity(new Community(id, name, code, uuid));
                            DataManager.getInstance().stageDataToMemory();
                            DataManager.getInstance().startAyncDownloadFromServerIfOutdated();

                            // Track event
                            Analytic.trackTappedJoinCommunity(code);
                        }
                        catch (JSONException e) {
                            // A reply without the community is shown as an error, and the user
                            // stays on this screen.
                            e.printStackTrace();
                            showCodeError();
                            return;
                        }

                        // Go back to main screen, unless the user has left this screen already; a
                        // stopped screen goes back when it resumes.
                        mJoined = true;
                        if (isAdded() && !isStateSaved()) {
                            getActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "Failed to send CODE to server");
                        showCodeError();
                    }
                }
        ){
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Sent as form fields in the POST body. The code is read from the field when
                // Volley builds the body, not when the request is created.
                params.put("arn", DataManager.getInstance().getDeviceArn());
                params.put("code", mEtCommunityCode.getText().toString());
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> params = new HashMap<String, String>();
                // The Authorization value is taken as-is from a string resource. Volley asks for it on
                // its own thread, maybe after the user has left this screen, so the app context reads it.
                params.put("Authorization", App.getAppContext().getString(R.string.auth_token));
                return params;
            }
        };

        App.getRequestQueue().add(stringRequest);

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the error inline; the code stays in the field, so the user can correct it and send
     * again. A screen that the user has left shows nothing.
     */
    private void showCodeError() {
        if (isAdded()) {
            mTvInfo.setTextColor(Color.RED);
            mTvInfo.setText(getString(R.string.error_community_code));
        }
    }
}
