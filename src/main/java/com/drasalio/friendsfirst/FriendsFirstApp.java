/*
 * Registers the MatchboxUser and Match Parse subclasses, which the Parse SDK needs done before
 * initialization, then initializes Parse with the app id, client key and server URL from string
 * resources, once per process.
 */
package com.drasalio.friendsfirst;

import android.app.Application;

import com.drasalio.friendsfirst.parse.Match;
import com.drasalio.friendsfirst.parse.MatchboxUser;
import com.parse.Parse;
import com.parse.ParseObject;

public class FriendsFirstApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ParseObject.registerSubclass(MatchboxUser.class);
        ParseObject.registerSubclass(Match.class);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_app_id))
                .clientKey(getString(R.string.parse_client_key))
                .server(getString(R.string.parse_server_url))
                .build());
    }
}
