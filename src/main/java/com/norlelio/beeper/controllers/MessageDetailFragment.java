/*
 * Inflates the detail layout and fills its title, text and update-date views from a message handed
 * in through setSelectedMessage, then reports a screen view each time the fragment resumes. The
 * setter must run before onCreateView, because the view is built from mSelectedMessage.
 */
package com.norlelio.beeper.controllers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlelio.beeper.R;
import com.norlelio.beeper.models.Message;
import com.norlelio.beeper.utilities.Analytic;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Shows one message: its title, update date and text. HomeFragment sets the message before each
 * replace.
 */
public class MessageDetailFragment extends Fragment {

    /**
     * Set from outside rather than from arguments, so it holds only what the caller passed before
     * the view was built.
     */
    private Message mSelectedMessage;

    public MessageDetailFragment() {
        // Required empty public constructor
    }

    public void setSelectedMessage(Message message) {
        mSelectedMessage = message;
    }

    /**
     * The update date uses the pattern MMM d, h:mm a with an English locale, so month names and
     * the AM/PM marker stay the same whatever the device language.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message_detail, container, false);

        ((TextView) view.findViewById(R.id.title)).setText(mSelectedMessage.getTitle());
        ((TextView) view.findViewById(R.id.text)).setText(mSelectedMessage.getText());
        ((TextView) view.findViewById(R.id.update_date)).setText(new SimpleDateFormat("MMM d, h:mm a", Locale.ENGLISH).format(mSelectedMessage.getUpdatedDate()));

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so coming back to this screen logs another view.
        Analytic.trackScreen(Analytic.ANALYTICS_MESSAGE_DETAIL);
    }
}
