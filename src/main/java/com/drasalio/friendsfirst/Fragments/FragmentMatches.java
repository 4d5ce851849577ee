/*
 * Shows the signed-in user's mutual matches as a list and their pending one-message requests as a
 * horizontal strip of round avatars. Tapping either stores the chosen Match in
 * ParseGlobleData.selectedChatRoom and opens Chatting; a request also sets the "oneMessage" extra.
 * getAllMatches queries the Matches class and replaces matcheslist, which the inner adapter reads
 * on every call. While the fragment is resumed, a "LoadMessages" broadcast triggers the same
 * reload. currentUser is assigned in onCreateView and read in onResume, so this relies on the view
 * being created before resume.
 */
package com.drasalio.friendsfirst.Fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.drasalio.friendsfirst.Chatting;
import com.drasalio.friendsfirst.R;
import com.drasalio.friendsfirst.parse.Match;
import com.drasalio.friendsfirst.parse.MatchboxUser;
import com.drasalio.friendsfirst.parse.ParseGlobleData;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.List;

public class FragmentMatches extends Fragment {

    ListView chat_matches_list;
    LinearLayout discover_btn;
    RelativeLayout no_content, yes_content;
    /**
     * On a successful non-empty query the field is reassigned to the query result rather than
     * filled. Any holder of the old list object sees it cleared.
     */
    List<Match> matcheslist = new ArrayList<>();
    /**
     * Filled in onCreateView. populatehorizontalScrollView takes its list as a parameter, and
     * onResume passes currentUser.oneMessges directly.
     */
    List<Match> oneMessages = new ArrayList<>();
    private MatchboxUser currentUser;
    private String TAG = "FragmentMatches";
    private LinearLayout request_linear;
    private TextView no_request_text;
    /**
     * Reloads matches whenever a "LoadMessages" broadcast arrives. It is only registered between
     * onResume and onPause.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {


            getAllMatches();
        }
    };
    private HorizontalScrollView message_request_hsv;


    public FragmentMatches() {
        // Required empty public constructor
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering here and unregistering in onPause keeps at most one registration per resume,
        // and the two calls must stay paired.
        getActivity().registerReceiver(receiver, new IntentFilter("LoadMessages"));
        getAllMatches();
        // A fresh container is built on each resume, so avatar rows from an earlier resume do not
        // pile up inside it when the strip is refilled.
        request_linear = new LinearLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        request_linear.setLayoutParams(params);
        request_linear.setPadding(5, 5, 5, 5);

        // With at least one request, the strip is filled and shown and the "no request" text is
        // hidden. With a null or empty list, the reverse applies.
        if (currentUser.oneMessges != null && currentUser.oneMessges.size() > 0) {

            Log.d(TAG, "populatehorizontalScrollView: one messages available");
            populatehorizontalScrollView(currentUser.oneMessges);
            no_request_text.setVisibility(View.INVISIBLE);
            message_request_hsv.setVisibility(View.VISIBLE);

        } else {
            Log.d(TAG, "populatehorizontalScrollView: one messages not available");
            no_request_text.setVisibility(View.VISIBLE);
            message_request_hsv.setVisibility(View.INVISIBLE);
        }



        Log.d(TAG, "onResume: ");

    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(receiver);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must run before onResume reads currentUser.
        currentUser = (MatchboxUser) ParseUser.getCurrentUser();

        View view = inflater.inflate(R.layout.fragment_matches, container, false);

        Log.d(TAG, "onCreateView: " + matcheslist);

        initialiseView(view);

        currentUser.getOneMessages();
        oneMessages = currentUser.oneMessges;

        Log.d(TAG, "onCreateView: OneMessages " + currentUser.oneMessges);


        // The fragment instance outlives its view. If an earlier query already filled matcheslist,
        // a recreated view shows the list at once; otherwise the empty placeholder stays until
        // getAllMatches succeeds.
        if (matcheslist.size() > 0) {

            no_content.setVisibility(View.GONE);
            yes_content.setVisibility(View.VISIBLE);

            Match_list_adapter match_list_adapter = new Match_list_adapter(getActivity());
            chat_matches_list.setAdapter(match_list_adapter);


        } else {

            no_content.setVisibility(View.VISIBLE);
            yes_content.setVisibility(View.GONE);

        }




        // The clicked position indexes matcheslist, the same list the adapter draws rows from, so
        // row and stored match line up.
        chat_matches_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                startActivity(new Intent(getActivity(), Chatting.class));

                ParseGlobleData.selectedChatRoom = matcheslist.get(position);

            }
        });

        return view;
    }

    private void initialiseView(View view) {
        chat_matches_list = (ListView) view.findViewById(R.id.list_matches);
        no_content = (RelativeLayout) view.findViewById(R.id.no_data_content);
        yes_content = (RelativeLayout) view.findViewById(R.id.content_data);
        message_request_hsv = (HorizontalScrollView) view.findViewById(R.id.message_request_hsv);
        no_request_text = view.findViewById(R.id.no_request_text);
    }

    /**
     * Builds one 170x170 pixel round avatar per request in a horizontal row and installs it as the
     * strip's content. Each avatar shows the first photo of the other party in that request.
     */
    private void populatehorizontalScrollView(List<Match> oneMessages) {

        Log.d(TAG, "populatehorizontalScrollView: 1");
        LinearLayout linearLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        linearLayout.setLayoutParams(params);
        linearLayout.setPadding(5, 5, 5, 5);
        for (int i = 0; i < oneMessages.size(); i++) {

            Log.d(TAG, "populatehorizontalScrollView: 2");

            final CircleImageView userImage = new CircleImageView(getActivity());
            LinearLayout.LayoutParams paramsImage = new LinearLayout.LayoutParams(170,170);
            paramsImage.setMargins(10,10,10,10);
            userImage.setLayoutParams(paramsImage);
            // the view id doubles as the index of the request it opens
            userImage.setId(i);
            userImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent onemessage = new Intent(getActivity(), Chatting.class);
                    onemessage.putExtra("oneMessage",true);
                    startActivity(onemessage);
                    ParseGlobleData.selectedChatRoom = oneMessages.get(userImage.getId());
                }
            });

            // Picks the other party: if the current user sent the request, the recipient is shown;
            // otherwise the sender is shown.
            MatchboxUser requestinguser;
            if (oneMessages.get(i).getByUser().getObjectId().equals(currentUser.getObjectId())){
                requestinguser = (MatchboxUser) oneMessages.get(i).getToUser();
            } else{
                requestinguser = (MatchboxUser) oneMessages.get(i).getByUser();
            }

            // A user with no photos, or a null first photo, leaves a blank circle that is still
            // clickable.
            if (requestinguser.getPhotos() != null && requestinguser.getPhotos().size() > 0) {
                if (requestinguser.getPhotos().get(0) != null) {

                    ParseFile image = requestinguser.getPhotos().get(0);

                    Glide.with(getActivity())
                            .load(image.getUrl())
                            .into(userImage);

                }
            }

            linearLayout.addView(userImage);

            Log.d(TAG, "populatehorizontalScrollView: 3");
        }

        request_linear.addView(linearLayout);
        // A HorizontalScrollView accepts only one direct child, so the old content is removed
        // before the new container is added.
        message_request_hsv.removeAllViews();
        message_request_hsv.addView(request_linear);

    }

    /**
     * Finds matches where the current user is either byUser or toUser and both sides liked each
     * other. Rows with unmatchedBy set are excluded, and results are ordered by lastUpdate, newest
     * first. The query runs in the background, and the callback swaps in the results and a new
     * adapter.
     */
    public void getAllMatches() {


        Log.d(TAG, "getAllMatches: ");
        ParseQuery<Match> q1 = ParseQuery.getQuery("Matches");

        q1.whereEqualTo("byUser", ParseUser.getCurrentUser());


        ParseQuery<Match> q2 = ParseQuery.getQuery("Matches");
        q2.whereEqualTo("toUser", ParseUser.getCurrentUser());

        List<ParseQuery<Match>> quer = new ArrayList<>();
        quer.add(q1);
        quer.add(q2);


        // The two queries are OR-combined first. The constraints below then apply to the combined
        // query, so both user branches must satisfy them.
        final ParseQuery<Match> allUserQuery = ParseQuery.or(quer);

        allUserQuery.whereEqualTo("liked", true);
        allUserQuery.whereEqualTo("likedBack", true);
        allUserQuery.whereDoesNotExist("unmatchedBy");
        allUserQuery.orderByDescending("lastUpdate");

        allUserQuery.findInBackground(new FindCallback<Match>() {
            public void done(List<Match> objects, ParseException e) {

                Log.d(TAG, "done: 1 " + objects);

                if (e == null) {


                    // An empty result leaves the previous list and the current placeholder or
                    // content visibility untouched. An error is only logged.
                    if (objects != null && objects.size() > 0) {

                        Log.d(TAG, "done: " + objects);

                        matcheslist.clear();
                        matcheslist = objects;

                        // A new adapter is set instead of notifying the old one, so the list is
                        // redrawn from the new matcheslist.
                        Match_list_adapter match_list_adapter = new Match_list_adapter(getActivity());
                        chat_matches_list.setAdapter(match_list_adapter);

                        no_content.setVisibility(View.GONE);
                        yes_content.setVisibility(View.VISIBLE);

                    } else {

                        Log.d(TAG, "done: 2");

                    }
                } else {
                    Log.d(TAG, "done: " + e.getLocalizedMessage());
                }
            }
        });

    }


    /**
     * Reads the outer fragment's matcheslist on every call, so it always reflects the latest query
     * result.
     */
    class Match_list_adapter extends BaseAdapter {

        Context context;

        Match_list_adapter(Context c) {
            context = c;
        }

        @Override
        public int getCount() {
            return matcheslist.size();
        }

        @Override
        public ParseObject getItem(int position) {
            return matcheslist.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the item id, because matches carry no numeric id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new row is inflated on every call and convertView is ignored.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View match = inflater.inflate(R.layout.custom_list_view, parent, false);

            TextView profilename = (TextView) match.findViewById(R.id.match_profile_name);
            TextView lastmessage = (TextView) match.findViewById(R.id.last_message);
            ImageView match_profile_image = (ImageView) match.findViewById(R.id.match_profile_image);
            TextView message_count = (TextView) match.findViewById(R.id.message_count);

            final Match match_details = matcheslist.get(position);

            MatchboxUser currentUser = (MatchboxUser) ParseUser.getCurrentUser();

            MatchboxUser matchedUser;

            // If the current user is the match's toUser, the other person is byUser; in every
            // other case it is toUser.
            if (currentUser.getObjectId().equals(match_details.getParseUser("toUser").getObjectId())) {
                matchedUser = (MatchboxUser)  match_details.getParseUser("byUser");
            } else {
                matchedUser = (MatchboxUser)  match_details.getParseUser("toUser");
            }

            try {

                // Loads the matched user's fields if they are not present yet, and throws
                // ParseException on failure. That skips the name, message and photo below.
                matchedUser.fetchIfNeeded();

                profilename.setText(matchedUser.getName());


                lastmessage.setText(match_details.getString("lastMessage"));

                List<ParseFile> photo = matchedUser.getList("photos");

                if (photo != null && photo.size() > 0) {
                    ParseFile image = photo.get(0);

                    if (image != null) {

                        Glide.with(getActivity())
                                .load(image.getUrl())
                                .into(match_profile_image);

                    }

                }

            } catch (ParseException e){


                Log.d(TAG, "getView: ObjectId Error" + match_details.getObjectId());

                // When the matched user no longer exists, the Match row itself is deleted in the
                // background. It stays in matcheslist and keeps rendering with empty fields until
                // the next reload.
                if (e.getCode() == ParseException.OBJECT_NOT_FOUND) match_details.deleteInBackground(new DeleteCallback() {
                    @Override
                    public void done(ParseException e) {
                        Log.d(TAG, "done: Delete match " + e);
                    }
                });

                Log.d(TAG, "getView: " + e.getLocalizedMessage());
                e.printStackTrace();
            }

            // The unread badge appears only when the current user is the one marked unreadBy and
            // the unread count is above zero.
            if (match_details.getUnreadBy().getObjectId().equals(ParseUser.getCurrentUser().getObjectId()) && match_details.getUnreadCount() > 0){

                Log.d(TAG, "getView: unread 1");

                message_count.setVisibility(View.VISIBLE);
            } else {

                Log.d(TAG, "getView: unread 2");
                message_count.setVisibility(View.GONE);
            }


            return match;
        }
    }
}
