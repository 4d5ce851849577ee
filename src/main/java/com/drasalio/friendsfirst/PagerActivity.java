/*
 * Main screen for a signed-in user. It binds the in-app billing service, stamps the user's last
 * activity, links the installation to the user, may open phone verification, and hosts a
 * three-page pager (profile, card finder, matches) with custom tab icons. Subscription data
 * reaches the user's plus expiry date by two paths: from the service connection through
 * setUpExpiryDate, and from purchase results in onActivityResult. New chat messages arrive through
 * the live query built by setUpLiveQuery, which posts a local notification, a grouped summary when
 * several are showing, and a "LoadMessages" broadcast.
 */
package com.drasalio.friendsfirst;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.RemoteException;
import android.service.notification.StatusBarNotification;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ogaclejapan.smarttablayout.SmartTabLayout;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItemAdapter;
import com.ogaclejapan.smarttablayout.utils.v4.FragmentPagerItems;
import com.drasalio.friendsfirst.Fragments.FindrCardsFragment;
import com.drasalio.friendsfirst.Fragments.FragmentMatches;
import com.drasalio.friendsfirst.Fragments.Get_finder_plus;
import com.drasalio.friendsfirst.Fragments.ProfileFragment;
import com.drasalio.friendsfirst.parse.Match;
import com.drasalio.friendsfirst.parse.MatchboxUser;
import com.drasalio.friendsfirst.parse.ParseGlobleData;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseLiveQueryClient;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SubscriptionHandling;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for Google API connection failures and for the subscription buttons of
 * Get_finder_plus, which receive this activity as their click handler.
 */
public class PagerActivity extends AppCompatActivity implements
        GoogleApiClient.OnConnectionFailedListener
        , Get_finder_plus.ClickFunctions {

    /**
     * back_1 and back_3 are the highlight backgrounds that the page scroll listener swaps; back_2
     * is looked up but never restyled here.
     */
    LinearLayout back_1, back_2, back_3;
    SmartTabLayout viewPagerTab;
    ViewPager viewPager;
    ViewGroup tab;
    /**
     * Holds the largest positionOffsetPixels reported by any scroll so far and is never reset.
     */
    int maxpositionoffset;
    ImageView flame;
    private String TAG = "PagerActivity";
    private RelativeLayout splash_screen;
    /**
     * Set once in onCreate from the Parse session. It is null when nobody is signed in, and the
     * null checks in later methods then skip their work.
     */
    private MatchboxUser currentUser;
    /**
     * Created in onCreate, then registered in each onResume and unregistered in each onPause, so
     * the register and unregister calls always come in pairs.
     */
    private BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected.
     */
    private IInAppBillingService mService;
    /**
     * Read from the user in onCreate; setUpExpiryDate writes a local variable of the same name, so
     * this field keeps the value loaded at start.
     */
    private Date expiryDate;




    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Unbinds only while the billing interface is held; once onServiceDisconnected has cleared
        // mService, the unbind call is skipped.
        if (mService != null) {
            unbindService(mConnection);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listens for the same two actions the receiver handles, and only while the activity is in
        // the foreground.
        IntentFilter filter = new IntentFilter("registrationComplete");
        filter.addAction("pushNotification");
        registerReceiver(mRegistrationBroadcastReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Must stay paired with the register call in onResume, because unregistering a receiver
        // that is not registered throws IllegalArgumentException.
        unregisterReceiver(mRegistrationBroadcastReceiver);

    }

    ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // Wraps the raw binder in the AIDL interface that setUpExpiryDate calls.
            mService = IInAppBillingService.Stub.asInterface(service);
            // Runs only after mService is assigned, because setUpExpiryDate calls straight into
            // it.
            setUpExpiryDate();

        }
    };
    List<String> subsPrice = new ArrayList<String>();

    private static final String KEY_DEMO = "demo";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pager);
        FirebaseMessaging.getInstance().subscribeToTopic("pushNotification");

        //start in app billing service
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Restricting the intent to the Play Store package makes it explicit; bindService rejects
        // implicit service intents on Android 5.0 and later.
        serviceIntent.setPackage("com.android.vending");
        // Binding is asynchronous, so billing calls wait for onServiceConnected rather than
        // running here.
        bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);


        // Braodcast receiver
        mRegistrationBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the two registered actions reach this receiver, so each broadcast matches
                // one branch.
                if (intent.getAction().equals("registrationComplete")) {
                    // now subscribe to `global` topic to receive app wide notifications
                    FirebaseMessaging.getInstance().subscribeToTopic("global");

                } else if (intent.getAction().equals("pushNotification")) {
                    // new push notification is received
                    Log.d(TAG, "onReceive: push");
                    // A missing extra yields null, which the concatenation shows as the text
                    // "null".
                    String message = intent.getStringExtra("message");
                    Toast.makeText(getApplicationContext(), "Push notification: " + message, Toast.LENGTH_LONG).show();
                }
            }
        };

        splash_screen = (RelativeLayout) findViewById(R.id.splash_screen);
        currentUser = (MatchboxUser) ParseUser.getCurrentUser();
        if (currentUser != null) {
            // saveEventually queues the write, so it survives being offline and is sent when a
            // connection returns.
            currentUser.put("lastActive", new Date());
            currentUser.saveEventually();
            ParseInstallation installation = ParseInstallation.getCurrentInstallation();
            // Stores the user's object id on this device's installation record.
            installation.put("userId", currentUser.getObjectId());
            installation.saveEventually();
            checkPhoneVerified();
            // Keeps the splash view visible for 3000 ms; the 1000 ms ticks do nothing, and
            // onFinish hides it.
            new CountDownTimer(3000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    splash_screen.setVisibility(View.GONE);
                }
            }.start();
            // Passes this activity to the user's match loading.
            currentUser.getAllMatches(PagerActivity.this);
            // Only read after the user check, so it stays null when no user is signed in.
            expiryDate = currentUser.getPlusExpiryDate();
        } else {
            Intent intent = new Intent(PagerActivity.this, SigningActivity.class);
            // Clearing the task means Back cannot return to this activity once sign-in opens.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }

        Date todaysDate = new Date();
        // A null expiry date takes the same else branch as one that has not passed yet.
        if (expiryDate != null && todaysDate.after(expiryDate)) {
            // user no longer a plus user
        } else {
            ArrayList<String> skuList = new ArrayList<>();
            skuList.add("onemonth");
            skuList.add("threemonths");
            skuList.add("sixmonths");
            skuList.add("oneyear");
        }


        Intent data = getIntent();
        if (data != null) {
            // The extra defaults to false, so an intent without it skips profile creation.
            boolean isNewUser = data.getBooleanExtra("isNewUser", false);
            if (isNewUser) {
                // new user profile to be created
                Intent intent = new Intent(PagerActivity.this, EditProfile.class);
                // EditProfile opens on top of this activity, which keeps running underneath.
                intent.putExtra("newUser", isNewUser);
                startActivity(intent);
            }
        }
        // Must run before the adapter is set, because viewPager and tab stay null until it does.
        initialiseViews();


        // The page order 0 Profile, 1 Finder, 2 Matches must match the icon positions in setup.
        FragmentPagerItemAdapter adapter = new FragmentPagerItemAdapter(
                getSupportFragmentManager(), FragmentPagerItems.with(this)
                .add("Profile", ProfileFragment.class)
                .add("Finder", FindrCardsFragment.class)
                .add("Matches", FragmentMatches.class)
                .create());

        viewPager.setAdapter(adapter);
        // Opens on the Finder page in the middle, not on the first page.
        viewPager.setCurrentItem(1);


        // With attachToRoot set to false the inflated layout is returned unattached, and addView
        // then adds it exactly once.
        tab.addView(LayoutInflater.from(this).inflate(R.layout.demo_custom_tab_icons2, tab, false));
        viewPagerTab = (SmartTabLayout) findViewById(R.id.viewpagertab);

        // The tab provider has to be in place before setViewPager, which builds the tab views from
        // the adapter.
        setup(viewPagerTab);

        viewPagerTab.setViewPager(viewPager);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                if (maxpositionoffset <= positionOffsetPixels)
                    maxpositionoffset = positionOffsetPixels;
                // position is the left-hand page of the current scroll, and the offset measures
                // progress toward position + 1.
                switch (position) {

                    case 0:
                        // Near rest on Profile the green highlight shows; for example 3 px gives
                        // green, and 40 px clears both highlights.
                        if (positionOffsetPixels < 5) {
                            back_1.setBackgroundDrawable(getResources().getDrawable(R.drawable.shortcut_back_green));
                            back_3.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
                        } else {
                            back_3.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
                            back_1.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
                        }
                        break;
                    case 1:
                        // For example an offset of 0.998 on its way to Matches shows blue. At rest
                        // on Matches the position is 2, which has no case, so the last state set
                        // while scrolling in is kept.
                        if ((positionOffset > 0.995) || (position == 2)) {
                            back_1.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
                            back_3.setBackgroundDrawable(getResources().getDrawable(R.drawable.shortcut_back_blue));
                        } else {
                            back_3.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
                            back_1.setBackgroundDrawable(getResources().getDrawable(R.color.transparent));
                        }
                        break;

                }
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


    }

    /**
     * Only a user with no stored phone gets the check. After a 5 second delay it opens Account Kit
     * phone login asking for a token, and onActivityResult handles the result under request code
     * 1111.
     */
    private void checkPhoneVerified() {
        if (currentUser != null) {
            Log.d(TAG, "checkPhoneVerified: " + currentUser.get("phone"));
            if (currentUser.get("phone") == null) {

                // open phone number verification after a short delay
                new CountDownTimer(5000, 1000) {
                    @Override
                    public void onTick(long l) {

                    }

                    @Override
                    public void onFinish() {
                        Intent intent = new Intent(PagerActivity.this, AccountKitActivity.class);
                        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder =
                                new AccountKitConfiguration.AccountKitConfigurationBuilder(
                                        LoginType.PHONE,
                                        AccountKitActivity.ResponseType.TOKEN);
                        intent.putExtra(
                                AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
                                configurationBuilder.build());
                        // 1111 is the request code onActivityResult matches to handle the
                        // verification result.
                        startActivityForResult(intent, 1111);
                    }
                }.start();


            }
        }
    }


    /**
     * Runs only for a user who is not yet plus. For each owned subscription it works out the
     * expiry as the purchase time plus the plan's months and saves it on the user; when there are
     * several purchases each one overwrites the last, so the last in the list wins.
     */
    private void setUpExpiryDate() {
        //check expiry date
        if (currentUser != null && !currentUser.isPlusUser()) {
            Bundle ownedPurchases = null;
            try {
                // Asks billing API version 3 for this package's owned items of type "subs".
                ownedPurchases = mService.getPurchases(3,getPackageName(),
                        "subs", "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnZ2wzrM+TV3WhigzxcpOnP9WTxh3awm0aDvIex889ELprIijE80QRODHWUddXnK+KeFSUw9YdfnggRsZSGBIWlSpLUsGTjNk0zWmxe/4SUtLwZH1k7O70vGQXDl48C8VVVNVtLBbNXFAy5/tmNLIZ8mziFsg7VS8MWCr0l0zMJIzoiJTNGt70D1b+eXwpXSjBEwhE4pxoC7NNlU/gfeSAk5Arm44W/CUO7u2qiXdGWOA0FF+BvE9CoqQoCDFcFr7cdcXY4SADgrazBqFdzaUh+4hr1v4X5A80yUoXXfqBtTLIi8GJLkfC3wTPDZcll92e2ipMLz0psnbjcYOK6w59wIDAQAB");

                Log.d(TAG, "onCreate: Purchase Details"+ownedPurchases.get("INAPP_PURCHASE_DATA_LIST"));

                ArrayList<String> ownedSkus =
                        ownedPurchases.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                // Each entry is one purchase, stored as a JSON string.
                for (String purchaseData:ownedSkus
                ) {
                  JSONObject jo = new JSONObject(purchaseData);
                    long purchaseTime = jo.getLong("purchaseTime");
                    String productId= jo.getString("productId");
                    Date purchaseDate = new Date(purchaseTime);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(purchaseDate);
                    // An unknown product id adds no months, so the expiry equals the purchase
                    // time. Calendar clamps month-end days, so a one-month plan bought on the 31st
                    // before a 30-day month ends on the 30th.
                    switch (productId){
                        case "onemonth" :
                            cal.add(Calendar.MONTH, 1);
                            break;
                        case "threemonths" :
                            cal.add(Calendar.MONTH, 3);
                            break;
                        case "sixmonths" :
                            cal.add(Calendar.MONTH, 6);
                            break;
                        case "oneyear" :
                            cal.add(Calendar.MONTH, 12);
                            break;
                    }
                    // A local variable that shadows the expiryDate field, which therefore is not
                    // updated here.
                    Date expiryDate = cal.getTime();
                    currentUser.setPlusExpiryDate(expiryDate);
                    currentUser.saveEventually();

                }


            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }




        }
    }

    private void initialiseViews() {
        back_1 = (LinearLayout) findViewById(R.id.back_1);
        back_2 = (LinearLayout) findViewById(R.id.back_2);
        back_3 = (LinearLayout) findViewById(R.id.back_3);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        tab = (ViewGroup) findViewById(R.id.tab);


    }

    /**
     * Supplies one inflated icon per tab position. Any position past 2 throws, so the adapter must
     * hold exactly three pages.
     */
    public void setup(SmartTabLayout layout) {

        final LayoutInflater inflater = LayoutInflater.from(layout.getContext());
        final Resources res = layout.getContext().getResources();

        layout.setCustomTabView(new SmartTabLayout.TabProvider() {

            @Override
            public View createTabView(ViewGroup container, int position, PagerAdapter adapter) {
                final ImageView icon;
                switch (position) {
                    case 0:
                        icon = (ImageView) inflater.inflate(R.layout.custom_tab_icon1, container, false);
                        icon.setImageDrawable(res.getDrawable(R.drawable.icon_profile));
                        return icon;
                    case 1:
                        icon = (ImageView) inflater.inflate(R.layout.custom_tab_icon2, container, false);
                        icon.setImageDrawable(res.getDrawable(R.drawable.friendsfirstsmall));

                        return icon;
                    case 2:
                        icon = (ImageView) inflater.inflate(R.layout.custom_tab_icon3, container, false);
                        icon.setImageDrawable(res.getDrawable(R.drawable.lovebirds_chat_matches));

                        return icon;
                    default:
                        throw new IllegalStateException("Invalid position: " + position);
                }
            }
        });


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: ok " + resultCode);
        // Request code 1001 carries a billing purchase result with the purchase JSON and its
        // signature in extras.
        if (requestCode == 1001) {
            int subscritionTime=0;
            long responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            Log.d(TAG, "onActivityResult: " + purchaseData + " " + dataSignature);

            // The purchase data is parsed only when the flow returned RESULT_OK.
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    long purchaseTime=jo.getLong("purchaseTime");
                    boolean autoRenews=jo.getBoolean("autoRenewing");
                    Log.d(TAG, "onActivityResult: "+jo);

                    // Maps the product id to a number of months; an unknown id leaves 0, which
                    // makes the expiry the current moment.
                    switch (sku){
                        case "onemonth" :
                            subscritionTime=1;
                            break;
                        case "threemonths" :
                            subscritionTime=3;
                            break;
                        case "sixmonths" :
                            subscritionTime=6;
                            break;
                        case "oneyear" :
                            subscritionTime=12;
                            break;
                    }


                    // Counts from now rather than from purchaseTime, unlike setUpExpiryDate; for
                    // example "threemonths" gives now plus 3 months.
                    Calendar calendar= Calendar.getInstance();
                    calendar.add(Calendar.MONTH,subscritionTime);
                    Date date=calendar.getTime();

                    currentUser.setPlusExpiryDate(date);
                    // The callback logs the exception, which is null when the save succeeded.
                    currentUser.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            Log.d(TAG, "done: Saving Expiry Date "+e);

                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }


        // Request code 1111 is the phone verification started by checkPhoneVerified.
        if (requestCode == 1111){
            // verify Phone no
            Log.d(TAG, "checkPhoneVerified: phone no verified");
            AccountKitLoginResult loginResult = data.getParcelableExtra("account_kit_log_in_result");
            String toastMessage;
            // The result is checked in a fixed order: error, then cancelled, then access token,
            // then authorization code. Only the first case that matches sets the toast.
            if (loginResult.getError() != null) {
                toastMessage = loginResult.getError().getErrorType().getMessage();

            } else if (loginResult.wasCancelled()) {
                toastMessage = "Login Cancelled";
            } else if (loginResult.getAccessToken() != null) {
                toastMessage = "Success:" + loginResult.getAccessToken().getAccountId();
            } else {
                // Shows only the first ten characters of the authorization code.
                toastMessage = String.format(
                        "Success:%s...",
                        loginResult.getAuthorizationCode().substring(0, 10));
            }

            // Surface the result to your user in an appropriate way.
            Toast.makeText(
                    this,
                    toastMessage,
                    Toast.LENGTH_LONG)
                    .show();

            Log.d(TAG, "checkPhoneVerified: "+AccountKit.getAccountPreferences());
            // The current account is fetched whatever the toast branch was, and the phone is saved
            // only when this lookup succeeds.
            AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
                @Override
                public void onSuccess(Account account) {
                    Log.d(TAG, "checkPhoneVerified: Phone Number "+account.getPhoneNumber().getPhoneNumber());
                    PhoneNumber phoneNumber = account.getPhoneNumber();
                    // Once a phone is saved, checkPhoneVerified no longer schedules verification
                    // on later launches.
                    currentUser.put("phone",phoneNumber.getRawPhoneNumber());
                    currentUser.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            Log.d(TAG, "done: "+e);

                        }
                    });

                    Log.d(TAG, "checkPhoneVerified: phone no saved to parse");
                }

                @Override
                public void onError(AccountKitError accountKitError) {
                    Log.d(TAG, "checkPhoneVerified:  Error "+accountKitError.toString());
                }
            });



        }

    }


    /**
     * Subscription choice callbacks from Get_finder_plus; in this class each of the four only logs
     * its name.
     */
    @Override
    public void monthCliked() {
        Log.d(TAG, "monthCliked: ");
    }

    @Override
    public void threeMonthsClicked() {
        Log.d(TAG, "threeMonthsClicked: ");
    }

    @Override
    public void sixMonthsClicked() {
        Log.d(TAG, "sixMonthsClicked: ");

    }

    @Override
    public void yearClicked() {
        Log.d(TAG, "yearClicked: ");

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * This no-argument overload calls the inherited sendBroadcast(Intent), not itself, because the
     * argument types differ.
     */
    public void sendBroadcast() {
        Intent broadCastintent = new Intent("LoadMessages");
        broadCastintent.putExtra("data", "MessageReceived");
        sendBroadcast(broadCastintent);

    }


    public void setUpLiveQuery(List<String> matchName) {
        Log.d(TAG, "setUpLiveQuery: 1");
        ParseLiveQueryClient parseLiveQueryClient = ParseLiveQueryClient.Factory.getClient();
        // disconnect runs before any check, so a null or empty list leaves the client disconnected
        // with no new subscription.
        parseLiveQueryClient.disconnect();

        if (matchName != null && matchName.size() > 0) {
            Log.d(TAG, "setUpLiveQuery: 2");
            if (matchName.size() > 0) {
                Log.d(TAG, "setUpLiveQuery: subscribe for liveQuery " + matchName);

                if (currentUser != null) {
                    ParseQuery<ParseObject> query = new ParseQuery<>("Message");
                    // Matches messages in any of the given room ids that the current user did not
                    // send, so a user's own messages raise no alert.
                    query.whereContainedIn("roomId", matchName);
                    query.whereNotEqualTo("userId", currentUser.getObjectId());

                    SubscriptionHandling<ParseObject> subscriptionHandling = parseLiveQueryClient.subscribe(query);
                    // Only newly created messages are handled; updates and deletes are ignored.
                    subscriptionHandling.handleEvent(SubscriptionHandling.Event.CREATE, new SubscriptionHandling.HandleEventCallback<ParseObject>() {
                        @Override
                        public void onEvent(ParseQuery<ParseObject> query, ParseObject object) {
                            Log.d(TAG, "setUpLiveQuery: live Query 2 \n" + query + " " + object.get("room"));
                            try {
                                // Fetches the sender now so that sendNotification can read its
                                // name; if the fetch fails it returns without notifying or
                                // broadcasting.
                                object.getParseUser("user").fetchIfNeeded();
                            } catch (ParseException e) {
                                Log.d(TAG, "setUpLiveQuery: " + e.getLocalizedMessage());
                                return;
                            }
                            sendNotification(object);
                            sendBroadcast();
                            // The message's room becomes the globally selected chat room only
                            // after the notification and the broadcast have gone out.
                            ParseGlobleData.selectedChatRoom = (Match) object.get("room");
                        }
                    });
                }
            }

        }
    }


    // shows a local notification for a newly received chat message
    public void sendNotification(ParseObject notification) {

        // Uses the sender fetched in the live query callback for the title.
        MatchboxUser user = (MatchboxUser) notification.getParseUser("user");
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(user.getName());
        builder.setContentText(notification.getString("content"));
        builder.setGroup("com.matchbox.android");

        builder.setSmallIcon(R.drawable.notification);

        Intent notificationIntent = new Intent(this, Chatting.class);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every message notification share one
        // PendingIntent that opens Chatting.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setContentIntent(contentIntent);
        Notification builtNotification = builder.build();
        // The id is epoch seconds, so two messages within the same second share an id and the
        // second replaces the first.
        getNotificationManagerService().notify("com.matchbox.android", (int) (System.currentTimeMillis() / 1000), builtNotification);

        // Called after notify so that the new message counts among the active notifications.
        sendStackNotificationIfNeeded(notification);


        Uri notificationTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notificationTone);
        // Plays the default notification sound for each message, in addition to the posted
        // notification.
        r.play();

    }

    /**
     * Caches the system service on first use; later calls return the same instance.
     */
    protected NotificationManager getNotificationManagerService() {
        if (mNotificationManager == null) {
            mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        return mNotificationManager;
    }

    private NotificationManager mNotificationManager;

    private void sendStackNotificationIfNeeded(ParseObject remoteNotification) {

        // The fixed id of the group summary, which is left out of the count and replaced on every
        // post.
        final int NOTIFICATION_ID = -1000;

        // getActiveNotifications needs API 23, so older devices get no summary.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            //get all active notifications:
            ArrayList<StatusBarNotification> groupedNotifications = new ArrayList<>();
            StatusBarNotification[] activeNotifications = getNotificationManagerService().getActiveNotifications();
            for (StatusBarNotification sbn : activeNotifications) {
                if ("com.matchbox.android".equals(sbn.getNotification().getGroup())
                        && sbn.getId() != NOTIFICATION_ID) {
                    groupedNotifications.add(sbn);
                }
            }

            //Create Stack Build notification
            if (groupedNotifications.size() > 1) {
                // Reversed so the inbox lines run in the opposite order from the list returned by
                // getActiveNotifications.
                Collections.reverse(groupedNotifications);

                // The title names the sender of the message that triggered this call, not each
                // sender.
                MatchboxUser user = (MatchboxUser) remoteNotification.getParseUser("user");
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
                builder.setContentTitle(user.getName())
                        .setContentText(String.format("%d new activities", groupedNotifications.size()));

                builder.setSmallIcon(R.drawable.notification);

                NotificationCompat.InboxStyle inbox = new NotificationCompat.InboxStyle();
                for (StatusBarNotification activeSbn : groupedNotifications) {
                    //Getting single message of stack notification
                    String stackNotificationLine = (String) activeSbn.getNotification().extras.get("android.text");
                    if (stackNotificationLine != null) {
                        inbox.addLine(stackNotificationLine);
                    }
                }
                inbox.setSummaryText(String.format("%d new activities", groupedNotifications.size()));
                builder.setStyle(inbox);

                builder.setGroup("com.matchbox.android")
                        .setGroupSummary(true);

                builder.setAutoCancel(true)
                        .setPriority(Notification.PRIORITY_HIGH);

                int requestID = (int) (System.currentTimeMillis() / 1000);
                //clicking on summary notification will automatically remove stack notification
                builder.setContentIntent(PendingIntent.getActivity(this,
                        requestID,
                        new Intent(this, Chatting.class),
                        PendingIntent.FLAG_ONE_SHOT));

                Notification stackNotification = builder.build();
                // Applies the default sound, vibration and lights to the summary.
                stackNotification.defaults = Notification.DEFAULT_ALL;
                getNotificationManagerService().notify("com.matchbox.android", NOTIFICATION_ID, stackNotification);
            }
        }
    }

}
