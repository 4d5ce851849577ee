/*
 * Typed wrapper over the Parse _User record: getters and setters map profile data, discovery
 * settings, subscription dates and like counters to named fields, and setters change only the
 * local copy until a save. On top of these fields it derives an age from the birthday, decides
 * whether a plus subscription is active, and rations likes and super likes in 12-hour windows,
 * queuing the counters with saveEventually. Two background queries fill allMatches and oneMessges.
 * Both lists are replaced inside callbacks, so readers see the old contents until those callbacks
 * run.
 */
package com.drasalio.friendsfirst.parse;

import android.util.Log;

import com.drasalio.friendsfirst.PagerActivity;
import com.parse.FindCallback;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseGeoPoint;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@ParseClassName("_User")
public class MatchboxUser extends ParseUser {

    /**
     * On a successful getAllMatches the current list is cleared and the field then points at the
     * result list, so a reference taken earlier ends up empty rather than updated.
     */
    public List<Match> allMatches = new ArrayList<Match>();
    /**
     * Replaced wholesale by the result of getOneMessages, and empty until that callback runs.
     */
    public List<Match> oneMessges = new ArrayList<Match>();
    private String TAG = "MatchboxUser";

    public String getName() {
        return getString("name");
    }

    public void setName(String name) {
        put("name", name);
    }

    public String getAbout() {
        return getString("about");
    }

    public void setAbout(String about) {
        put("about", about);
    }

    public List<ParseFile> getPhotos() {
        return getList("photos");
    }

    public void setPhotos(List<ParseFile> photos) {
        put("photos", photos);
    }

    public String getFbId() {
        return getString("fbId");
    }

    public void setFbId(String fbId) {
        put("fbId", fbId);
    }

    public int getGender() {
        return getInt("gender");
    }

    public void setGender(int gender) {
        put("gender", gender);
    }

    public boolean getProfileHidden() {
        return getBoolean("profileHidden");
    }

    public void setProfileHidden(boolean profileHidden) {
        put("profileHidden", profileHidden);
    }

    public boolean getNotification() {
        return getBoolean("notification");
    }

    public void setNotification(boolean notification) {
        put("notification", notification);
    }

    public boolean getSignupCompleted() {
        return getBoolean("signupCompleted");
    }

    public void setSignupCompleted(boolean signupCompleted) {
        put("signupCompleted", signupCompleted);
    }

    public Date getBirthday() {
        return getDate("birthday");
    }

    public void setBirthday(Date birthday) {
        put("birthday", birthday);
    }

    public Date getLikesExpiryDate() {
        return getDate("likesExpiryDate");
    }

    public void setLikesExpiryDate(Date plusExpiryDate) {
        put("likesExpiryDate", plusExpiryDate) ;
    }

    public Date getSuperExpiryDate() {
        return getDate("superExpiryDate");
    }

    public void setSuperExpiryDate(Date plusExpiryDate) {
        put("superExpiryDate",plusExpiryDate) ;
    }

    public Date getPlusExpiryDate() {
        return getDate("plusExpiryDate");
    }

    public void setPlusExpiryDate(Date plusExpiryDate) {
        put("plusExpiryDate",plusExpiryDate) ;
    }

    public int getLocationUnit() {
        return getInt("locationUnit");
    }

    public void setLocationUnit(int locationUnit) {
        put("locationUnit", locationUnit);
    }

    public int getlocationLimit() {
        return getInt("locationLimit");
    }

    public void setlocationLimit(int locationLimit) {
        put("locationLimit",locationLimit);
    }

    public int getMaxAge() {
        return getInt("maxAge");
    }

    public void setMaxAge(int maxAge) {
        put("maxAge",maxAge);
    }

    public int getMinAge() {
        return getInt("minAge");
    }

    public void setMinAge(int minAge) {
        put("minAge",minAge);
    }

    public ParseGeoPoint getLocation() {
        return getParseGeoPoint("location");
    }

    public void setLocation(ParseGeoPoint location) {
        put("location",location);
    }

    public int getInterestedIn() {
        return getInt("interestedIn");
    }

    public void setInterestedIn(int interestedIn) {
        put("interestedIn",interestedIn);
    }

    public String getJob() {
        return getString("job");
    }

    public void setJob(String job) {
        put("job",job);
    }

    public String getCollege() {
        return getString("college");
    }

    public void setCollege(String college) {
        put("college", college);
    }

    public String getEmployer() {
        return getString("employer");
    }

    public void setEmployer(String employer) {
        put("employer",employer);
    }

    public List<String> getInterests() {
        return getList("interests");
    }

    public void setInterests(List<String> interests) {
        put("interests",interests);
    }

    public List<String> getViewedUser() {return  getList("viewedUsers"); }

    public void setViewedUser(List<String> viewedUser) {  put("viewedUsers",viewedUser); }

    public List<String> getSuperLikedUser() {
        Log.d(TAG, "getSuperLikedUser: " + getList("superlikedUsers"));
        return  getList("superlikedUsers");
    }

    public void setiLikedOnly(boolean iLikedOnly) {
        put("iLikedOnly",iLikedOnly);
    }

    public boolean getiLikedOnly() {
        return getBoolean("iLikedOnly");
    }

    public void setshowMostActive(boolean showMostActive) {
        put("showMostActive",showMostActive);
    }

    public boolean getshowMostActive() {
        return getBoolean("showMostActive");
    }

    public void sethideDistance(boolean hideDistance) {
        put("hideDistance",hideDistance);
    }

    public boolean gethideDistance() {
        return getBoolean("hideDistance");
    }

    public void sethideAge(boolean hideAge) {
        put("hideAge",hideAge);
    }

    public boolean gethideAge() {
        return getBoolean("hideAge");
    }

    public Date getLastActive() {
        return getDate("lastActive");
    }

    /**
     * Counts whole years from the stored birthday to today and returns 0 when no birthday is set.
     * Month and day decide whether this year's birthday has passed, and the time of day is
     * ignored.
     */
    public int getAge(){
        Date birthDay = getDate("birthday");
        if (birthDay == null) return 0;
        Calendar dob = Calendar.getInstance();
        Calendar today = Calendar.getInstance();

        Log.d(TAG, "getAge: 1 " + birthDay.getYear());
        // Date.getYear counts from 1900, so 100 becomes 2000. Month and day come from the
        // deprecated Date getters in the device time zone.
        dob.set(birthDay.getYear()+1900, birthDay.getMonth(),birthDay.getDate());
        Log.d(TAG, "getAge: 2 " + dob.get(Calendar.YEAR));
        int age = today.get(Calendar.YEAR) - dob.get(Calendar.YEAR);
        // Suppose the birthday is day 20 of a month and today is day 19 of that same month, 24
        // years later. The year difference gives 24, the months are equal and 19 < 20, so the
        // result drops to 23.
        if (today.get(Calendar.MONTH) < dob.get(Calendar.MONTH)
                || (today.get(Calendar.MONTH) == dob.get(Calendar.MONTH)
                && today.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age;
    }

    /**
     * Loads the signed-in user's live mutual matches in the background and returns nothing. Both
     * sub-queries filter on ParseUser.getCurrentUser(), not on this object. The results arrive
     * through allMatches and PagerActivity.setUpLiveQuery.
     */
    public void getAllMatches(final PagerActivity context) {
        Log.d(TAG, "getAllMatches: ");
        ParseQuery<Match> q1 = ParseQuery.getQuery("Matches");
        q1.whereEqualTo("byUser", ParseUser.getCurrentUser());

        ParseQuery<Match> q2 = ParseQuery.getQuery("Matches");
        q2.whereEqualTo("toUser", ParseUser.getCurrentUser());

        List<ParseQuery<Match>> quer = new ArrayList<ParseQuery<Match>>();
        quer.add(q1);
        quer.add(q2);

        // The or covers matches made in either direction. The constraints added afterwards apply
        // to the combined query, so each result has liked and likedBack both true, has no
        // unmatchedBy, and comes oldest lastUpdate first.
        ParseQuery<Match> allUserQuery = ParseQuery.or(quer);
        allUserQuery.whereEqualTo("liked", true);
        allUserQuery.whereEqualTo("likedBack", true);
        allUserQuery.whereDoesNotExist("unmatchedBy");
        allUserQuery.orderByAscending("lastUpdate");

        allUserQuery.findInBackground(new FindCallback<Match>() {
            @Override
            public void done(List<Match > objects, ParseException e) {
                // On an error, or when the result list is null, allMatches keeps its value and
                // setUpLiveQuery is not called.
                if (e == null) {
                    if (objects != null) {
                        Log.d(TAG, "done: " + objects);
                            allMatches.clear();
                            allMatches = objects;
                            List<String> matchName = new ArrayList<String>();
                            for (Match match : allMatches) {
                                matchName.add(match.getObjectId());
                            }
                            Log.d(TAG, "getAllMatches: " + matchName.size());
                            // The activity gets one object id per match in query order, and gets
                            // an empty list when there are no matches.
                            context.setUpLiveQuery(matchName);
                    }
                } else {
                    Log.d(TAG, "done: " + e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * The cast works only when the Parse SDK builds the current _User as this registered subclass.
     * With no signed-in user the result is null.
     */
    public static MatchboxUser getCurrentUser() {
        return (MatchboxUser) ParseUser.getCurrentUser();
    }

    /**
     * True only when plusExpiryDate is set and strictly later than the device's current time.
     */
    public boolean isPlusUser() {
        boolean plusUser = false;
        if (getPlusExpiryDate() != null) {
            Date today = new Date();
            Date expiryDate = getPlusExpiryDate();
            if (expiryDate.after(today)) {
                plusUser = true;
            }
        }
        return plusUser;
    }

    /**
     * Asks for one super like and consumes it when granted, so call it only when a super like is
     * really sent. A missing or expired window starts a new 12-hour window with a count of 1 and
     * returns true for any user. Inside a running window only plus users can continue, up to
     * ParseGlobleData.maxSuperLikes. With a limit of 10, a count of 9 becomes 10 and returns true,
     * and the next call returns false. A non-plus user always gets false inside the window.
     */
    public boolean hasSuperLike() {

        Calendar calender = Calendar.getInstance();
        // This end time is used only when a new window starts.
        calender.add(Calendar.HOUR, 12);
        if (getSuperExpiryDate() != null) {
            if (getSuperExpiryDate().after(new Date())) {
                Log.d(TAG, "hasSuperLike: 1");
                if (isPlusUser()) {
                    int userSuperCount = getSuperlikes();
                    Log.d(TAG, "hasSuperLike: 3 " + userSuperCount);
                    if (userSuperCount < ParseGlobleData.maxSuperLikes) {
                        Log.d(TAG, "hasSuperLike: 4");
                        setSuperlikes(getSuperlikes() + 1);
                        this.saveEventually();
                        return true;
                    }
                }
            }else {
                Log.d(TAG, "hasSuperLike: 2");
                setSuperExpiryDate(calender.getTime());
                setSuperlikes(1);
                this.saveEventually();
                return true;
            }
        }else {
            Log.d(TAG, "hasSuperLike: 5");
            setSuperExpiryDate(calender.getTime());
            setSuperlikes(1);
            this.saveEventually();
            return true;
        }

        // Reached by non-plus users inside a window and by plus users at the limit. Nothing is
        // changed or saved.
        return false;
    }

    /**
     * Uses the same 12-hour window scheme, but plus users pass inside a window without being
     * counted. Non-plus users are counted against ParseGlobleData.maxLikes: with 80, a count of 79
     * becomes 80 and returns true, and the next call returns false until the window expires.
     * Starting a window always records the call as the first like.
     */
    public boolean hasLikes() {
        Calendar calender = Calendar.getInstance();
        calender.add(Calendar.HOUR, 12);
        if (getLikesExpiryDate() != null) {
            if (getLikesExpiryDate().after(new Date())) {
                if (!isPlusUser()) {
                    if (getTodayslikes() < ParseGlobleData.maxLikes) {
                        setTodayslikes(getTodayslikes() + 1);
                        this.saveEventually();
                    }else {
                        return false;
                    }
                }
            }else {
                setLikesExpiryDate(calender.getTime());
                setTodayslikes(1);
                this.saveEventually();
            }
        }else {
            setLikesExpiryDate(calender.getTime());
            setTodayslikes(1);
            this.saveEventually();
        }
        return true;
    }

    public void setSuperlikes(int superlikes) {
        put("superlikes",superlikes);
    }

    public int getSuperlikes() {
        return getInt("superlikes");
    }

    public void setTodayslikes(int todaysLikes) {
        put("todaysLikes",todaysLikes);
    }

    public int getTodayslikes() {
        return getInt("todaysLikes");
    }

    /**
     * Loads message requests sent to this user, newest lastUpdate first: records with a non-empty
     * lastMessage, this user as requestedTo, likedBack not true and no unmatchedBy. Including
     * byUser brings each sender's fields along with the record. On an error oneMessges keeps its
     * previous list.
     */
    public void getOneMessages() {
        ParseQuery<Match> query = ParseQuery.getQuery("Matches");
        query.whereNotEqualTo("lastMessage", "");
        query.whereEqualTo("requestedTo", this);
        query.whereNotEqualTo("likedBack", true);
        query.addDescendingOrder("lastUpdate");
        query.whereDoesNotExist("unmatchedBy");
        query.include("byUser");
        query.findInBackground(new FindCallback<Match>() {
            @Override
            public void done(List<Match> objects, ParseException e) {
                Log.d(TAG, "done: OneMessage " + objects + " " + e);
                if (e == null) {
                        oneMessges = objects;
                } else {
                    Log.d(TAG, "done: OneMessage" + e.getLocalizedMessage());
                }
            }
        });
    }
}
