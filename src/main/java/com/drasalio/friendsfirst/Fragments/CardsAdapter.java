/*
 * Builds one card view per user from a list the caller hands in, showing the user's first two
 * photos and a bold name followed by the age. The base ArrayAdapter is given no items, so getItem
 * and getCount are overridden to read the stored list instead. Each getView call inflates a fresh
 * layout and repoints the view fields at it, so those fields only ever hold the views of the card
 * bound last.
 */
package com.drasalio.friendsfirst.Fragments;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.drasalio.friendsfirst.R;
import com.drasalio.friendsfirst.parse.MatchboxUser;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class CardsAdapter extends ArrayAdapter<MatchboxUser> {


    /**
     * Replaced by the constructor's list. The same object is kept, not a copy, so the caller's
     * later changes show up once the adapter is notified.
     */
    private List<MatchboxUser> usersList = new ArrayList<>();
    private ImageView second_profile_pic, profilePic, super_liked_me;
    private TextView age, tv_Name;
    private Context context;
    private String TAG = "CardsAdapter";


    private final LayoutInflater layoutInflater;
    private MatchboxUser currentUser;

    public CardsAdapter(@NonNull Context context, List<MatchboxUser> cards) {
        // The -1 layout resource is never used because getView inflates its own layout. No items
        // reach the superclass, so without the getCount override below the adapter would report
        // zero cards.
        super(context, -1);
        this.context = context;
        this.usersList = cards;
        layoutInflater = LayoutInflater.from(context);

        currentUser = (MatchboxUser) ParseUser.getCurrentUser();
    }

    @NonNull
    @Override
    public View getView(int position, View contentView, @NonNull ViewGroup parent) {

        final MatchboxUser matchboxUser = usersList.get(position);

        contentView = layoutInflater.inflate(R.layout.item, parent, false);

        profilePic = contentView.findViewById(R.id.card_image);
        tv_Name = contentView.findViewById(R.id.name_textview);
        second_profile_pic = contentView.findViewById(R.id.second_image_circle_iv);
        age = (TextView) contentView.findViewById(R.id.age_textView);

        // The age is hidden here because it is appended to the name text further down.
        age.setVisibility(View.GONE);

        if (matchboxUser.getPhotos() != null && matchboxUser.getPhotos().size() > 0) {

            Glide.with(context)
                    .load(matchboxUser.getPhotos().get(0).getUrl())
                    .into(profilePic);

        }

        // The second picture falls back to the first photo when only one exists. With three photos
        // it shows photos 0 and 1; with one photo both images show photo 0; with none, neither
        // image is loaded.
        if (matchboxUser.getPhotos() != null && matchboxUser.getPhotos().size() > 1) {

            Glide.with(context)
                    .load(matchboxUser.getPhotos().get(1).getUrl())
                    .into(second_profile_pic);

        } else if (matchboxUser.getPhotos() != null && matchboxUser.getPhotos().size() > 0) {
            Glide.with(context)
                    .load(matchboxUser.getPhotos().get(0).getUrl())
                    .into(second_profile_pic);
        }

        if (matchboxUser.getSuperLikedUser() != null && matchboxUser.getSuperLikedUser().toString().contains(ParseUser.getCurrentUser().getObjectId())) {

        }

        // Renders the name in bold, then " , " and the age, so a name N and age 24 read as bold N
        // followed by " , 24".
        tv_Name.setText(Html.fromHtml("<b>" + matchboxUser.getName() + "</b> , " + matchboxUser.getAge()));

        return contentView;
    }

    @Override
    public MatchboxUser getItem(int position) {
        return usersList.get(position);
    }

    @Override
    public int getCount() {
        // The count comes from the stored list, so the list handed in must not be null.
        return usersList.size();
    }
}
