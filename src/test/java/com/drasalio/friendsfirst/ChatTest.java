package com.drasalio.friendsfirst;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.service.notification.StatusBarNotification;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import com.drasalio.friendsfirst.parse.Match;
import com.drasalio.friendsfirst.parse.MatchboxUser;
import com.drasalio.friendsfirst.parse.ParseBroadcastReciver;
import com.drasalio.friendsfirst.parse.ParseGlobleData;
import com.parse.Parse;
import com.parse.ParseLiveQueryClient;
import com.parse.ParsePushBroadcastReceiver;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

public class ChatTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Wraps checked exceptions so Parse calls can be used inside await conditions.
     */
    private static <T> T get(Callable<T> call) {
        try {
            return call.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Saved under whoever is signed in, which is the user made last. Both unread fields point at
     * by.
     */
    private static Match match(MatchboxUser by, MatchboxUser to, boolean mutual) throws Exception {
        Match match = new Match();
        match.setByUser(by);
        match.setToUser(to);
        match.setIsLiked(true);
        if (mutual) match.setIsLikedBack(true);
        match.setLastMessage("");
        match.setLastUpdated(new Date());
        match.setunreadCount(0);
        match.setUnReadBy(by);
        match.setRequestedBy(by);
        match.setRequestedTo(to);
        match.save();
        return match;
    }

    private static Match room(Match match) {
        // byUser and toUser are fetched along with the room, as Chatting needs them for the names.
        return get(() -> ParseQuery.getQuery(Match.class).include("byUser").include("toUser").get(match.getObjectId()));
    }

    private static MatchboxUser as(MatchboxUser user) throws Exception {
        // Uses the password that user() set. Logging in makes this user the current one.
        return (MatchboxUser) ParseUser.logIn(user.getUsername(), "secret");
    }

    private ActivityController<PagerActivity> pager() {
        return Robolectric.buildActivity(PagerActivity.class).setup();
    }

    private static ListView matchesTab(PagerActivity pager) {
        ((ViewPager) pager.findViewById(R.id.view_pager)).setCurrentItem(2);
        ListView list = pager.findViewById(R.id.list_matches);
        // The list has no adapter until the matches have loaded.
        await("matches", () -> list.getAdapter() != null);
        return list;
    }

    private static Chatting chat(Match match, boolean oneMessage) {
        // Chatting takes its room from this static field, so the field must be set before the
        // activity is built.
        ParseGlobleData.selectedChatRoom = room(match);
        return Robolectric.buildActivity(Chatting.class, new Intent().putExtra("oneMessage", oneMessage)).setup().get();
    }

    private static List<String> shown(Chatting chat) {
        ListView list = chat.findViewById(R.id.chat_bubble_lv);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            texts.add(text(list.getAdapter().getView(i, null, list), R.id.bubble_msg));
        }
        return texts;
    }

    private static void send(Chatting chat, String text, boolean enter) {
        EditText input = chat.findViewById(R.id.input_Edittext);
        input.setText(text);
        // Enter in the input and the send icon are two ways to send; both are exercised.
        if (enter) input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        else chat.findViewById(R.id.send_icon).performClick();
    }

    private void pick(Chatting chat, int position) {
        chat.findViewById(R.id.option_image).performClick();
        ((ListView) shadowOf(app).getLatestPopupWindow().getContentView()).performItemClick(null, position, position);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int count(ParseQuery<?> query) {
        return get(() -> query.count());
    }

    private static String rest(String className, String where) {
        return get(() -> {
            // The master key reads rows past their access rules. The server URL and keys are fixed
            // to the local test server.
            HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:1337/parse/classes/" + className
                    + "?where=" + URLEncoder.encode(where, "UTF-8")).openConnection();
            http.setRequestProperty("X-Parse-Application-Id", "friendsfirst");
            http.setRequestProperty("X-Parse-Master-Key", "friendsfirst-master");
            // The \A delimiter makes next() return the whole body as one token.
            try (Scanner body = new Scanner(http.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                return body.next();
            }
        });
    }

    private StatusBarNotification[] notifications() {
        return ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
    }

    @Test
    public void matchesTabListsMyMatchesAndOpensTheirChat() throws Exception {
        MatchboxUser bob = user("bob", 1, 30, 0);
        MatchboxUser ann = user("ann", 2, 30, 0);
        Match room = match(bob, ann, true);
        room.setLastMessage("see you");
        room.setunreadCount(1);
        room.setUnReadBy(ann);
        room.save();
        match(ann, user("cyd", 1, 30, 0), false);
        as(ann);
        PagerActivity pager = pager().get();
        ListView list = matchesTab(pager);
        // Only the mutual match is listed; the one-way request to cyd stays out.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("bob", text(row, R.id.match_profile_name));
        assertEquals("see you", text(row, R.id.last_message));
        // The count shows because the room is unread by ann, the signed-in user.
        assertEquals(View.VISIBLE, row.findViewById(R.id.message_count).getVisibility());
        shadowOf(list).performItemClick(0);
        Chatting chat = next(pager, Chatting.class);
        assertEquals(room.getObjectId(), ParseGlobleData.selectedChatRoom.getObjectId());
        assertEquals("bob", text(chat.getWindow().getDecorView(), R.id.name_title));
    }

    @Test
    public void twoUsersExchangeMessagesInOrder() throws Exception {
        MatchboxUser bob = user("bob", 1, 30, 0);
        MatchboxUser ann = user("ann", 2, 30, 0);
        Match match = match(ann, bob, true);
        Chatting chat = chat(match, false);
        send(chat, "hello", false);
        // An empty message is not sent, so only one bubble is awaited.
        send(chat, "", false);
        await("sent", () -> shown(chat).size() == 1);
        send(chat, "how are you", true);
        await("sent", () -> shown(chat).size() == 2);
        // Both messages add to unreadCount, and the room is marked unread by the receiver.
        await("room updated", () -> room(match).getUnreadCount() == 2);
        Match room = room(match);
        assertEquals("how are you", room.getLastMessage());
        assertEquals(bob.getObjectId(), room.getUnreadBy().getObjectId());
        assertTrue(room.getLastUpdated().after(match.getLastUpdated()));
        assertEquals(2, count(ParseQuery.getQuery("Message").whereEqualTo("roomId", match.getObjectId())));

        as(bob);
        Chatting bobs = chat(match, false);
        await("loaded", () -> shown(bobs).size() == 2);
        send(bobs, "fine", false);
        await("sent", () -> shown(bobs).size() == 3);
        as(ann);
        Chatting again = chat(match, false);
        await("loaded", () -> shown(again).size() == 3);
        assertEquals(Arrays.asList("hello", "how are you", "fine"), shown(again));
    }

    @Test
    public void aRefusedMessageGoesBackToTheInputWithTheError() throws Exception {
        MatchboxUser bob = user("bob", 1, 30, 0);
        MatchboxUser ann = user("ann", 2, 30, 0);
        Chatting chat = chat(match(ann, bob, true), false);
        // This toast marks the end of loading an empty room.
        await("loaded", () -> "No messages yet".equals(ShadowToast.getTextOfLatestToast()));
        // The next send uses a revoked session, so the server refuses it.
        signOutElsewhere(ann);
        send(chat, "hello", false);
        EditText input = chat.findViewById(R.id.input_Edittext);
        await("the text back", () -> "hello".equals(input.getText().toString()));
        assertEquals("Invalid session token", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aChatWithoutARoomSaysSoAndCloses() throws Exception {
        user("ann", 2, 30, 0);
        ParseGlobleData.selectedChatRoom = null;
        Chatting chat = Robolectric.buildActivity(Chatting.class).setup().get();
        assertEquals("Chat room not found", ShadowToast.getTextOfLatestToast());
        assertTrue(chat.isFinishing());
    }

    @Test
    public void aNonPlusStarterGetsOneMessageAndTheReplyMakesAMatch() throws Exception {
        MatchboxUser bob = user("bob", 1, 30, 0);
        MatchboxUser ann = user("ann", 2, 30, 0);
        Match request = match(ann, bob, false);
        Chatting chat = chat(request, true);
        send(chat, "", false);
        send(chat, "hi bob", false);
        await("sent", () -> shown(chat).size() == 1);
        // Clears earlier toasts so the assertion sees only the refusal.
        ShadowToast.reset();
        send(chat, "hello?", false);
        assertEquals("You cannot send more than one message", ShadowToast.getTextOfLatestToast());
        await("room saved", () -> "hi bob".equals(room(request).getLastMessage()));
        assertEquals(1, count(ParseQuery.getQuery("Message").whereEqualTo("roomId", request.getObjectId())));

        MatchboxUser me = as(bob);
        ActivityController<PagerActivity> pager = pager();
        // Requests load asynchronously. The pause and resume make the pager redraw the request
        // strip with them.
        await("requests", () -> me.oneMessges.size() == 1);
        pager.pause().resume();
        HorizontalScrollView strip = pager.get().findViewById(R.id.message_request_hsv);
        assertEquals(View.VISIBLE, strip.getVisibility());
        ((ViewGroup) ((ViewGroup) strip.getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
        Chatting reply = next(pager.get(), Chatting.class);
        assertTrue(reply.getIntent().getBooleanExtra("oneMessage", false));
        await("loaded", () -> shown(reply).size() == 1);
        send(reply, "hi ann", false);
        await("matched", () -> room(request).getIsLiked() && room(request).getIsLikedBack());
    }

    @Test
    public void aPlusStarterSendsMore() throws Exception {
        MatchboxUser bob = user("bob", 1, 30, 0);
        MatchboxUser ann = user("ann", 2, 30, 0);
        // Plus is valid for one more day.
        ann.setPlusExpiryDate(new Date(System.currentTimeMillis() + 86400000L));
        ann.save();
        Chatting chat = chat(match(ann, bob, false), true);
        send(chat, "hi bob", false);
        await("sent", () -> shown(chat).size() == 1);
        send(chat, "hello?", false);
        await("sent", () -> shown(chat).size() == 2);
    }

    @Test
    public void chatMenuReportsBlocksAndOpensTheProfile() throws Exception {
        MatchboxUser bob = user("bob", 1, 30, 0), cyd = user("cyd", 1, 30, 0);
        MatchboxUser ann = user("ann", 2, 30, 0);
        match(cyd, ann, true);
        Match blocked = match(ann, bob, true);
        Chatting chat = chat(blocked, false);
        pick(chat, 0);
        pick(chat, 1);
        await("reports", () -> count(ParseQuery.getQuery("Reports").whereEqualTo("byUser", ann).whereEqualTo("toUser", bob)) == 2);
        await("blocked", () -> room(blocked).getParseUser("unmatchedBy") != null);
        ListView matches = matchesTab(pager().get());
        assertEquals(1, matches.getAdapter().getCount());
        assertEquals("cyd", text(matches.getAdapter().getView(0, null, matches), R.id.match_profile_name));
        pick(chat, 2);
        next(chat, Profile_watch.class);
    }

    @Test
    public void aLiveMessageNotifiesMeAndReloadsMyChatAndMatches() throws Exception {
        // Gives the notification sound a length so the shadow media player can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        MatchboxUser bob = user("bob", 1, 30, 0);
        Match match = match(bob, user("ann", 2, 30, 0), true);
        ListView matches = matchesTab(pager().get());
        Chatting mine = chat(match, false);
        // These are private fields, read to wait until the live query client exists and is
        // connected.
        Field client = ParseLiveQueryClient.Factory.class.getDeclaredField("client"), connected = ParseLiveQueryClient.class.getDeclaredField("connected");
        client.setAccessible(true);
        connected.setAccessible(true);
        await("live query", () -> get(() -> client.get(null) != null && connected.getBoolean(client.get(null))));
        // Waits a second so the subscription is in place before the message is sent.
        Thread.sleep(1000);
        Object listed = matches.getAdapter();

        // ann, made last, owns the open chat and matches list. bob now sends to her.
        as(bob);
        Chatting bobs = chat(match, false);
        send(bobs, "hi ann", false);
        await("notification", () -> notifications().length == 1);
        Notification first = notifications()[0].getNotification();
        assertEquals("bob", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hi ann", first.extras.getString(Notification.EXTRA_TEXT));
        await("chat reloaded", () -> shown(mine).contains("hi ann"));
        await("matches reloaded", () -> matches.getAdapter() != listed);
        Thread.sleep(1000);
        send(bobs, "are you there", false);
        // The second message adds a second notification and a group summary, three in all.
        await("summary", () -> notifications().length == 3);
        boolean summary = false;
        for (StatusBarNotification each : notifications()) summary |= (each.getNotification().flags & Notification.FLAG_GROUP_SUMMARY) != 0;
        assertTrue(summary);
    }

    @Test
    public void aChatPushSendsLoadMessages() {
        // Only the type "chat" is meant to turn the push into a LoadMessages broadcast.
        Intent push = new Intent(ParsePushBroadcastReceiver.ACTION_PUSH_RECEIVE)
                .putExtra(ParsePushBroadcastReceiver.KEY_PUSH_DATA, "{\"alert\":\"bob : hi\",\"type\":\"chat\"}");
        new ParseBroadcastReciver().onReceive(app, push);
        boolean sent = false;
        for (Intent each : shadowOf(app).getBroadcastIntents()) sent |= "LoadMessages".equals(each.getAction());
        assertTrue(sent);
    }

    @Test
    public void aChatMessageRecordsAPushForTheReceiver() throws Exception {
        MatchboxUser bob = user("bob", 1, 30, 0);
        // Opening the pager saves an installation tagged with the user's id.
        pager();
        String aimed = "{\"userId\":\"" + bob.getObjectId() + "\"}";
        await("installation", () -> rest("_Installation", aimed).contains(bob.getObjectId()));
        MatchboxUser ann = user("ann", 2, 30, 0);
        send(chat(match(ann, bob, true), false), "ping", false);
        // The push's query is stored as a JSON string, so it is matched by its quoted form.
        await("push", () -> rest("_PushStatus", "{\"query\":" + JSONObject.quote(aimed) + "}").contains("ann : ping"));
    }
}
