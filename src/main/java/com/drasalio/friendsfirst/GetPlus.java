/*
 * Runs the premium settings screen: four switches for hiding age and distance, showing only people
 * the user liked and showing the most active users are loaded from the current MatchboxUser and
 * written back on Done or Back. The screen closes only after that save succeeds. The age and
 * distance switches also hand off to a headless ProfileFragment that runs the subscription offer
 * and purchase, and activity results are forwarded to that fragment. A Places autocomplete picker
 * stores a searched location on the Parse user. A Google Play billing service is bound for the
 * life of the activity so SKU details can be queried.
 */
package com.drasalio.friendsfirst;

import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.ui.PlaceAutocomplete;
import com.google.android.gms.location.places.ui.PlaceAutocompleteFragment;
import com.google.android.gms.maps.model.LatLng;
import com.drasalio.friendsfirst.Fragments.Get_finder_plus;
import com.drasalio.friendsfirst.Fragments.ProfileFragment;
import com.drasalio.friendsfirst.parse.MatchboxUser;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPlus extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, GoogleApiClient.OnConnectionFailedListener, Get_finder_plus.ClickFunctions {
    /**
     * age and distance are bound to the same views as gp_age_switch and gp_distance_switch in
     * initialiseViews, so these fields only carry the subscribe listener while the private ones
     * carry the saved values.
     */
    Switch age, extra_superlikes, distance, finder_boosts, gp_unlimited_likes_switch, rewind, hide;
    RelativeLayout change_location_btn;
    FragmentManager manager = getSupportFragmentManager();
    ProfileFragment billing = new ProfileFragment(); // the Profile tab's offer and purchase, kept out of sight
    TextView done_btn;
    ImageView back_arrow_editprofile;
    /**
     * These four switches are the only values saveDataToParse copies onto the user.
     */
    private Switch gp_age_switch, gp_distance_switch, recent_active, liked_people;
    private TextView searched_location;

    private GoogleApiClient mGoogleApiClient;
    private MatchboxUser currentUser;
    private String TAG = "GetPlus";
    /**
     * Holds the plan length in months picked in the offer fragment: 1, 3, 6 or 12, and 0 until a
     * plan is clicked.
     */
    private int months = 0;
    /**
     * Null until the billing service connects, and null again after it disconnects.
     */
    private IInAppBillingService mService ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_get_plus);
        currentUser = MatchboxUser.getCurrentUser();
        initialiseViews();
        // Runs before the check listeners are attached, so setting the stored values does not
        // trigger billing.subscribe().
        setDataFromparse();
        initializeInAppBilling();
        // The fragment is added without a container, so it has no view on this screen and only
        // supplies its billing logic.
        manager.beginTransaction().add(billing, "billing").commit();
        // Auto-management ties the client's connect and disconnect to this activity's lifecycle
        // and reports failures to onConnectionFailed.
        this.mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .enableAutoManage(this, this)
                .build();
        PlaceAutocompleteFragment autocompleteFragment = (PlaceAutocompleteFragment)
                getFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);


        done_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDataToParse();
            }
        });

        back_arrow_editprofile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Any change to either switch, on or off, starts the subscription flow through
        // onCheckedChanged.
        age.setOnCheckedChangeListener(this);
        distance.setOnCheckedChangeListener(this);
        // Opens the place search to pick a searched location
        change_location_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent intent =
                            new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                                    .build(GetPlus.this);
                    // Request code 1111 is the one onActivityResult checks to read the chosen
                    // place.
                    startActivityForResult(intent, 1111);
                } catch (GooglePlayServicesRepairableException e) {
                    Log.d(TAG, "onClick: 1" + e.getLocalizedMessage());
                } catch (GooglePlayServicesNotAvailableException e) {
                    Log.d(TAG, "onClick: 2" + e.getLocalizedMessage());

                }
            }
        });




    }

    private void initializeInAppBilling(){
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // The explicit package is needed because Android 5.0 and later reject bindService with an
        // implicit intent.
        serviceIntent.setPackage("com.android.vending");
        // BIND_AUTO_CREATE starts the service if it is not running. mService is set later and
        // asynchronously in mConnection.
        bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };


    @Override
    public void onBackPressed() {
        saveDataToParse();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds only after a connection set mService. After onServiceDisconnected, mService is
        // null, so no unbind is made.
        if (mService != null) {
            unbindService(mConnection);
        }
    }

    /**
     * Queries the subscription details from Google Play billing.
     * @param view
     */

    public void Subscribe(View view){
        Log.d(TAG, "Subscribe: Subsciption Started");
        // getSkuDetails is a blocking remote call, so it runs off the UI thread. It relies on
        // mService already being connected.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run: Getting Info from googlePlay");
                ArrayList<String> skuList = new ArrayList<String> ();
                skuList.add("onemonth");
                skuList.add("threemonth");
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                try {
                    // The arguments are billing API version 3, this app's package, the "subs" item
                    // type, and the two subscription SKUs in ITEM_ID_LIST.
                    Bundle responce = mService.getSkuDetails(3, getPackageName(), "subs", querySkus);
                    int responceCode = responce.getInt("RESPONSE_CODE");
                    // A RESPONSE_CODE of 0 is the billing API's OK result. Any other code shows a
                    // toast.
                    if (responceCode==0){
                        ArrayList<String>  responseList = responce.getStringArrayList("DETAILS_LIST");
                        for (String thisResponse : responseList) {
                            new JSONObject(thisResponse);
                        }
                    }
                    else {
                        // Toasts must be shown on the UI thread, so the message is posted back
                        // from the worker thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(GetPlus.this, "Responce incorrect", Toast.LENGTH_SHORT).show();
                            }
                        });

                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();


        }
    /**
     * The dialog is shown before the save starts and dismissed in the callback whether the save
     * succeeds or fails.
     */
    private void saveDataToParse() {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle("Saving..");
        dialog.show();
        currentUser.setiLikedOnly(liked_people.isChecked());
        currentUser.setshowMostActive(recent_active.isChecked());
        currentUser.sethideAge(gp_age_switch.isChecked());
        currentUser.sethideDistance(gp_distance_switch.isChecked());

        // On failure the error is shown and the screen stays open with the switches unchanged, so
        // Done or Back can retry. Only success closes it.
        currentUser.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {

                dialog.dismiss();
                if (e != null) {
                    Log.d(TAG, "done: " + e.getLocalizedMessage());
                    Toast.makeText(GetPlus.this, "" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    GetPlus.this.finish();
                }

            }
        });
    }

    public boolean isForeground(String myPackage) {
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // Reads only the single top task. From Android 5.0 this call returns only the caller's own
        // tasks, so the answer concerns this app alone.
        List< ActivityManager.RunningTaskInfo > runningTaskInfo = manager.getRunningTasks(1);
        ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
        Log.d(TAG, "isForeground: " + componentInfo.toString());
        return componentInfo.getPackageName().equals(myPackage);
    }

    private void initialiseViews() {

        age = (Switch) findViewById(R.id.gp_age_switch);
        change_location_btn = (RelativeLayout) findViewById(R.id.gp_change_location_btn);
        distance = (Switch) findViewById(R.id.gp_distance_switch);
        gp_distance_switch = (Switch) findViewById(R.id.gp_distance_switch);
        done_btn = (TextView) findViewById(R.id.done_btn);
        back_arrow_editprofile = (ImageView) findViewById(R.id.back_arrow_editprofile);
        gp_age_switch = (Switch) findViewById(R.id.gp_age_switch);
        liked_people = (Switch) findViewById(R.id.liked_people);
        recent_active = (Switch) findViewById(R.id.recent_active);
        searched_location = (TextView) findViewById(R.id.searched_location);
    }

    /**
     * Each switch reflects the stored flag: a user with hideAge true starts with the age switch
     * on.
     */
    private void setDataFromparse() {
        gp_distance_switch.setChecked(currentUser.gethideDistance());
        gp_age_switch.setChecked(currentUser.gethideAge());
        liked_people.setChecked(currentUser.getiLikedOnly());
        recent_active.setChecked(currentUser.getshowMostActive());

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The result is the same whichever switch changed and whether it turned on or off.
        billing.subscribe();
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result goes to the billing fragment first, so its purchase results arrive even
        // though it was added as a headless fragment.
        billing.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1111) {
            if (resultCode == RESULT_OK) {
                Place place = PlaceAutocomplete.getPlace(GetPlus.this, data);
                Log.i(TAG, "Place: 1 " + place.getName());
                searched_location.setVisibility(View.VISIBLE);
                LatLng latlang = place.getLatLng();
                // The place's latitude and longitude become the Parse geo point stored under
                // "searchedLocation".
                ParseGeoPoint searchedLocation = new ParseGeoPoint(latlang.latitude, latlang.longitude);
                ParseUser.getCurrentUser().put("searchedLocation", searchedLocation);
                // saveEventually queues the write until the network allows it, so the label below
                // updates before the save is confirmed.
                ParseUser.getCurrentUser().saveEventually();
                searched_location.setText("Searched Location  : " + place.getName());
            } else if (resultCode == PlaceAutocomplete.RESULT_ERROR) {
                // Only a picker error is logged. A cancelled picker (any other result code) is
                // ignored.
                Status status = PlaceAutocomplete.getStatus(this, data);
                Log.i(TAG, "  ada" + status.getStatusMessage());

            }
        }
    }

    @Override
    public void monthCliked() {
        Log.d(TAG, "monthCliked: ");
        months = 1;
    }

    @Override
    public void threeMonthsClicked() {
        months = 3;
        Log.d(TAG, "threeMonthsClicked: ");

    }

    @Override
    public void sixMonthsClicked() {
        months = 6;
        Log.d(TAG, "sixMonthsClicked: ");

    }

    @Override
    public void yearClicked() {
        months = 12;
        Log.d(TAG, "yearClicked: ");

    }
}
