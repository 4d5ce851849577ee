/*
 * Shows one other user's profile, read from the shared ParseGlobleData.profileViewUser, and hands
 * the viewer's decision back to the caller as an activity result. onCreate binds the views, fills
 * the text fields and photo state through loadDataFromParse, and only then builds the pager
 * adapter, because the adapter's page count and images read the photoAvailable flag and the
 * userPhotos list that loading sets. The "fromActivity" extra decides whether the like, dislike
 * and superlike row is shown. Those buttons finish with result code 1, 2 or 3, and a successful
 * report from the option menu finishes through the dislike path.
 */
package com.drasalio.friendsfirst;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.drasalio.friendsfirst.parse.MatchboxUser;
import com.drasalio.friendsfirst.parse.ParseGlobleData;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import org.ocpsoft.prettytime.PrettyTime;

public class Profile_watch extends AppCompatActivity
        implements View.OnClickListener {

    /**
     * The three action buttons and the option icon; onClick tells them apart by view id, not by
     * these fields.
     */
    ImageView dislike, like, superlike, option;

    CustomPagerAdapter mCustomPagerAdapter;
    ViewPager profile_viewpager;

    TextView profile_name_tv, description_tv,  distance_away_tv, last_active_tv;

    /**
     * The profile being viewed; when it is null, loadDataFromParse leaves every text field and the
     * photo flag untouched and the pager shows placeholders.
     */
    MatchboxUser userToShow;

    CircleIndicator circleIndicator;

    TextView interest_tv;

    LinearLayout action_linear;

    Intent intent;

    /**
     * Holds the string "null" rather than null, so the switch in onCreate and the equals check in
     * the page click listener have a value to compare when the caller sends no extra.
     */
    String fromActivity="null";
    /**
     * Photos shown in the pager; loadDataFromParse replaces this list with the user's own list
     * when the user has at least one photo.
     */
    List<ParseFile> userPhotos=new ArrayList<>();

    /**
     * Chooses between userPhotos and the mResources placeholders in both getCount and
     * instantiateItem, so the two must agree for page positions to stay in range.
     */
    private boolean photoAvailable = false;

    /**
     * Cast to MatchboxUser so its location-unit setting can choose between km and miles.
     */
    private MatchboxUser currentUser;

    private  String TAG="Profile_watch";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_watch);

        currentUser = (MatchboxUser) ParseUser.getCurrentUser();


        // Views must be bound before loadDataFromParse writes text into them.
        initialiseViews();

        userToShow = (MatchboxUser) ParseGlobleData.profileViewUser;

        //get data from user object
        loadDataFromParse();

        // Created after loading, so its first getCount sees the final photoAvailable and
        // userPhotos.
        mCustomPagerAdapter = new CustomPagerAdapter(this);

        profile_viewpager.setAdapter(mCustomPagerAdapter);

        // The indicator takes its dot count from the pager's adapter, so it is attached after
        // setAdapter.
        circleIndicator.setViewPager(profile_viewpager);


        intent = getIntent();

        action_linear = (LinearLayout) findViewById(R.id.action_linear);

        //get the data and check fromActivity whether its from fragment or from chatting activity
        if (intent.hasExtra("fromActivity")) fromActivity = intent.getStringExtra("fromActivity");

        //check from which activity you are coming and based on that show or hide the three buttons
        switch (fromActivity) {

            case "fragment":
                action_linear.setVisibility(View.VISIBLE);
                break;

            case "Chatting":
                action_linear.setVisibility(View.GONE);
                break;

            case "null":

                break;
        }

        // All four buttons share this activity's onClick.
        like.setOnClickListener(this);
        dislike.setOnClickListener(this);
        superlike.setOnClickListener(this);
        option.setOnClickListener(this);


    }

    /**
     * Copies the shown user's fields into the views and decides whether real photos are available.
     */
    @SuppressWarnings("unchecked")
    private void loadDataFromParse() {

        if (userToShow != null) {
            // Text is the name, a space and comma, then the age; for example, age 25 gives "<name>
            // ,25".
            profile_name_tv.setText(userToShow.getName()+" ,"+userToShow.getAge());

            Log.d(TAG, "loadDataFromParse: "+userToShow.getAbout());
            description_tv.setText(userToShow.getAbout());

            Log.d(TAG, "loadDataFromParse: "+ userToShow.getList("photos"));
            // Needs a non-null list with at least one entry; an empty list counts as no photos, so
            // the pager shows placeholders instead of zero pages.
            if (userToShow.getList("photos") != null && userToShow.getPhotos().size() > 0){
                Log.d(TAG, "loadDataFromParse: 1");
                userPhotos.clear();
                userPhotos = userToShow.getPhotos();
                photoAvailable = true;
            }else {
                Log.d(TAG, "loadDataFromParse: 2");
                photoAvailable = false;
            }

            // view1 and view3 are shown whenever interests is non-null, even if it holds nothing.
            if (userToShow.getInterests() != null) {
                findViewById(R.id.view1).setVisibility(View.VISIBLE);
                findViewById(R.id.view3).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.view1).setVisibility(View.GONE);
                findViewById(R.id.view3).setVisibility(View.GONE);
            }

            PrettyTime time = new PrettyTime();
            // PrettyTime renders the last-active time relative to now, such as "2 hours ago".
            last_active_tv.setText(time.format(userToShow.getLastActive()));

            ParseGeoPoint currentUserLocation = ParseUser.getCurrentUser().getParseGeoPoint("location");
            ParseGeoPoint userToShowLocation = userToShow.getLocation();

            String distance;
            // A missing location on either side leaves the distance text empty instead of
            // computing a distance.
            if (currentUserLocation == null || userToShowLocation == null) {
                distance = "";
            } else if (currentUser.getLocationUnit() == 1) {
                distance = "" + (int) currentUserLocation.distanceInKilometersTo(userToShowLocation) + " km";

            } else
                distance = "" + (int) currentUserLocation.distanceInMilesTo(userToShowLocation) + " miles";

            distance_away_tv.setText(distance);
        }
    }

    private void initialiseViews() {
        like = (ImageView) findViewById(R.id.profile_like);
        dislike = (ImageView) findViewById(R.id.profile_dislike);
        superlike = (ImageView) findViewById(R.id.profile_superlike);
        profile_viewpager = (ViewPager) findViewById(R.id.profile_pic_viewpager);
        circleIndicator = (CircleIndicator) findViewById(R.id.indicator);
        option = (ImageView) findViewById(R.id.option_image2);

        profile_name_tv = (TextView) findViewById(R.id.profile_name_tv);
        description_tv = (TextView) findViewById(R.id.description_tv);
        // The pager shares onClick, but no case there matches its id, so page taps are handled by
        // each image's own listener instead.
        profile_viewpager.setOnClickListener(this);


        distance_away_tv = (TextView) findViewById(R.id.distance_away_tv);
        last_active_tv = (TextView) findViewById(R.id.last_active_tv);

    }

    /**
     * Opens the report menu anchored at the given view. Both report choices save a "Reports" row
     * naming the current user as byUser and the shown user as toUser, under a progress dialog.
     */
    private void showOption(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // The dialog is shown before the item is checked and is dismissed only inside the
                // save callbacks.
                final ProgressDialog dialog = new ProgressDialog(Profile_watch.this);
                dialog.setTitle("Wait..");
                dialog.show();

                if (item.getItemId() == R.id.report_photo) {
                    ParseObject reportPhoto = new ParseObject("Reports");
                    reportPhoto.put("byUser", ParseUser.getCurrentUser());
                    reportPhoto.put("toUser", userToShow);
                    reportPhoto.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            dialog.dismiss();
                            if (e == null) {
                                // Reuses the dislike button's click, so a successful report
                                // returns result code 2 and closes the screen.
                                dislike.callOnClick();
                            } else {
                                Log.d(TAG, "done: " + e.getLocalizedMessage());
                                // On failure the dialog closes, the error is logged and shown as a
                                // toast, and the profile stays open.
                                Toast.makeText(Profile_watch.this, "" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                } else if (item.getItemId() == R.id.report_block) {
                    ParseObject reportPhoto = new ParseObject("Reports");
                    reportPhoto.put("byUser", ParseUser.getCurrentUser());
                    reportPhoto.put("toUser", userToShow);
                    reportPhoto.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            dialog.dismiss();
                            if (e == null) {
                                dislike.callOnClick();
                            } else {
                                Log.d(TAG, "done: " + e.getLocalizedMessage());
                                Toast.makeText(Profile_watch.this, "" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                }
                // Returning false reports the click as not consumed.
                return false;
            }
        });

        popup.inflate(R.menu.menu_pager);
        popup.show();
    }


    @Override
    public void onClick(View v) {

        // Result codes are 1 for like, 2 for dislike and 3 for superlike; each finishes the
        // activity so the caller receives the code. The option icon only opens the menu.
        switch (v.getId()) {

            case R.id.option_image2:
                showOption(option);
                break;

            case R.id.profile_dislike:
                setResult(2);
                finish();
                break;

            case R.id.profile_superlike:
                setResult(3);
                finish();
                break;

            case R.id.profile_like:
                setResult(1);
                finish();
                break;
        }

    }

    /**
     * Pages are the user's photos when photoAvailable is set, otherwise the mResources
     * placeholders; each page is a freshly inflated pager_item view that also serves as the page's
     * key object.
     */
    class CustomPagerAdapter extends PagerAdapter {

        Context mContext;
        LayoutInflater mLayoutInflater;
        int[] resouces;


        public CustomPagerAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // With photos, the count is the size of the photo list; otherwise it is the seven
            // placeholders.
            if(photoAvailable) {
                return userPhotos.size();
            } else {
                return mResources.length;
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself, so an identity comparison is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            View itemView = mLayoutInflater.inflate(R.layout.pager_item, container, false);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.pager_image);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // When opened from the fragment, tapping a photo acts like Back, which closes
                    // the screen with no result code set here; from anywhere else it only shows a
                    // toast.
                    if (fromActivity.equals("fragment")) {
                        onBackPressed();
                    } else {
                        Toast.makeText(Profile_watch.this, "profile pic", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            if(photoAvailable) {
                ParseFile userPhoto = userPhotos.get(position);
                try {
                    // getData is the blocking Parse call, so the bytes are fetched on the thread
                    // building the page and then decoded.
                    byte[] bitmapdata = userPhoto.getData();
                    Bitmap photoBitmap = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);
                    imageView.setImageBitmap(photoBitmap);
                } catch (ParseException e) {
                    e.printStackTrace();
                    // On fetch failure a placeholder is used. The modulo keeps the index inside
                    // the seven entries when there are more photos; for example, position 9 uses
                    // entry 2.
                    imageView.setImageResource(mResources[position % mResources.length]);
                }
            } else {
                // Without photos the count equals mResources.length, so position is a valid index
                // here.
                imageView.setImageResource(mResources[position]);
            }

            container.addView(itemView);
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the view instantiateItem added, cast to LinearLayout, which is the
            // type this cast expects of the pager_item root.
            container.removeView((LinearLayout) object);
        }
    }


    /**
     * Seven copies of the same logo, used as the pages when the user has no photos and as the
     * fallback image when a photo fails to load.
     */
    int[] mResources = {
            R.drawable.lovebirdlogosmall,
            R.drawable.lovebirdlogosmall,
            R.drawable.lovebirdlogosmall,
            R.drawable.lovebirdlogosmall,
            R.drawable.lovebirdlogosmall,
            R.drawable.lovebirdlogosmall,
            R.drawable.lovebirdlogosmall
    };

}
