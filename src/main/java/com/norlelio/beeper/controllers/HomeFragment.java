/*
 * Shows the main screen: the message list held by the DataManager singleton, or a blank-slate
 * layout with a join button when no community is set. While resumed, a local broadcast receiver
 * listens for DATA_UPDATED and DATA_UNCHANGED and, on either, resets the title and reloads the
 * list into the adapter. Row taps come back from MessageAdapter through adapterOnClick, which
 * hands the chosen message to a reused MessageDetailFragment and swaps it into the frame. The join
 * button and the About menu item open their screens the same way, each on the back stack.
 */
package com.norlelio.beeper.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.norlelio.beeper.R;
import com.norlelio.beeper.models.DataManager;
import com.norlelio.beeper.models.Message;
import com.norlelio.beeper.utilities.Analytic;

import java.util.ArrayList;
import java.util.List;

public class HomeFragment extends Fragment
        implements MessageAdapter.AdapterCallBack, View.OnClickListener {

    // Debugging
    private static final String TAG = HomeFragment.class.getSimpleName() + "-----";

    private RecyclerView mRecyclerView;
    private MessageAdapter mMessageAdapter;
    private LinearLayout mLlBlackSlate;
    private Button mBtnJoinCommunity;
    /**
     * One detail fragment is made per view creation and reused for every tapped row; only its
     * selected message changes.
     */
    private MessageDetailFragment mMessageDetailFragment;

    /**
     * Holds the same list last passed to the adapter, because adapterOnClick indexes it by adapter
     * position; it must be reassigned each time updateList is called, or taps would pick the wrong
     * message.
     */
    private List<Message> mMessages = new ArrayList<>();

    /**
     * Registered in onResume and removed in onPause, so it only handles broadcasts sent while this
     * screen is in front.
     */
    protected BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: " + intent);
            // Confirm we have the correct broadcast message
            if (intent.getAction().equalsIgnoreCase(DataManager.DATA_UPDATED)
                    || intent.getAction().equalsIgnoreCase(DataManager.DATA_UNCHANGED)) {
                // Update title
                String appTitle = DataManager.getInstance().getCommunity() != null ? DataManager.getInstance().getCommunity().getName() : getString(R.string.app_name);
                ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(appTitle);

                // Update message list
                mMessages = DataManager.getInstance().getMessages();
                // The adapter copies the list's contents into its own list, so both indexes line
                // up.
                mMessageAdapter.updateList(mMessages);
            }
        }

    };

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home, container, false);

        mMessageDetailFragment = new MessageDetailFragment();
        mBtnJoinCommunity = view.findViewById(R.id.join_community);
        mLlBlackSlate = view.findViewById(R.id.black_slate_layout);
        mRecyclerView = view.findViewById(R.id.message_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // Passing this fragment as the callback routes row taps to adapterOnClick.
        mMessageAdapter = new MessageAdapter(getContext(), R.layout.item_message, this);
        mRecyclerView.setAdapter(mMessageAdapter);

        mBtnJoinCommunity.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Get the notification of new data
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, new IntentFilter(DataManager.DATA_UPDATED));
        // The same receiver is registered under two filters; the single unregister in onPause
        // removes both.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(broadcastReceiver, new IntentFilter(DataManager.DATA_UNCHANGED));

        // If there is a community, hide the black slate layout and show the messages
        String appTitle = DataManager.getInstance().getCommunity() != null ? DataManager.getInstance().getCommunity().getName() : getString(R.string.app_name);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(appTitle);
        // With no community, both layouts keep the visibility set in the layout file and no
        // messages are loaded.
        if (DataManager.getInstance().getCommunity() != null) {
            mLlBlackSlate.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);

            // Update Message List
            mMessages = DataManager.getInstance().getMessages();
            mMessageAdapter.updateList(mMessages);
        }

        Analytic.trackScreen(Analytic.ANALYTICS_MAIN);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Remove receiver
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The About item only appears when the back stack is empty, that is, when this is the
        // bottom screen.
        if (getActivity().getSupportFragmentManager().getBackStackEntryCount() == 0) inflater.inflate(R.menu.menu_home_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // There is no break, so control falls out of the switch to the super call, whose
            // result is returned.
            case R.id.action_about:
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frame, new AboutFragment())
                        .addToBackStack(null)
                        .commit();

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void adapterOnClick(int adapterPosition) {
        // adapterPosition must be a valid index into mMessages.
        mMessageDetailFragment.setSelectedMessage(mMessages.get(adapterPosition));
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.frame, mMessageDetailFragment)
                .addToBackStack(null)
                .commit();

        // Records the title of the tapped message.
        Analytic.trackTappedMessage(mMessages.get(adapterPosition).getTitle());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.join_community:
                // Same navigation as the About item: replace the frame and keep this screen on the
                // back stack.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frame, new JoinCommunityFragment())
                        .addToBackStack(null)
                        .commit();
                break;

        }
    }
}
