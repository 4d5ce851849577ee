/*
 * Edits the user's match preferences: which gender to see (men, women or both), an age range, a
 * maximum distance, and whether distance is shown in kilometres or miles. Saved values are read
 * from the current MatchboxUser into the switches and range bars when the screen opens. The save
 * button writes them back to Parse and sets the shared ParseGlobleData.update flag to true on
 * success and false on failure. The men and women listeners keep at least one of the two switches
 * on, so a saved preference always has a gender. The locationUnit field drives both the unit
 * buttons and the distance label.
 */
package com.drasalio.friendsfirst;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.appyvet.rangebar.RangeBar;
import com.drasalio.friendsfirst.parse.MatchboxUser;
import com.drasalio.friendsfirst.parse.ParseGlobleData;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class MatchPrefActivity extends AppCompatActivity implements View.OnClickListener {
    ImageView back;
    TextView kilometers, miles, unit, age_text, distance_text;
    LinearLayout men_linear, women_linear;
    RangeBar age_range, distance_range;
    Switch men, women;
    Animation pop, restore;

    private TextView save_match_pref;
    private MatchboxUser currentUser;
    private String distanceUnit;
    /**
     * 1 means kilometres and 2 means miles. 0 until the stored unit is read in onCreate.
     */
    private int locationUnit = 0;

    private String TAG = "MatchPrefrences";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_match_pref);
        currentUser = MatchboxUser.getCurrentUser();
        initialiseViews();
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        men.setOnClickListener(this);
        miles.setOnClickListener(this);
        women.setOnClickListener(this);
        age_text.setOnClickListener(this);
        kilometers.setOnClickListener(this);
        men_linear.setOnClickListener(this);
        women_linear.setOnClickListener(this);
        distance_text.setOnClickListener(this);
        save_match_pref.setOnClickListener(this);
        // If men is turned off while women is off, women is turned back on. The women listener
        // mirrors this, so both switches can never be off together.
        men.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!men.isChecked() && !women.isChecked()) {
                    women.setChecked(true);
                }
            }
        });

        women.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!women.isChecked() && !men.isChecked()) {
                    men.setChecked(true);
                }
            }
        });

        age_range.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex,
                                              String leftPinValue, String rightPinValue) {

                // Any right pin index above 36 gets a trailing "+", so the label reads as an
                // open-ended top of the range, for example "25-40+".
                if (rightPinIndex > 36) {
                    age_text.setText(leftPinValue + "-" + rightPinValue + "+");
                } else
                    age_text.setText(leftPinValue + "-" + rightPinValue);
            }
        });

        // Read before setUpSavedData, which uses it to pick the highlighted unit.
        locationUnit = currentUser.getLocationUnit();
        distance_range.setOnRangeBarChangeListener(new RangeBar.OnRangeBarChangeListener() {
            @Override
            public void onRangeChangeListener(RangeBar rangeBar, int leftPinIndex, int rightPinIndex, String leftPinValue, String rightPinValue) {
                Log.d(TAG, "onRangeChangeListener " + rightPinValue);
                // The field is read on each change, so a later unit click changes the suffix.
                // Values other than 1 or 2 leave the label as it was.
                switch (locationUnit) {
                    case 1:
                        distance_text.setText(rightPinValue + "Km");
                        break;
                    case 2:
                        distance_text.setText(rightPinValue + "Mi");
                        break;
                }
            }
        });

        // Runs after all listeners are attached, so the gender listeners also apply while the
        // stored values are being set.
        setUpSavedData();

    }

    private void initialiseViews() {
        back = (ImageView) findViewById(R.id.back_arrow_matchpref);
        kilometers = (TextView) findViewById(R.id.kilometeres_text);
        miles = (TextView) findViewById(R.id.miles_text);
        unit = (TextView) findViewById(R.id.unit_textv);
        age_range = (RangeBar) findViewById(R.id.age_rangebar);
        age_text = (TextView) findViewById(R.id.age_text);
        distance_text = (TextView) findViewById(R.id.distance_text);
        distance_range = (RangeBar) findViewById(R.id.distance_range);
        men = (Switch) findViewById(R.id.men_switch);
        women = (Switch) findViewById(R.id.women_switch);
        men_linear = (LinearLayout) findViewById(R.id.men_linear);
        women_linear = (LinearLayout) findViewById(R.id.women_linear);
        pop = AnimationUtils.loadAnimation(this, R.anim.pop_out);
        restore = AnimationUtils.loadAnimation(this, R.anim.restore_size_pop);
        save_match_pref = (TextView) findViewById(R.id.save_match_pref);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_match_pref:
                saveDataToParse();
                break;

            // Tapping the row of a checked men switch turns men off and women on. Tapping it when
            // men is unchecked only adds men and leaves women as it was.
            case R.id.men_linear:
                if (men.isChecked()) {
                    men.setChecked(false);
                    women.setChecked(true);
                } else
                    men.setChecked(true);
                break;
            case R.id.women_linear:
                if (women.isChecked()) {
                    women.setChecked(false);
                    men.setChecked(true);
                } else
                    women.setChecked(true);

                break;
            // Highlights kilometres, greys out miles, and relabels the current distance. For
            // example, a right pin of 50 reads "50Km".
            case R.id.kilometeres_text:

                kilometers.setBackgroundDrawable(getResources().getDrawable(R.color.friendFirstColor));
                kilometers.setTextColor(getResources().getColor(R.color.white));
                unit.setText(kilometers.getText());
                miles.setBackgroundDrawable(getResources().getDrawable(R.color.white));
                miles.setTextColor(getResources().getColor(R.color.medium_text_disabled));
                locationUnit = 1;
                distanceUnit = "Km";
                distance_text.setText(distance_range.getRightPinValue() + distanceUnit);
                break;
            // Mirrors the kilometres case for miles, so a right pin of 50 reads "50Mi".
            case R.id.miles_text:
                distanceUnit = "Mi";
                locationUnit = 2;
                distance_text.setText(distance_range.getRightPinValue() + distanceUnit);
                miles.setBackgroundDrawable(getResources().getDrawable(R.color.friendFirstColor));
                miles.setTextColor(getResources().getColor(R.color.white));
                unit.setText(miles.getText());
                kilometers.setBackgroundDrawable(getResources().getDrawable(R.color.white));
                kilometers.setTextColor(getResources().getColor(R.color.medium_text_disabled));
                break;

        }
    }

    private void saveDataToParse() {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle("Saving...");
        dialog.show();
        // Encodes the switches as 3 for both, 1 for men only, and 2 otherwise. Since one switch is
        // always on, 2 means women only.
        if (men.isChecked() && women.isChecked()) {
            currentUser.setInterestedIn(3);
        } else if (men.isChecked()) {
            currentUser.setInterestedIn(1);
        } else
            currentUser.setInterestedIn(2);

        // The pin values are parsed as integers, so the range bars must show plain numbers or
        // parseInt throws.
        currentUser.setMinAge(Integer.parseInt(age_range.getLeftPinValue()));
        currentUser.setMaxAge(Integer.parseInt(age_range.getRightPinValue()));
        // Only the right distance pin is saved, as the upper limit of the distance.
        currentUser.setlocationLimit(Integer.parseInt(distance_range.getRightPinValue()));
        currentUser.setLocationUnit(locationUnit);

        // On failure the error is toasted and the screen stays open for another attempt.
        currentUser.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                dialog.dismiss();
                if (e == null) {
                    Log.d(TAG, "saveDataToParse: done Interested" + currentUser.getInterestedIn());
                    MatchPrefActivity.this.finish();
                    // Set after finish() is requested. finish() does not stop this callback, so
                    // the flag is still written.
                    ParseGlobleData.update = true;
                } else {
                    ParseGlobleData.update = false;
                    Log.d(TAG, "error: " + e.getLocalizedMessage());
                    Toast.makeText(MatchPrefActivity.this, "" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }
    /**
     * Any exception while restoring is logged and leaves the remaining controls at their layout
     * defaults.
     */
    private void setUpSavedData() {
        try {

            // Decodes the values written by saveDataToParse. Any value other than 1, 2 or 3 leaves
            // both switches as laid out.
            switch (currentUser.getInterestedIn()) {
                case 1:
                    men.setChecked(true);
                    women.setChecked(false);
                    break;
                case 2:
                    men.setChecked(false);
                    women.setChecked(true);
                    break;
                case 3:
                    men.setChecked(true);
                    women.setChecked(true);
                    break;
            }


            // Applies the same highlighting as the unit clicks in onClick. For any other value
            // neither branch runs and distanceUnit stays unset.
            switch (locationUnit) {
                case 1:

                    kilometers.setBackgroundDrawable(getResources().getDrawable(R.color.friendFirstColor));
                    kilometers.setTextColor(getResources().getColor(R.color.white));
                    unit.setText(kilometers.getText());
                    miles.setBackgroundDrawable(getResources().getDrawable(R.color.white));
                    miles.setTextColor(getResources().getColor(R.color.medium_text_disabled));
                    locationUnit = 1;
                    distanceUnit = "Km";
                    break;
                case 2:
                    miles.setBackgroundDrawable(getResources().getDrawable(R.color.friendFirstColor));
                    miles.setTextColor(getResources().getColor(R.color.white));
                    unit.setText(miles.getText());
                    kilometers.setBackgroundDrawable(getResources().getDrawable(R.color.white));
                    kilometers.setTextColor(getResources().getColor(R.color.medium_text_disabled));
                    locationUnit = 2;
                    distanceUnit = "Mi";
                    break;

            }
            distance_range.setSeekPinByValue(currentUser.getlocationLimit());
            // This label has a space before the unit, for example "50 Km", while the click and
            // range handlers write "50Km".
            distance_text.setText(currentUser.getlocationLimit()+" "+distanceUnit);
            age_range.setRangePinsByValue(currentUser.getMinAge(), currentUser.getMaxAge());
            // A stored maximum age of 55 gets the trailing "+". This differs from the range
            // listener, which decides by pin index.
            if (currentUser.getMaxAge() == 55) {
                age_text.setText(currentUser.getMinAge() + "-" + currentUser.getMaxAge() + "+");
            } else
                age_text.setText(currentUser.getMinAge() + "-" + currentUser.getMaxAge());
        } catch (Exception e) {
            Log.d(TAG, "setUpSavedData: error " + e.getLocalizedMessage());
        }
    }
}
