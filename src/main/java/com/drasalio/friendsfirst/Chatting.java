package com.drasalio.friendsfirst;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.drasalio.friendsfirst.parse.Match;
import com.drasalio.friendsfirst.parse.MatchboxUser;
import com.drasalio.friendsfirst.parse.ParseGlobleData;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Chat screen for ParseGlobleData.selectedChatRoom, which must be set before launch or the
 * activity finishes at once.
 */
public class Chatting extends AppCompatActivity {

    ListView chat_bubble_lv;
    EditText input_edittext;
    ImageView send_icon;
    ChatAdapter chatadapter;
    ImageView option, back;
    Date createdAt;
    CircleImageView image_profile_title;
    TextView name_title;
    private boolean side = false;
    private View mMenuLayout;
    private PopupWindow mPopupMenu;
    private boolean isPopupOpened = false;


    List<ParseObject> messageList = new ArrayList<>();

    private Match chatRoom;

    /**
     * currentUser is read once, when the activity instance is created, and cast to MatchboxUser.
     */
    MatchboxUser incomingUser, currentUser = (MatchboxUser) ParseUser.getCurrentUser();

    private boolean isOneMessage = false;

    /**
     * Counts messages sent from this activity instance only. It restarts at 0 whenever the screen
     * is recreated.
     */
    private int messageCount = 0;
    String TAG = "Chatting";

    /**
     * Reloads the whole message list on a "LoadMessages" broadcast. It is registered only between
     * onResume and onPause, so broadcasts sent while paused are missed.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(TAG, "LoadMessages: Broadcast recived");
            loadMessages();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        registerReceiver(receiver, new IntentFilter("LoadMessages"));
    }

    @Override
    protected void onPause() {
        super.onPause();

        unregisterReceiver(receiver);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chatting);

        // With no room there is no incomingUser, so the method must return before initialiseviews
        // dereferences it.
        chatRoom = ParseGlobleData.selectedChatRoom;

        if (getIntent().getBooleanExtra("oneMessage", false)) {
            isOneMessage = true;
        } else {
            isOneMessage = false;

        }

        if (chatRoom != null) {
            // The other participant is whichever side of the match is not the current user.
            if (chatRoom.getByUser().getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {

                incomingUser = (MatchboxUser) chatRoom.getToUser();
            } else {
                incomingUser = (MatchboxUser) chatRoom.getByUser();

            }
        } else {
            Toast.makeText(this, "Chat room not found", Toast.LENGTH_SHORT).show();
            finish();
            return;

        }
        initialiseviews();
        chatadapter = new ChatAdapter(this);
        chat_bubble_lv.setAdapter(chatadapter);
        chat_bubble_lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        loadMessages();

        // Opening the room counts as reading it, so the unread count is reset.
        chatRoom.setunreadCount(0);
        chatRoom.saveEventually();


        input_edittext.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Only ACTION_DOWN is checked, so one Enter press sends once rather than twice.
                // Returning false lets the EditText still handle the key.
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    send_icon.callOnClick();
                }
                return false;
            }
        });

        send_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Whitespace-only input passes this check; it is trimmed only when stored.
                if (input_edittext.getText().toString().equals("")) return;

                // Non-plus users get a single message in a one-message chat; replying to the other side's request makes it a match
                boolean sendMessage = true;
                if (isOneMessage && !currentUser.isPlusUser()) {
                    if (!chatRoom.getRequestedBy().getObjectId().equals(currentUser.getObjectId())) {
                        sendMessage = true;

                        // A reply from the non-requesting side turns the room into a mutual match.
                        // These changes are saved by the saveEventually call below.
                        chatRoom.setIsLiked(true);
                        chatRoom.setIsLikedBack(true);
                        chatRoom.remove("unmatchedBy");

                    } else {

                        // The requester may send one message per activity instance.
                        if (messageCount < 1) {
                            sendMessage = true;
                            messageCount++;
                        } else {
                            Toast.makeText(Chatting.this, "You cannot send more than one message", Toast.LENGTH_SHORT).show();
                            sendMessage = false;
                        }
                    }
                }

                Log.d(TAG, "onClick: sendMessage " + sendMessage + " " + isOneMessage + " " + messageCount);

                if (sendMessage) {

                        if (!input_edittext.getText().toString().equals("")) {
                            final ParseObject message = new ParseObject("Message");
                            message.put("user", ParseUser.getCurrentUser());
                            message.put("userId", ParseUser.getCurrentUser().getObjectId());
                            message.put("content", input_edittext.getText().toString().trim());
                            message.put("sendDate", new Date());
                            message.put("room", chatRoom);
                            message.put("roomId", chatRoom.getObjectId());
                            message.saveInBackground(new SaveCallback() {
                                @Override
                                public void done(ParseException e) {

                                    if (e == null) {

                                        // The message is shown only after the server accepts it.
                                        messageList.add(message);
                                        chatadapter.notifyDataSetChanged();

                                    } else {
                                        // By the time this callback runs, the input has already
                                        // been cleared at the end of onClick, so the text is put
                                        // back for a retry.
                                        input_edittext.setText(message.getString("content"));
                                        Toast.makeText(Chatting.this, "" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }

                        // Room metadata and the push are sent whether or not the message save
                        // later succeeds.
                        chatRoom.put("lastUpdate", new Date());
                        chatRoom.put("lastMessage", input_edittext.getText().toString().trim());
                        chatRoom.increment("unread");
                        chatRoom.put("unreadBy", incomingUser);
                        chatRoom.saveEventually();
                        // The result of this query is only logged.
                        ParseQuery<ParseInstallation> installationQuery = ParseInstallation.getQuery();
                        installationQuery.whereEqualTo("userId", incomingUser.getObjectId());
                        installationQuery.findInBackground(new FindCallback<ParseInstallation>() {
                            @Override
                            public void done(List<ParseInstallation> objects, ParseException e) {
                                if (e == null) {
                                    Log.d(TAG, "done: Installtion " + objects);
                                } else {
                                    Log.d(TAG, "done: Installtion " + e);
                                }
                            }
                        });

                        // Payload for the "messagePush" cloud function, which targets the other
                        // participant by userId.
                        HashMap<String, Object> message = new HashMap<>();
                        message.put("alert", currentUser.getName() + " : " + input_edittext.getText().toString().trim());
                        message.put("userId", incomingUser.getObjectId());
                        message.put("badge", "Increment");
                        message.put("sound", "notification.mp3");
                        message.put("type", "chat");

                        ParseCloud.callFunctionInBackground("messagePush", message, new FunctionCallback<Object>() {
                            @Override
                            public void done(Object object, ParseException e) {
                                if (e == null) {

                                    Log.d(TAG, "done: Success");
                                } else {
                                    Log.d(TAG, "done: " + e);
                                }
                            }
                        });

                    currentUser.getOneMessages();
                    // Clearing must come last because lastMessage and the push alert above read
                    // the input text.
                    input_edittext.getText().clear();
                }
            }
        });
        chat_bubble_lv.setAdapter(chatadapter);
        chat_bubble_lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

    }

    private void initialiseviews() {
        chat_bubble_lv = (ListView) findViewById(R.id.chat_bubble_lv);
        input_edittext = (EditText) findViewById(R.id.input_Edittext);
        send_icon = (ImageView) findViewById(R.id.send_icon);
        input_edittext.setSelected(false);

        option = (ImageView) findViewById(R.id.option_image);
        back = (ImageView) findViewById(R.id.back_arrow);
        image_profile_title = (CircleImageView) findViewById(R.id.profile_image_title);
        name_title = (TextView) findViewById(R.id.name_title);

        Log.d(TAG, "initialiseviews: "+incomingUser.getName());
        name_title.setText(incomingUser.getName());

        // Only the first photo is shown, and only if the list is non-empty.
        if (incomingUser.getPhotos() != null && incomingUser.getPhotos().size() > 0) {
            Glide.with(this).
                    load(incomingUser.getPhotos().get(0).getUrl())
                    .into(image_profile_title);
        }


        option.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                showOption(option);

            }

        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                onBackPressed();

            }

        });
        image_profile_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                ParseGlobleData.profileViewUser = incomingUser;
                Intent intent = new Intent(Chatting.this, Profile_watch.class);
                intent.putExtra("fromActivity", "Chatting");
                startActivity(intent);
            }
        });

    }


    /**
     * Every handled menu item shows a progress dialog first. The report actions dismiss it in
     * their save callbacks; view_profile dismisses it at once.
     */
    private void showOption(View v) {
        PopupMenu popup = new PopupMenu(this, v);

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {


                final ProgressDialog dialog = new ProgressDialog(Chatting.this);
                dialog.setTitle("Wait..");
                dialog.show();


                if (item.getItemId() == R.id.report_photo) {
                    final ParseObject reportPhoto = new ParseObject("Reports");
                    reportPhoto.put("byUser", ParseUser.getCurrentUser());
                    reportPhoto.put("toUser", incomingUser);

                    reportPhoto.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            dialog.dismiss();
                            if (e != null) {
                                Log.d(TAG, "done: " + e.getLocalizedMessage());
                            }
                        }
                    });

                } else if (item.getItemId() == R.id.report_block) {

                    // Blocking files the same Reports entry as a photo report, and also marks the
                    // room with unmatchedBy.
                    final ParseObject reportPhoto = new ParseObject("Reports");
                    reportPhoto.put("byUser", ParseUser.getCurrentUser());
                    reportPhoto.put("toUser", incomingUser);

                    reportPhoto.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            dialog.dismiss();
                            if (e != null) {
                                Log.d(TAG, "done: " + e.getLocalizedMessage());
                            }

                        }
                    });
                    chatRoom.put("unmatchedBy", ParseUser.getCurrentUser());
                    chatRoom.saveEventually();
                } else if (item.getItemId() == R.id.view_profile) {
                    dialog.dismiss();
                    ParseGlobleData.profileViewUser = incomingUser;
                    Intent profileWatch = new Intent(Chatting.this, Profile_watch.class);
                    profileWatch.putExtra("fromActivity", "Chatting");
                    startActivity(profileWatch);
                }

                return false;
            }
        });
        popup.inflate(R.menu.menu_pager_chatting);
        popup.show();
    }


    /**
     * convertView is never reused. Each row is inflated fresh from either the left layout (other
     * user) or the right layout (own messages).
     */
    public class ChatAdapter extends BaseAdapter {
        Context context;

        ChatAdapter(Context c) {
            context = c;
        }

        @Override
        public int getCount() {
            return messageList.size();
        }

        @Override
        public ParseObject getItem(int position) {
            return messageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View chatView;

            ParseObject message = messageList.get(position);

            // Every message needs its "user" pointer set, or this dereference throws.
            if (!message.getParseUser("user").getObjectId().equals(ParseUser.getCurrentUser().getObjectId())) {
                chatView = inflater.inflate(R.layout.chat_message_left, null, false);

            } else {

                chatView = inflater.inflate(R.layout.chat_message_right, null, false);

            }

            TextView bubble_msg = (TextView) chatView.findViewById(R.id.bubble_msg);
            bubble_msg.setText(message.getString("content"));
            return chatView;

        }
    }

    /**
     * Replaces the list with at most 1000 messages of this room, sorted ascending by sendDate, so
     * beyond 1000 only the oldest are shown.
     */
    public void loadMessages() {

        ParseQuery<ParseObject> messageQuery = new ParseQuery<ParseObject>("Message");
        messageQuery.whereEqualTo("roomId", chatRoom.getObjectId());
        messageQuery.orderByAscending("sendDate");
        messageQuery.setLimit(1000);

        messageQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {

                // Query errors are ignored and the current list stays on screen.
                if (e == null) {

                    Log.d(TAG, "done: 1 " + objects);

                    if (objects != null && objects.size() > 0) {
                        Log.d(TAG, "done: 2 ");

                        // clear() empties only the old list object. The adapter reads the
                        // messageList field on every call, so the reassignment is what it sees.
                        messageList.clear();

                        messageList = objects;

                        chatadapter.notifyDataSetChanged();

                    } else {

                        // An empty result leaves the list as it was.
                        Toast.makeText(Chatting.this, "No messages yet", Toast.LENGTH_SHORT).show();

                    }
                }

            }
        });
    }

}
