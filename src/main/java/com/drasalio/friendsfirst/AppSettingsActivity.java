/*
 * Runs the settings screen, which offers logout, account deletion and links to legal pages, and
 * shows the app version. Logout stops the live-query subscription, logs out in the background, and
 * then restarts at SigningActivity in a fresh task. Deletion starts only after a confirmation
 * dialog. deleteAccount then finds every Matches row in which the current user is on either side
 * and stores the rows in matchesToDelete. DeleteAsync queues those rows for deletion, deletes the
 * user object, and returns to sign-in. matchesToDelete is the only state handed from the query
 * callback to the task.
 */
package com.drasalio.friendsfirst;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.drasalio.friendsfirst.parse.Match;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.LogOutCallback;
import com.parse.ParseException;
import com.parse.ParseLiveQueryClient;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * One onClick serves both the logout and delete cards and chooses the action by view id.
 */
public class AppSettingsActivity extends AppCompatActivity implements View.OnClickListener {

    private CardView logout_card,
            delete_account_card,
            privacy_policy,
            terms_codition;

    private TextView version_text;

    private String TAG="AppSettingsActivity";

    /**
     * Null until the find callback in deleteAccount succeeds, and read afterwards by
     * DeleteAsync.doInBackground.
     */
    private List<Match> matchesToDelete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_settings);

        ImageView back = (ImageView)findViewById(R.id.back_arrow_appsetting);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Must run after setContentView, because findViewById needs the inflated layout.
        initialiseView();
    }

    private void initialiseView(){

        logout_card = (CardView) findViewById(R.id.logout_card);
        logout_card.setOnClickListener(this);

        delete_account_card = (CardView) findViewById(R.id.delete_account_card);
        delete_account_card.setOnClickListener(this);

        terms_codition = (CardView)findViewById(R.id.terms_codition);
        privacy_policy = (CardView) findViewById(R.id.privacy_policy);

        version_text = (TextView) findViewById(R.id.version_text);

        try {
            // The version comes from the PackageInfo of this app's own package. If the lookup
            // throws, only a stack trace is printed and the text keeps its layout value.
            String appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

            version_text.setText("Version "+appVersion);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.logout_card:
                // Runs before logOutInBackground because it reads the current user's object id,
                // which must still be set.
                disconnectParseLivequery();
                // Declared final so the logout callback can dismiss it whatever the result.
                final ProgressDialog dialog = new ProgressDialog(AppSettingsActivity.this);
                dialog.setTitle("Wait..");
                dialog.show();
                ParseUser.logOutInBackground(new LogOutCallback() {
                    @Override
                    public void done(ParseException e) {

                        dialog.dismiss();
                        if (e == null) {

                            Intent signIn = new Intent(AppSettingsActivity.this, SigningActivity.class);
                            // CLEAR_TASK with NEW_TASK empties the back stack, so Back cannot
                            // return to this screen after logout.
                            signIn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                                    Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(signIn);
                            finish();
                        } else {
                            // On failure the dialog is already dismissed, the screen stays open
                            // and the error is shown as a toast.
                            Log.d(TAG, "done: "+e.getLocalizedMessage());
                            Toast.makeText(AppSettingsActivity.this, "" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();

                        }
                    }
                });

                break;
            case R.id.delete_account_card:

                // Only the positive button starts deletion; the negative listener does nothing
                // beyond the dialog closing.
                AlertDialog selectionDialog = new AlertDialog.Builder(this)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                deleteAccount();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).create();

                selectionDialog.setTitle("Are you sure?");

                selectionDialog.show();
                break;

        }

    }

    private void deleteAccount(){
        disconnectParseLivequery();

        // q1 and q2 are joined with or, so both sides of a match are found. For a match with
        // byUser A and toUser B, deleting A's account hits q1 and deleting B's account hits q2.
        ParseQuery<Match> q1 = ParseQuery.getQuery("Matches");
        q1.whereEqualTo("byUser", ParseUser.getCurrentUser());

        ParseQuery<Match> q2 = ParseQuery.getQuery("Matches");
        q2.whereEqualTo("toUser", ParseUser.getCurrentUser());

        List<ParseQuery<Match>> quer = new ArrayList<ParseQuery<Match>>();
        quer.add(q1);
        quer.add(q2);

        ParseQuery<Match> allUserQuery = ParseQuery.or(quer);
        allUserQuery.findInBackground(new FindCallback<Match>() {
            @Override
            public void done(List<Match> objects, ParseException e) {

                if (e==null){

                        // The list is stored before execute is called, so doInBackground sees it.
                        matchesToDelete =objects;
new DeleteAsync().execute("");


                } else {
                    Log.d(TAG, "done: "+e.getLocalizedMessage());
                    Toast.makeText(AppSettingsActivity.this, "" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }

            }
        });
    }



    private void disconnectParseLivequery(){

        // Disconnects the shared client, then unsubscribes a Message query built with the same
        // condition: userId not equal to the current user's id.
        ParseLiveQueryClient parseLiveQueryClient = ParseLiveQueryClient.Factory.getClient();
        parseLiveQueryClient.disconnect();
        ParseQuery<ParseObject> messageQuery = new ParseQuery<ParseObject>("Message");
        messageQuery.whereNotEqualTo("userId", ParseUser.getCurrentUser().getObjectId());
        parseLiveQueryClient.unsubscribe(messageQuery);
    }

    public void privacyPolicy(View view) {

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://legal.example/terms.html"));
        startActivity(browserIntent);

    }

    public void termsAndConditions(View view) {

        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://legal.example/terms.html"));
        startActivity(browserIntent);

    }

    /**
     * A non-static inner class, so it can read matchesToDelete and TAG and use the activity as a
     * context.
     */
    class DeleteAsync extends AsyncTask<String,String,String> {
        ProgressDialog dialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
Log.d(TAG, "onPreExecute: Delete started");
            // onPreExecute runs on the UI thread before doInBackground, so the dialog is visible
            // for the whole deletion.
            dialog = new ProgressDialog(AppSettingsActivity.this);
            dialog.setTitle("Deleting..");
            dialog.show();

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
Log.d(TAG, "onPostExecute: Delete completed user deleting");
            // Runs after doInBackground returns. Each match was only queued with deleteEventually,
            // so the user delete starts without waiting for those match deletions.
            ParseUser.getCurrentUser().deleteInBackground(new DeleteCallback() {
                @Override
                public void done(ParseException e) {
                    Log.d(TAG, "done: "+e);
                    dialog.dismiss();
                    if (e != null) {
                        Toast.makeText(AppSettingsActivity.this, "" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Logs out only if a current user is still set after the delete, then opens
                    // sign-in as a new cleared task.
                    finish();
                    if (ParseUser.getCurrentUser() != null) {
                        ParseUser.logOut();

                    }

                    Intent back_to_signIn = new Intent(AppSettingsActivity.this, SigningActivity.class);
                    back_to_signIn.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                            |Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(back_to_signIn);

                }
            });
        }

        @Override
        protected String doInBackground(String... strings) {

            Log.d(TAG, "doInBackground: Deleting started");
            // A null or empty list shows a toast through runOnUiThread, because doInBackground
            // runs off the main thread. onPostExecute still runs afterwards and deletes the user.
            if (matchesToDelete!=null && matchesToDelete.size()>0) {
                for (Match match : matchesToDelete) {
                    match.deleteEventually();
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(AppSettingsActivity.this, "No matches to delete", Toast.LENGTH_SHORT).show();
                    }
                });
            }
            // onPostExecute ignores its argument, so returning null changes nothing.
            return null;
        }
    }


}
