/*
 * Shows the signed-in Parse user's profile screen and sells the Plus subscription through the Play
 * Store in-app billing service. The fragment binds to that service in onCreate and unbinds in
 * onDestroyView. setDataFromParse fills the name, age and first photo on view creation and again
 * on every resume. A Plus tap with no future expiry date starts subscribe, which fetches
 * subscription prices on a worker thread and shows the Get_finder_plus dialog with this fragment
 * as its callback. A tier choice starts a purchase and records a month count, which
 * onActivityResult adds to the current time and saves as the user's Plus expiry date.
 */
package com.drasalio.friendsfirst.Fragments;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.bumptech.glide.Glide;
import com.drasalio.friendsfirst.AppSettingsActivity;
import com.drasalio.friendsfirst.EditProfile;
import com.drasalio.friendsfirst.GetPlus;
import com.drasalio.friendsfirst.MatchPrefActivity;
import com.drasalio.friendsfirst.R;
import com.drasalio.friendsfirst.parse.MatchboxUser;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment implements View.OnClickListener,Get_finder_plus.ClickFunctions {

    /**
     * Tag passed to every Log.d call in this fragment.
     */
    private String TAG = "ProfileFragment";

    CircleImageView profile_pic;
    ImageView add_image_profile, background_image;
    RelativeLayout appsetting;
    LinearLayout edit_profile;
    TextView user_name;
    RelativeLayout match_pref,get_finder_plus;
    LinearLayout share_finder;
    /**
     * Months to add to the Plus expiry date; the four tier callbacks set it and onActivityResult
     * reads it, and while it is still 0 the computed expiry equals the current time.
     */
    private int subscritionTime =0;
    /**
     * True from the bind in onCreate until onDestroyView unbinds; together with a non-null
     * mService it guards the unbind call.
     */
    private boolean isServiceBind = false;

    /**
     * Binder proxy to the billing service; null until onServiceConnected runs and again after a
     * disconnect, and subscribe and startPurchase call it directly.
     */
    private IInAppBillingService mService;

    private MatchboxUser currentUser;

    /**
     * The callbacks only swap mService; onCreate requests the binding itself.
     */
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
    /**
     * Prices from the SKU details response, in the order the service returns them, handed to the
     * purchase dialog.
     */
    List<String> subsPrice = new ArrayList<>();
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinding only with both a live proxy and the bind flag pairs this call with the
        // bindService in onCreate.
        if (mService != null && isServiceBind) {
            getActivity().unbindService(mConnection);
            isServiceBind = false;
        }
    }
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // setPackage makes the intent explicit, which bindService requires on newer Android
        // versions, and aims it at the Play Store package.
        serviceIntent.setPackage("com.android.vending");
        getActivity().bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
        isServiceBind = true;
        // This cached user is the one onActivityResult updates; the other methods fetch the
        // current user again.
        currentUser = (MatchboxUser) ParseUser.getCurrentUser();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container.
        View view=inflater.inflate(R.layout.fragment_profile, container, false);
        // Must run before the listeners are set, since the view fields stay null until
        // initialiseViews assigns them.
        initialiseViews(view);
        appsetting.setOnClickListener(this);
        edit_profile.setOnClickListener(this);
        match_pref.setOnClickListener(this);
        share_finder.setOnClickListener(this);
        get_finder_plus.setOnClickListener(this);
        profile_pic.setOnClickListener(this);
        setDataFromParse();
        return view;
    }
    @Override
    public void onResume(){
        super.onResume();
        // Reloading on resume lets changes to the user's name, birthday or photos show after
        // returning from another screen.
        setDataFromParse();
    }

    private void setDataFromParse() {
        MatchboxUser currentUser = (MatchboxUser) ParseUser.getCurrentUser();
        // The age is appended only when a birthday is set, so the label reads "<name>, 25" rather
        // than the bare name.
        if (currentUser.getBirthday() != null) {
            user_name.setText(currentUser.getName() + ", " + currentUser.getAge());
        } else {
            user_name.setText(currentUser.getName());
        }
        // The first photo fills both the circular avatar and the background; with a null or empty
        // list neither view is loaded.
        if (currentUser.getPhotos() != null && currentUser.getPhotos().size() > 0) {
            Glide.with(this).load(currentUser.getPhotos().get(0).getUrl()).into(profile_pic);
            Glide.with(this).load(currentUser.getPhotos().get(0).getUrl()).into(background_image);
        }
    }
    private void initialiseViews(View view) {
        share_finder = (LinearLayout) view.findViewById(R.id.share_matchbox_layout);
        match_pref = (RelativeLayout) view.findViewById(R.id.match_preferences_layout);
        appsetting = (RelativeLayout) view.findViewById(R.id.appsetting_layout);
        edit_profile = (LinearLayout) view.findViewById(R.id.edit_profile);
        get_finder_plus = (RelativeLayout) view.findViewById(R.id.get_matchbox_plus_layout);
        profile_pic = (CircleImageView)view.findViewById(R.id.main_pic_profile);
        user_name = (TextView)view.findViewById(R.id.user_name);
        background_image=(ImageView)view.findViewById(R.id.background_image);
        add_image_profile=(ImageView)view.findViewById(R.id.add_image_profile);
        add_image_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addImageItent = new Intent(getActivity(), EditProfile.class);
                // The "type" extra lets EditProfile tell this add-image tap apart from the plain
                // edit click, which sends no extra.
                addImageItent.putExtra("type", "AddImageIntent");
                startActivity(addImageItent);
            }
        });
    }
    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view's ID.
        switch (v.getId()){
            case R.id.edit_profile :
                startActivity(new Intent(getActivity(),EditProfile.class));
                break;
            case R.id.match_preferences_layout :
                startActivity(new Intent(getActivity(), MatchPrefActivity.class));
                break;
            case R.id.appsetting_layout :
                startActivity(new Intent(getActivity(), AppSettingsActivity.class));
                break;
            case R.id.get_matchbox_plus_layout :
                MatchboxUser currentUser = (MatchboxUser) ParseUser.getCurrentUser();
                Log.d(TAG, "onClick: "+ currentUser.getPlusExpiryDate());
                // A future expiry opens GetPlus; a past expiry shows a toast and then starts the
                // purchase flow; no expiry at all goes straight to the purchase flow.
                if (currentUser.getPlusExpiryDate() != null) {
                    Date today = new Date();
                    Date expiryDate = currentUser.getPlusExpiryDate();
                    if (expiryDate.after(today)) {
                        startActivity(new Intent(getActivity(), GetPlus.class));
                    } else {
                        Toast.makeText(getActivity(), "Subscription Expired ", Toast.LENGTH_SHORT).show();
                        subscribe();
                    }
                }else {
                    subscribe();
                }
                break;
            case R.id.share_matchbox_layout :
                // Sends the store link as plain text through the system chooser, so the user picks
                // the target app.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareBody = "https://play.google.com/store/apps/details?id=com.matchbox.android";
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(Intent.createChooser(sharingIntent, "Share using"));
                break;
        }
    }
    public void subscribe(){
        Log.d(TAG, "Subscribe: Subsciption Started");
        // The billing service is reached over binder IPC, so the price query runs off the main
        // thread; the error toast is posted back with runOnUiThread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run: Getting Info from googlePlay");
                final ArrayList<String> skuList = new ArrayList<>();
                skuList.add("onemonth");
                skuList.add("threemonths");
                skuList.add("sixmonths");
                skuList.add("oneyear");
                Bundle querySkus = new Bundle();
                querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
                final Bundle skuDeets;
                try {
                    // Version 3 of the billing API with item type "subs"; the four SKU IDs above
                    // are queried in one call.
                    skuDeets = mService.getSkuDetails(3, getActivity().getPackageName(), "subs", querySkus  );
                    int responseCode = skuDeets.getInt("RESPONSE_CODE");
                    Log.d(TAG, "run: " + responseCode);
                    // A response code of 0 is the billing API's OK result; each DETAILS_LIST entry
                    // is a JSON string whose "price" field is collected.
                    if (responseCode == 0) {
                        ArrayList<String> responseList
                                = skuDeets.getStringArrayList("DETAILS_LIST");
                        Log.d(TAG, "run: " + responseList);
                        for (String thisResponse : responseList) {
                            JSONObject object = new JSONObject(thisResponse);
                            subsPrice.add(object.getString("price"));
                            Log.d(TAG, "run: JSON responce" + object);
                        }

                        Log.d(TAG, "run: " + subsPrice);
                        Get_finder_plus dialogGetplus = new Get_finder_plus();
                        dialogGetplus.setSubsPrices(subsPrice);
                        // Registering this fragment as ClickFunctions routes the dialog's tier
                        // buttons to monthCliked, threeMonthsClicked, sixMonthsClicked and
                        // yearClicked.
                        dialogGetplus.setClickFunctions(ProfileFragment.this);
                        FragmentManager manager = getActivity().getSupportFragmentManager();
                        dialogGetplus.show(manager, "plus");
                    } else {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "Responce incorrect", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        thread.start();
    }

    /**
     * Each tier callback starts the purchase for its SKU and records its length: onemonth is 1,
     * threemonths 3, sixmonths 6 and oneyear 12 months.
     */
    @Override
    public void monthCliked() {
        Log.d(TAG, "monthCliked: " );
        startPurchase("onemonth");
        // onActivityResult reads this value only when the purchase result arrives, which is after
        // this assignment.
        subscritionTime = 1;
    }
    @Override
    public void threeMonthsClicked(){
        Log.d(TAG, "threeMonthsClicked: ");
        startPurchase("threemonths");
        subscritionTime = 3;
    }
    @Override
    public void sixMonthsClicked() {
        Log.d(TAG, "sixMonthsClicked: ");
        startPurchase("sixmonths");
        subscritionTime = 6;
    }
    @Override
    public void yearClicked() {
        Log.d(TAG, "yearClicked: ");
        startPurchase("oneyear");
        subscritionTime = 12;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: ");
        // 1001 is the request code that startPurchase passes with the buy intent.
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            Log.d(TAG, "onActivityResult: " + dataSignature);
            // Only RESULT_OK leads to saving; any other result leaves the stored expiry date
            // unchanged.
            if (resultCode == Activity.RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");
                    long timeStamp = jo.getLong("purchaseTime");
                    boolean autorenews = jo.getBoolean("autoRenewing");
                    Log.d(TAG, "onActivityResult: " + sku);
                    // The expiry is counted from the current time, not from purchaseTime;
                    // Calendar.add clamps the day, so the 31st plus one month lands on the last
                    // day of a shorter month.
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.MONTH,subscritionTime);
                    Date date = calendar.getTime();
                    currentUser.setPlusExpiryDate(date);
                    // The save runs in the background and its outcome, including a failure, is
                    // only logged.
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
    }

    /**
     * getBuyIntent returns a bundle whose BUY_INTENT PendingIntent opens the Play purchase screen,
     * and it is launched through the activity with request code 1001 and no extra flags.
     */
    private void startPurchase(String product) {
        Log.d(TAG, "startPurchase: "+product);
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(3, getActivity().getPackageName(),
                    product, "subs", "YOUR_BASE64_PUBLIC_KEY");
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    getActivity().startIntentSenderForResult(pendingIntent.getIntentSender(),
                            1001, new Intent(),
                            Integer.valueOf(0), Integer.valueOf(0),
                            Integer.valueOf(0));
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
    }
}
