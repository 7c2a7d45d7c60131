package com.norlelio.beeper.controllers;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.norlelio.beeper.R;
import com.norlelio.beeper.models.DataManager;
import com.norlelio.beeper.notification.NotificationIDService;

/**
 * The launcher activity: holds the fragments in R.id.frame. At launch it registers the push token,
 * and with a saved community it stages the cached messages and starts a download.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        if (savedInstanceState == null) {
            NotificationIDService.registerTokenWithServer();
            if (DataManager.getInstance().getCommunity() != null) {
                DataManager.getInstance().stageDataToMemory();
                DataManager.getInstance().startAyncDownloadFromServerIfOutdated();
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.frame, new HomeFragment()).commit();
        }
    }
}
