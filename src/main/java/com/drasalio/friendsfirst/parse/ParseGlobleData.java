/*
 * Process-wide mutable statics. maxSuperLikes and maxLikes cap the per-window counts in
 * MatchboxUser.
 */
package com.drasalio.friendsfirst.parse;

import com.parse.ParseUser;

public class ParseGlobleData {
    public static Match selectedChatRoom;
    public static boolean update = false;
    public static int maxSuperLikes = 10;
    public static int maxLikes = 80;
    public static ParseUser profileViewUser;
}
