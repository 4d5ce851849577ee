/*
 * Typed wrapper over one record of the Matches table, reading and writing named fields through the
 * ParseObject key store. Setters change only the local copy until a caller saves the record.
 * MatchboxUser finds mutual matches by byUser or toUser with both liked and likedBack true, and
 * finds message requests by requestedTo and lastMessage.
 */
package com.drasalio.friendsfirst.parse;

import com.parse.ParseClassName;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Date;

@ParseClassName("Matches")
public class Match extends ParseObject {

    public ParseUser getByUser() {return getParseUser("byUser");}

    public void setByUser(ParseUser byUser) {put("byUser",byUser);}

    public ParseUser getToUser() {return getParseUser("toUser");}

    public void setToUser(ParseUser toUser) {
        put("toUser", toUser);
    }

    public String getLastMessage() {
        return getString("lastMessage");
    }

    public void setLastMessage(String lastMessage) {
        put("lastMessage", lastMessage);
    }

    /**
     * The stored key is lastUpdate, the one MatchboxUser sorts its match queries on.
     */
    public Date getLastUpdated() {
        return getDate("lastUpdate");
    }
    public void setLastUpdated(Date lastUpdate) {
        put("lastUpdate",lastUpdate);
    }

    /**
     * getBoolean gives false for an absent field, while the Boolean setters can store null.
     */
    public boolean getIsLiked() {
        return getBoolean("liked");
    }

    public void setIsLiked(Boolean liked) {
        put("liked",liked);
    }

    public boolean getIsLikedBack() {
        return getBoolean("likedBack");
    }

    public void setIsLikedBack(Boolean likedBack) {
        put("likedBack",likedBack);
    }

    public boolean getIsSuperLiked() {
        return getBoolean("superliked");
    }

    public void setIsSuperLiked(Boolean superliked) {
        put("superliked",superliked);
    }

    public boolean getIsSuperLikedBack() {
        return getBoolean("superlikedBack");
    }

    public void setIsSuperLikedBack(Boolean superlikedBack) {
        put("superlikedBack",superlikedBack);
    }

    public int getUnreadCount() {
        return getInt("unread");
    }

    public void setunreadCount(int unread) {
        put("unread", unread);
    }

    public ParseUser getUnreadBy() {
        return getParseUser("unreadBy");
    }

    public void setUnReadBy(ParseUser unreadBy) {
        put("unreadBy",unreadBy);
    }

    /**
     * Must stay equal to the annotation value, since queries in MatchboxUser name the table as
     * Matches directly.
     */
    @Override
    public String getClassName() {
        return "Matches";
    }

    public ParseUser getRequestedBy() {return getParseUser("requestedBy");}

    public void setRequestedBy(ParseUser requestedBy) {put("requestedBy",requestedBy);}

    public ParseUser getRequestedTo() {return getParseUser("requestedTo");}

    public void setRequestedTo(ParseUser requestedTo) {put("requestedTo",requestedTo);}

}
