/*
 * Builds a read-only information screen from the DataManager singleton: the joined community's
 * name, a fixed version label, the last-modified time and the stored token, each shown as "-" when
 * its value is null. All views are filled once in onCreateView, so a value that changes while the
 * view exists only appears once the view is recreated. onResume sets the action bar title and
 * records the screen view. Tapping the community row swaps JoinCommunityFragment into the content
 * frame on the back stack.
 */
package com.norlelio.beeper.controllers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlelio.beeper.R;
import com.norlelio.beeper.models.DataManager;
import com.norlelio.beeper.utilities.Analytic;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AboutFragment extends Fragment implements View.OnClickListener{

    private static final String TAG = AboutFragment.class.getSimpleName() + "-----";

    private LinearLayout mLlChangeCommunity;
    private TextView mTvCommunity;
    private TextView mTvVersion;
    private TextView mTvLastModifiedDate;
    private TextView mTvToken;

    public AboutFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_about, container, false);

        // The whole row takes the click, so it still works when the name text below is hidden.
        mLlChangeCommunity = view.findViewById(R.id.community_layout);
        mLlChangeCommunity.setOnClickListener(this);

        mTvCommunity = view.findViewById(R.id.community_name);
        mTvCommunity.setText(DataManager.getInstance().getCommunity() != null ? DataManager.getInstance().getCommunity().getName() : "-");
        // With no community, the text is set to "-" but the view is then hidden, so the dash is
        // never seen.
        mTvCommunity.setVisibility(DataManager.getInstance().getCommunity() == null ? View.GONE : View.VISIBLE);

        mTvVersion = view.findViewById(R.id.version);
        mTvVersion.setText("1.0.2 Build #4");

        mTvLastModifiedDate = view.findViewById(R.id.last_modified_date);
        // Locale.ENGLISH keeps month names and the AM/PM marker in English on any device; the
        // pattern gives an unpadded day, abbreviated month, four-digit year and 12-hour time with
        // seconds.
        mTvLastModifiedDate.setText(DataManager.getInstance().getLastModified() != null ?
                new SimpleDateFormat("d MMM yyyy h:mm:ss a", Locale.ENGLISH).format(DataManager.getInstance().getLastModified()) : "-");

        mTvToken = view.findViewById(R.id.token);
        mTvToken.setText(DataManager.getInstance().getToken() != null ? DataManager.getInstance().getToken() : "-");

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(R.string.about_fragment);
        Analytic.trackScreen(Analytic.ANALYTICS_ABOUT);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.community_layout:
                // Adding to the back stack lets Back return to this screen.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frame, new JoinCommunityFragment())
                        .addToBackStack(null)
                        .commit();
                break;
        }
    }
}
