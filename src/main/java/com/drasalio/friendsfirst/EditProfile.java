/*
 * Lets the signed-in user edit their profile and saves it to Parse. onCreate fills the form from
 * MatchboxUser.getCurrentUser(), wires the buttons and asks for fine location permission.
 * showBirthday holds the picked date until saveProfile copies it into the user. Photos take a
 * separate path: pickPhoto opens a system picker, and onActivityResult uploads the chosen bytes as
 * a ParseFile, appends it to the user's photos and saves the user at once. saveProfile copies the
 * form into the user, adds the last GPS fix and, for a new user, default preferences, and closes
 * the screen only once the save succeeds.
 */
package com.drasalio.friendsfirst;

import android.Manifest.permission;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.drasalio.friendsfirst.parse.MatchboxUser;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.SaveCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EditProfile extends AppCompatActivity {

    /**
     * Request code passed by pickPhoto; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int PICK_IMAGE = 1;

    EditText name_et, about_et;
    TextView birthday_tv, save_profile_btn;
    RadioButton gender_men, gender_women;
    ImageView add_photo_btn, back;
    LinearLayout photos_linear;

    /**
     * Loaded once in onCreate and changed in place by both the photo upload and saveProfile, so a
     * photo added here is already part of the user when the profile is saved.
     */
    private MatchboxUser currentUser;
    /**
     * Date shown in birthday_tv. It is null until the user has a birthday or picks one, and while
     * it is null saveProfile leaves the stored birthday alone.
     */
    private Date birthday;
    /**
     * Comes from the starting intent's newUser extra, default false; when true, saveProfile also
     * writes default preferences.
     */
    private boolean newUser;
    private String TAG = "EditProfile";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        currentUser = MatchboxUser.getCurrentUser();
        newUser = getIntent().getBooleanExtra("newUser", false);

        name_et = (EditText) findViewById(R.id.name_et);
        about_et = (EditText) findViewById(R.id.about_et);
        birthday_tv = (TextView) findViewById(R.id.birthday_tv);
        save_profile_btn = (TextView) findViewById(R.id.save_profile_btn);
        gender_men = (RadioButton) findViewById(R.id.gender_men);
        gender_women = (RadioButton) findViewById(R.id.gender_women);
        add_photo_btn = (ImageView) findViewById(R.id.add_photo_btn);
        back = (ImageView) findViewById(R.id.back_arrow_editprofile);
        photos_linear = (LinearLayout) findViewById(R.id.photos_linear);

        name_et.setText(currentUser.getName());
        about_et.setText(currentUser.getAbout());
        // Gender 1 checks the men button and 2 the women button; any other value leaves both
        // unchecked.
        gender_men.setChecked(currentUser.getGender() == 1);
        gender_women.setChecked(currentUser.getGender() == 2);
        showBirthday(currentUser.getBirthday());
        // A user with no photos list simply shows no thumbnails.
        if (currentUser.getPhotos() != null) {
            for (ParseFile photo : currentUser.getPhotos()) {
                showPhoto(photo);
            }
        }

        birthday_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                // The picker opens on the current birthday, or on today when there is none.
                if (birthday != null) calendar.setTime(birthday);
                new DatePickerDialog(EditProfile.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        Calendar picked = Calendar.getInstance();
                        // The picker's month is zero-based, as Calendar.set expects; the time of
                        // day stays that of the moment of picking.
                        picked.set(year, month, dayOfMonth);
                        showBirthday(picked.getTime());
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        add_photo_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPhoto();
            }
        });
        save_profile_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Asked for up front because saveProfile reads a GPS fix only while this permission is
        // granted; if it is refused, the stored location is simply kept.
        if (ActivityCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{permission.ACCESS_FINE_LOCATION}, 2);
        }
        // Callers that start the screen with type AddImageIntent go straight to the picker once
        // the form is built.
        if ("AddImageIntent".equals(getIntent().getStringExtra("type"))) {
            pickPhoto();
        }
    }

    /**
     * Always records the date, but only a non-null date replaces the text, so a null birthday
     * leaves the layout's own text showing.
     */
    private void showBirthday(Date date) {
        birthday = date;
        if (date != null) birthday_tv.setText(DateFormat.getDateInstance().format(date));
    }

    private void showPhoto(ParseFile photo) {
        ImageView image = new ImageView(this);
        // Each thumbnail is 150 by 150 pixels and is appended after the ones already shown.
        image.setLayoutParams(new LinearLayout.LayoutParams(150, 150));
        photos_linear.addView(image);
        Glide.with(this).load(photo.getUrl()).into(image);
    }

    private void pickPhoto() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent, "Select a photo"), PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks, results of other requests and results without data are ignored.
        if (requestCode != PICK_IMAGE || resultCode != RESULT_OK || data == null) return;
        try (InputStream in = getContentResolver().openInputStream(data.getData())) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at end of stream; a 20000-byte image
            // takes reads of 8192, 8192 and 3616 bytes.
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            final ParseFile photo = new ParseFile("photo.jpg", bytes.toByteArray());
            photo.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    // On a failed upload the user's photos stay unchanged.
                    if (e != null) {
                        Toast.makeText(EditProfile.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // A new list holding the old photos plus this one at the end becomes the
                    // user's photos value.
                    List<ParseFile> photos = new ArrayList<>();
                    if (currentUser.getPhotos() != null) photos.addAll(currentUser.getPhotos());
                    photos.add(photo);
                    currentUser.setPhotos(photos);
                    // Saved with no callback and apart from saveProfile, so the photo stays on the
                    // profile even if the user leaves without saving; a failure of this save is
                    // not reported.
                    currentUser.saveInBackground();
                    // Shown only after the upload succeeds, because showPhoto loads the file by
                    // its URL.
                    showPhoto(photo);
                }
            });
        } catch (IOException | SecurityException e) {
            Log.d(TAG, "onActivityResult: " + e.getLocalizedMessage());
            Toast.makeText(this, "" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Name and about are overwritten with the trimmed text, even when it is empty.
     */
    private void saveProfile() {
        currentUser.setName(name_et.getText().toString().trim());
        currentUser.setAbout(about_et.getText().toString().trim());
        // If neither button is checked, the stored gender is kept.
        if (gender_men.isChecked()) currentUser.setGender(1);
        if (gender_women.isChecked()) currentUser.setGender(2);
        if (birthday != null) currentUser.setBirthday(birthday);
        if (ActivityCompat.checkSelfPermission(this, permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Uses the last cached GPS fix without waiting for a new one; with no fix yet, the
            // stored location is kept.
            Location location = ((LocationManager) getSystemService(LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) currentUser.setLocation(new ParseGeoPoint(location.getLatitude(), location.getLongitude()));
        }
        // Defaults are written only when the screen was opened with newUser, so later edits keep
        // the user's own preferences.
        if (newUser) {
            currentUser.setInterestedIn(3);
            currentUser.setMinAge(18);
            currentUser.setMaxAge(55);
            currentUser.setlocationLimit(50);
            currentUser.setLocationUnit(1);
        }
        currentUser.setSignupCompleted(true);
        currentUser.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                // The screen closes only on success; on failure it stays open with the edits so
                // the user can retry.
                if (e == null) {
                    finish();
                } else {
                    Toast.makeText(EditProfile.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
