/*
 * Shows a swipeable stack of nearby candidate profiles fetched from Parse, records each swipe as a
 * row in the Matches class, and offers a one-card undo stack. onResume calls findUsers, which
 * filters users by photos, signup, visibility, gender, distance, age and earlier views, then binds
 * the results to swipeCardView through a CardsAdapter. Each fling maps left, right and top to
 * updateMatch codes 1, 2 and 3 and advances swipeUser, the index of the top card in foundUsers.
 * unDoCard puts the last swiped user on a second SwipeCardView inside undolayout, and while that
 * layout is visible the buttons and returned profile results act on it instead of the main stack.
 * updateMatch finds or creates the Match between the two users, sets its like flags, opens chat on
 * a superlike and shows the match dialog, which also requests a push through a cloud function.
 */
package com.drasalio.friendsfirst.Fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.drasalio.friendsfirst.Chatting;
import com.drasalio.friendsfirst.Profile_watch;
import com.drasalio.friendsfirst.R;
import com.drasalio.friendsfirst.parse.Match;
import com.drasalio.friendsfirst.parse.MatchboxUser;
import com.drasalio.friendsfirst.parse.ParseGlobleData;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.skyfishjy.library.RippleBackground;

import de.hdodenhof.circleimageview.CircleImageView;

import in.arjsna.swipecardlib.SwipeCardView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class FindrCardsFragment extends Fragment implements View.OnClickListener {
    /**
     * Built by findUsers over foundUsers, and replaced on every non-empty result, so it is null
     * until the first query returns with users.
     */
    private CardsAdapter arrayAdapter;
    private RippleBackground ripple1, ripple2;
    private ImageView like_oops, nope_oops;
    private SwipeCardView swipeCardView, swipeCardViewUndo;
    private ArrayList<MatchboxUser> cardList;
    /**
     * Index in foundUsers of the card now on top of the main stack. Each exit callback reads
     * foundUsers.get(swipeUser) before it increments, so the read gets the card that just left.
     * findUsers resets it to 0 when new results are bound.
     */
    private int swipeUser = 0;
    private TextView match_tv;
    private Typeface mission;
    /**
     * Backing list for undoAdapter. unDoCard appends each user it brings back, so the undo stack
     * shows entries in the order they were undone.
     */
    private ArrayList<MatchboxUser> undoUsers;
    /**
     * isLeft records which way the last card left and picks the side reverseAnimation slides in
     * from. undo_condition turns true on the first exit and is what lets unDoCard do anything.
     */
    private boolean isLeft = true, undo_condition = false;
    private ImageButton like, undo, dislike, superlike, boost;
    private RelativeLayout undolayout;
    private CardsAdapter undoAdapter;
    private ImageView centreImage;
    /**
     * User shown on the undo card. It is given to the profile screen when that card is tapped, and
     * it is passed to updateMatch when swipeUser is 0.
     */
    private MatchboxUser undoUser;
    /**
     * Read once when the fragment object is built. Its hasLikes and hasSuperLike calls decide
     * whether a right or top swipe is accepted.
     */
    private MatchboxUser currentUser = (MatchboxUser) ParseUser.getCurrentUser();
    private String TAG = "FindrCardsFragment";
    /**
     * Last item count reported by onAdapterAboutToEmpty. The like, dislike and superlike buttons
     * throw the main stack only while it is above zero. Starting at 1 lets the buttons work before
     * the first report arrives.
     */
    int empty_count = 1;
    private List<MatchboxUser> foundUsers = new ArrayList<>();
    /**
     * Set together with isSuperLike by the switch in updateMatch: code 1 sets both false, 2 sets
     * only this one true, and 3 sets both true.
     */
    boolean isLiked = false;
    boolean isSuperLike = false;
    private RelativeLayout no_matches_layout;
    /**
     * Set true only once findUsers has bound an adapter. Until then the buttons show a toast
     * instead of throwing.
     */
    private boolean didCardLoad = false;
    /**
     * Passed as the request code for the profile screen. onActivityResult switches on the result
     * code alone.
     */
    private int requestcode;

    /**
     * On Lollipop and later this sets a shared-element exit transition, so a card can animate into
     * the profile screen. It then inflates the layout, creates fresh lists and wires the buttons
     * and both stacks' listeners.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Transition transition = TransitionInflater.from(getActivity()).inflateTransition(R.transition.transition_a);
            getActivity().getWindow().setSharedElementExitTransition(transition);
        }
        View view = inflater.inflate(R.layout.fragment_findr_cards, container, false);
        cardList = new ArrayList<>();
        undoUsers = new ArrayList<>();
        intializeView(view);
        Log.d(TAG, "onCreateView: swipeUser = " + swipeUser);
        like.setOnClickListener(this);// Like Button
        dislike.setOnClickListener(this);// Dislike Button
        superlike.setOnClickListener(this);// Superlike Button
        boost.setOnClickListener(this);// Boost Button
        undo.setOnClickListener(this);// Undo Button
        // These ids name the child views in each card layout that the library fades in while a
        // card is dragged left, right or up.
        swipeCardView.setLeftImage(R.id.item_swipe_left_indicator);//set NOPE image view id
        swipeCardView.setRightImage(R.id.item_swipe_right_indicator);//set LIKE image view id
        swipeCardView.setTopImage(R.id.item_swipe_top_indicator);//set SUPERLIKE image view id
        swipeCardView.setFlingListener(new SwipeCardView.OnCardFlingListener() {
            @Override
            public void onCardExitLeft(Object dataObject) {
                // Code 1 records a dislike. foundUsers.get(swipeUser) must be read before the
                // increment, because the index still points at the card that just left.
                isLeft = true;
                undo_condition = true;
                updateMatch(1, foundUsers.get(swipeUser));
                swipeUser++;
                Log.d(TAG, "onCreateView: swipeUser swipeCard exit left = " + swipeUser);
            }

            @Override
            public void onCardExitRight(Object dataObject) {
                undo_condition = true;
                isLeft = false;
                // Without likes left, the index still advances so it stays in step with the
                // adapter, which has already dropped the card. unDoCard then brings that card back
                // on the undo stack. For example, swipeUser 2 becomes 3, and unDoCard shows
                // foundUsers.get(2).
                if (currentUser.hasLikes()) {
                    updateMatch(2, foundUsers.get(swipeUser));
                    swipeUser++;
                } else {
                    swipeUser++;
                    showEmptiLikesDialog(false);
                    unDoCard();
                }
                Log.d(TAG, "onCreateView: swipeUser swipeCard exit Right= " + swipeUser);
            }

            @Override
            public void onAdapterAboutToEmpty(int itemsInAdapter) {
                // The count is kept so the buttons can stop throwing once the stack is empty.
                // Restarting the ripples shows the searching animation behind the stack.
                empty_count = itemsInAdapter;
                swipeCardView.setVisibility(View.VISIBLE);
                ripple2.startRippleAnimation();
                ripple1.startRippleAnimation();
            }

            @Override
            public void onScroll(float scrollProgressPercent) {}

            @Override
            public void onCardExitTop(Object dataObject) {
                undo_condition = true;
                // Same pattern as a right exit, gated on superlikes. Here unDoCard runs before the
                // dialog, and the increment still comes first so swipeUser - 1 points at the
                // refused card.
                if (currentUser.hasSuperLike()) {
                    updateMatch(3, foundUsers.get(swipeUser));
                    swipeUser++;
                } else {
                    swipeUser++;
                    unDoCard();
                    showEmptiLikesDialog(true);

                }
                Log.d(TAG, "onCreateView: swipeUser swipeCard exit Top= " + swipeUser);
            }

            @Override
            public void onCardExitBottom(Object dataObject) {
            }
        });
        // A tap stores the top card's user in ParseGlobleData.profileViewUser for the profile
        // screen to read. The result code that screen returns is replayed as a swipe in
        // onActivityResult.
        swipeCardView.setOnItemClickListener(new SwipeCardView.OnItemClickListener() {
            @Override
            public void onItemClicked(int itemPosition, Object dataObject) {
                Intent intent = new Intent(getActivity(), Profile_watch.class);
                intent.putExtra("fromActivity", "fragment");
                ParseGlobleData.profileViewUser = foundUsers.get(swipeUser);
                Log.d(TAG, "onCreateView: swipeUser swipeCard Clicked = " + swipeUser);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The transition name is set on the stack view right before the options are
                    // built, so the scene animation has a named shared element to match.
                    swipeCardView.setTransitionName("profilePhoto");
                    ActivityOptionsCompat options = ActivityOptionsCompat.
                            makeSceneTransitionAnimation(getActivity(), swipeCardView, swipeCardView.getTransitionName());
                    startActivityForResult(intent, requestcode, options.toBundle());
                } else {
                    startActivityForResult(intent, requestcode);
                }
            }
        });
        swipeCardViewUndo.setOnItemClickListener(new SwipeCardView.OnItemClickListener() {
            @Override
            public void onItemClicked(int itemPosition, Object dataObject) {
                // The undo stack only opens a profile while its layout is visible. It hands over
                // undoUser rather than an entry indexed by swipeUser.
                if (undolayout.getVisibility() == View.VISIBLE) {
                    ParseGlobleData.profileViewUser = undoUser;
                    Log.d(TAG, "onCreateView: swipeUser swipeCard Clicked = " + swipeUser + "- 1");
                    Intent intent = new Intent(getActivity(), Profile_watch.class);
                    intent.putExtra("fromActivity", "fragment");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        swipeCardViewUndo.setTransitionName("profilePhoto");
                        ActivityOptionsCompat options = ActivityOptionsCompat.
                                makeSceneTransitionAnimation(getActivity(), swipeCardViewUndo, swipeCardViewUndo.getTransitionName());
                        startActivityForResult(intent, requestcode, options.toBundle());
                    } else {
                        startActivityForResult(intent, requestcode);
                    }
                }

            }
        });
        return view;
    }

    /**
     * Looks up every view the fragment drives, starts the ripple animation while cards load, and
     * loads the font later used for the match title.
     */
    private void intializeView(View view) {
        swipeCardView = (SwipeCardView) view.findViewById(R.id.card_stack_view);
        swipeCardViewUndo = (SwipeCardView) view.findViewById(R.id.card_stack_view_undo);
        ripple1 = (RippleBackground) view.findViewById(R.id.ripple1);
        ripple2 = (RippleBackground) view.findViewById(R.id.ripple2);
        ripple1.startRippleAnimation();
        ripple2.startRippleAnimation();
        like = (ImageButton) view.findViewById(R.id.like_btn1);
        undo = (ImageButton) view.findViewById(R.id.undo_btn1);
        dislike = (ImageButton) view.findViewById(R.id.dislike_btn1);
        superlike = (ImageButton) view.findViewById(R.id.superlike_btn1);
        undolayout = (RelativeLayout) view.findViewById(R.id.card_stack_view_undo_relative);
        centreImage = (ImageView) view.findViewById(R.id.centerImage2);
        boost = (ImageButton) view.findViewById(R.id.boost_btn1);
        mission = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Mission_Script.otf");
        no_matches_layout = (RelativeLayout) view.findViewById(R.id.no_matches_layout);
        // This local shadows the field, and both are read from ParseUser.getCurrentUser().
        MatchboxUser currentUser = (MatchboxUser) ParseUser.getCurrentUser();
        // Checks for a null list, an empty list and a null first entry before asking Glide for the
        // first photo's URL.
        if (currentUser.getPhotos() != null && currentUser.getPhotos().size() > 0 && currentUser.getPhotos().get(0) != null)
            Glide.with(getActivity()).load(currentUser.getPhotos().get(0).getUrl()).into(centreImage);
    }

    /**
     * Shows a dialog with a live countdown until likes, or superlikes when the flag is set, become
     * available again. The time comes from the matching expiry date on the current user.
     */
    private void showEmptiLikesDialog(boolean isSuperLike) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.likes_empty);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        ImageView centerImage = (ImageView) dialog.findViewById(R.id.image_like_empty);
        if (isSuperLike)
            centerImage.setImageResource(R.drawable.superlike_alc_dialog_fg);
        final TextView time_remaining = (TextView) dialog.findViewById(R.id.time_remaining);
        Date expiryDate;
        if (isSuperLike)
            expiryDate = currentUser.getSuperExpiryDate();
        else
            expiryDate = currentUser.getLikesExpiryDate();
        // Milliseconds from now until expiry. This becomes the CountDownTimer's total, and the
        // timer ticks every second.
        long diff = expiryDate.getTime() - new Date().getTime();

        final CountDownTimer timer = new CountDownTimer(diff, 1000) {

            public void onTick(long millisUntilFinished) {
                // Builds hours:minutes:seconds by division, without zero padding and without
                // wrapping hours at 24. For example, 3,725,000 ms gives 3725000/3600000 = 1, then
                // 62 % 60 = 2, then 3725 % 60 = 5, so the text is "1:2:5".
                time_remaining.setText(millisUntilFinished / 3600000 + ":" + millisUntilFinished / 60000 % 60 + ":" + millisUntilFinished / 1000 % 60);
            }

            public void onFinish() {

            }
        }.start();
        // Cancelling on dismiss stops onTick from writing into the closed dialog's text view.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                timer.cancel();
            }
        });

        LinearLayout bottom_linear = (LinearLayout) dialog.findViewById(R.id.bottom_linear);
        bottom_linear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls subscribe on every ProfileFragment held by the same fragment manager, then
                // closes the dialog.
                for (Fragment page : getFragmentManager().getFragments())
                    if (page instanceof ProfileFragment) ((ProfileFragment) page).subscribe();
                dialog.dismiss();
            }
        });
    }

    /**
     * Reloads candidates on every resume. When ParseGlobleData.update is set, the old list is
     * cleared and the adapter refreshed first, so stale cards go away before the query returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (ParseGlobleData.update) {
            foundUsers.clear();
            if (arrayAdapter != null)
                arrayAdapter.notifyDataSetChanged();
            findUsers();
        } else
            findUsers();
    }

    /**
     * Replays the choice made on the profile screen as a throw: result 1 throws right, 3 throws up
     * and 2 throws left. A throw fires the same fling callbacks as a finger swipe, so the Match
     * update happens there. The undo stack is targeted while it is visible because its card was
     * the one opened. Other codes are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: " + resultCode);
        switch (resultCode) {
            case 1:
                if (undolayout.getVisibility() == View.VISIBLE)
                    swipeCardViewUndo.throwRight();
                else
                    swipeCardView.throwRight();
                break;
            case 3:
                if (undolayout.getVisibility() == View.VISIBLE)
                    swipeCardViewUndo.throwTop();
                else
                    swipeCardView.throwTop();
                break;
            case 2:
                if (undolayout.getVisibility() == View.VISIBLE)
                    swipeCardViewUndo.throwLeft();
                else
                    swipeCardView.throwLeft();
                break;
            default:
                break;
        }
    }

    /**
     * Routes the four action buttons to whichever stack is in front, plus undo. The undo card
     * takes precedence over the main stack.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.like_btn1:
                if (undolayout.getVisibility() == View.VISIBLE) {
                    swipeCardView.animate().setDuration(800);
                    swipeCardViewUndo.throwRight();
                } else if (empty_count > 0) {
                    if (didCardLoad)
                        swipeCardView.throwRight();
                    else
                        Toast.makeText(getActivity(), "Cards not loaded yet!!", Toast.LENGTH_SHORT).show();

                }
                break;
            case R.id.dislike_btn1:
                if (undolayout.getVisibility() == View.VISIBLE)
                    swipeCardViewUndo.throwLeft();
                else if (empty_count > 0) {
                    if (didCardLoad)
                        swipeCardView.throwLeft();
                    else
                        Toast.makeText(getActivity(), "Cards not loaded yet!!", Toast.LENGTH_SHORT).show();

                }
                break;
            case R.id.superlike_btn1:
                if (undolayout.getVisibility() == View.VISIBLE)
                    swipeCardViewUndo.throwTop();
                else if (empty_count > 0) {
                    if (didCardLoad)
                        swipeCardView.throwTop();
                    else
                        Toast.makeText(getActivity(), "Cards not loaded yet!!", Toast.LENGTH_SHORT).show();

                }
                break;
            // callOnClick runs the plain click listener attached to the chosen stack view, if one
            // is set.
            case R.id.boost_btn1:
                if (undolayout.getVisibility() == View.VISIBLE)
                    swipeCardViewUndo.callOnClick();
                else
                    swipeCardView.callOnClick();
                break;
            case R.id.undo_btn1:
                unDoCard();
                break;
            default:
                break;
        }
    }

    /**
     * Brings back the most recently swiped user on the undo stack. After at least one exit this is
     * foundUsers.get(swipeUser - 1), the card just passed. When swipeUser is still 0 it takes
     * index 0. The user is appended to undoUsers, the undo layout is shown and rebound, it slides
     * in, and a fresh fling listener replaces the previous one.
     */
    private void unDoCard() {
        if (undo_condition) {
            if (swipeUser > 0) {
                Log.d(TAG, "onCreateView: swipeUser undoswipeCard = " + swipeUser + " - 1");
                undoUser = foundUsers.get(swipeUser - 1);
                undoUsers.add(foundUsers.get(swipeUser - 1));
            } else {
                Log.d(TAG, "onCreateView: swipeUser undoswipeCard = " + swipeUser);
                undoUser = foundUsers.get(swipeUser);
                undoUsers.add(foundUsers.get(swipeUser));
            }

            // The layout is made visible before the adapter is bound and animated, so the button
            // and tap handlers see it as in front straight away.
            undolayout.setVisibility(View.VISIBLE);
            swipeCardViewUndo.setAdapter(undoAdapter);
            undoAdapter.notifyDataSetChanged();
            reverseAnimation();
            swipeCardViewUndo.setLeftImage(R.id.item_swipe_left_indicator);//set NOPE image view id
            swipeCardViewUndo.setRightImage(R.id.item_swipe_right_indicator);//set LIKE image view id
            swipeCardViewUndo.setTopImage(R.id.item_swipe_top_indicator);//set SUPERLIKE image view id
            swipeCardViewUndo.setFlingListener(new SwipeCardView.OnCardFlingListener() {
                @Override
                public void onCardExitLeft(Object dataObject) {
                    // The layout is hidden first, so later button presses go back to the main
                    // stack. The undo listeners never change swipeUser, because the main index has
                    // already moved past this user.
                    undolayout.setVisibility(View.GONE);
                    Log.d(TAG, "onCreateView: swipeUser undoswipeCard exit Left= " + swipeUser + " - 1");
                    if (swipeUser > 0)
                    {
                        // The earlier decision on this user is redone as a dislike. swipeUser - 1
                        // is the same entry unDoCard put on the undo card when swipeUser was above
                        // zero.
                        updateMatch(1, foundUsers.get(swipeUser - 1));
                        Log.d(TAG, "onCreateView: swipeUser undoswipeCard exit Left= " + swipeUser + " - 1");
                    }
                    else
                    {
                        updateMatch(1, undoUser);
                        Log.d(TAG, "onCreateView: swipeUser undoswipeCard exit Left= " + swipeUser);
                    }
                }

                @Override
                public void onCardExitRight(Object dataObject) {
                    undolayout.setVisibility(View.GONE);

                    // Sets isLeft false, so the next undo slides in from the right side.
                    isLeft = false;
                    if (swipeUser > 0) {
                        if (currentUser.hasLikes()) {
                            updateMatch(2, foundUsers.get(swipeUser - 1));
                            Log.d(TAG, "onCreateView: swipeUser undoswipeCard exit Right= " + swipeUser + " - 1");
                        } else {
                            Log.d(TAG, "onCreateView: swipeUser undoswipeCard exit Right= " + swipeUser);
                            showEmptiLikesDialog(false);
                            // undo.callOnClick goes through onClick to unDoCard, which puts the
                            // refused card back on the undo stack after the empty-likes dialog.
                            undo.callOnClick();
                        }
                    } else {
                        if (currentUser.hasLikes()) {
                            updateMatch(2, undoUser);
                            Log.d(TAG, "onCreateView: swipeUser undoswipeCard exit Right= " + swipeUser + " - 1");
                        } else {
                            Log.d(TAG, "onCreateView: swipeUser undoswipeCard exit Right= " + swipeUser);
                            showEmptiLikesDialog(false);
                            undo.callOnClick();
                        }
                    }

                }

                @Override
                public void onAdapterAboutToEmpty(int itemsInAdapter) {
                }

                @Override
                public void onScroll(float scrollProgressPercent) {

                }

                @Override
                public void onCardExitTop(Object dataObject) {
                    // Without superlikes, unDoCard re-adds the card and the layout is forced
                    // visible again. With superlikes, the layout is hidden only after updateMatch
                    // is called.
                    Log.d(TAG, "onCreateView: swipeUser undoswipeCard exit Top= " + swipeUser + " - 1");
                    if (swipeUser > 0) {
                        if (currentUser.hasSuperLike()) {
                            updateMatch(3, foundUsers.get(swipeUser - 1));
                            undolayout.setVisibility(View.GONE);
                        } else {
                            unDoCard();
                            undolayout.setVisibility(View.VISIBLE);
                            showEmptiLikesDialog(true);
                        }
                    } else {
                        if (currentUser.hasSuperLike()) {
                            updateMatch(3, undoUser);
                            undolayout.setVisibility(View.GONE);
                        } else {
                            unDoCard();
                            undolayout.setVisibility(View.VISIBLE);
                            showEmptiLikesDialog(true);
                        }
                    }
                }

                @Override
                public void onCardExitBottom(Object dataObject) {
                }
            });
        }
    }

    /**
     * Places undolayout off the edge the card left from, at the negative boundary and tilted 45°
     * for a left exit, or the positive boundary at -45° otherwise. It then animates it back to the
     * origin, upright, over 500 ms with accelerating speed. Nothing happens while undoUser is
     * null.
     */
    void reverseAnimation() {
        if (undoUser != null) {
            if (isLeft) {
                undolayout.setX(getResources().getDimension(R.dimen.negative_boundary));
                undolayout.setRotation(45);
                undolayout.animate().setDuration(500).setInterpolator(new AccelerateInterpolator())
                        .x(0)
                        .y(0)
                        .rotation(0);
            } else {
                undolayout.setX(getResources().getDimension(R.dimen.boundary));
                undolayout.setRotation(-45);
                undolayout.animate().setDuration(500).setInterpolator(new AccelerateInterpolator())
                        .x(0)
                        .y(0)
                        .rotation(0);
            }

        }
    }

    /**
     * Builds and runs the candidate query from the current user's settings, then binds the results
     * to the main stack or shows the no-matches layout.
     */
    public void findUsers() {

        // The age window comes from birthdays: minAgeDate is now minus minAge years and maxAgeDate
        // is now minus maxAge years. With minAge 18 and maxAge 30, someone born 20 years ago falls
        // on or after the 30-year cut-off and before the 18-year one, so they match. Someone born
        // 17 years ago fails the less-than test.
        Calendar calanderMinAge = Calendar.getInstance();
        calanderMinAge.add(Calendar.YEAR, -currentUser.getMinAge());
        Date minAgeDate = calanderMinAge.getTime();

        Calendar calenderMaxAge = Calendar.getInstance();
        calenderMaxAge.add(Calendar.YEAR, -currentUser.getMaxAge());
        Date maxAgeDate = calenderMaxAge.getTime();

        ParseQuery<ParseUser> findUser = ParseUser.getQuery();
        // Candidates must have photos, a completed signup, no hidden flag, and must not be the
        // current user.
        findUser.whereExists("photos");
        findUser.whereEqualTo("signupCompleted", true);
        findUser.whereNotEqualTo("profileHidden", true);
        findUser.whereNotEqualTo("objectId", ParseUser.getCurrentUser().getObjectId());
        // An interest value of 3 skips the gender constraint, and any other value must equal the
        // candidate's gender field.
        if (currentUser.getInterestedIn() != 3)
            findUser.whereEqualTo("gender", currentUser.getInterestedIn());

        // A location unit of 1 measures the limit in kilometres, and anything else measures it in
        // miles, both around the current user's location.
        if (currentUser.getLocationUnit() == 1) {
            findUser.whereWithinKilometers("location", currentUser.getLocation(), currentUser.getlocationLimit());
        } else {
            findUser.whereWithinMiles("location", currentUser.getLocation(), currentUser.getlocationLimit());
        }
        if (currentUser.getInterestedIn() != 3)
            findUser.whereEqualTo("gender", currentUser.getInterestedIn());
        findUser.whereGreaterThanOrEqualTo("birthday", maxAgeDate);
        findUser.whereLessThan("birthday", minAgeDate);
        // Leaves out users already swiped. updateMatch adds each swiped id to viewedUsers, so once
        // saved, those users drop out of later queries.
        if (currentUser.getViewedUser() != null)
            findUser.whereNotContainedIn("objectId", currentUser.getViewedUser());
        findUser.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> objects, ParseException e) {
                if (e == null) {
                    // An empty result shows the no-matches layout and leaves any existing adapter
                    // and index alone.
                    if (objects != null && objects.size() > 0) {
                        cardList.clear();
                        foundUsers.clear();
                        // Resetting to 0 keeps the index in step with the new adapter, whose first
                        // card is foundUsers.get(0).
                        swipeUser = 0;
                        for (ParseUser user : objects) {
                            foundUsers.add((MatchboxUser) user);
                        }
                        // Drops any null entries so the adapter and index lookups see only real
                        // users.
                        foundUsers.removeAll(Collections.singleton(null));
                        arrayAdapter = new CardsAdapter(getActivity(), foundUsers);
                        swipeCardView.setAdapter(arrayAdapter);
                        arrayAdapter.notifyDataSetChanged();
                        didCardLoad = true;
                        // unDoCard binds this adapter, so it is created here alongside the main
                        // one.
                        undoAdapter = new CardsAdapter(getActivity(), undoUsers);
                        swipeCardView.setVisibility(View.VISIBLE);
                        ripple2.stopRippleAnimation();
                        ripple1.stopRippleAnimation();
                    } else {
                        centreImage.setVisibility(View.GONE);
                        no_matches_layout.setVisibility(View.VISIBLE);
                        ripple2.stopRippleAnimation();
                        ripple1.stopRippleAnimation();
                    }
                } else {
                    // On a query error the ripples stop and the message is shown as a toast. The
                    // previous cards stay in place.
                    Log.d(TAG, "done: " + e.getLocalizedMessage());
                    ripple2.stopRippleAnimation();
                    ripple1.stopRippleAnimation();
                    Toast.makeText(getActivity(), "" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Code 1 is a dislike, 2 a like and 3 a superlike. The swipe is charged and the user marked
     * viewed on the local current user, to be saved by the later saveInBackground calls. It then
     * looks up the Match between the two users and updates or creates it.
     */
    public void updateMatch(int liked, final ParseUser forUser) {
        currentUser.increment("freeSwipes", -1);
        // addUnique keeps the id once, even though the later branches add it again.
        currentUser.addUnique("viewedUsers", forUser.getObjectId());
        switch (liked) {
            case 1:
                isLiked = false;
                isSuperLike = false;
                break;
            case 2:
                isLiked = true;
                isSuperLike = false;
                break;

            case 3:
                isLiked = true;
                isSuperLike = true;
                break;

            default:
                break;
        }
        // Final local copies let the async callbacks see this call's choice, even if another swipe
        // changes the fields before the query returns.
        final boolean isLiked = this.isLiked, isSuperLike = this.isSuperLike;
        // Both byUser and toUser are limited to the pair, so a row matches whichever of the two
        // started it.
        ParseQuery<Match> query = ParseQuery.getQuery("Matches");
        List<ParseUser> ids = new ArrayList<ParseUser>();
        ids.add(currentUser);
        ids.add(forUser);
        query.whereContainedIn("byUser", ids);
        query.whereContainedIn("toUser", ids);
        query.include("byUser");
        query.include("toUser");
        query.findInBackground(new FindCallback<Match>() {
            @Override
            public void done(List<Match> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() > 0) {
                        // Only the last row returned is updated.
                        final Match matchObj = objects.get(objects.size() - 1);
                        // When the current user started the row, the liked and superliked flags
                        // are theirs. A superlike opens chat in one-message mode. A plain like
                        // shows the match dialog only if the other side had already liked back.
                        if (matchObj.getByUser().getObjectId()
                                .equals(currentUser.getObjectId())) {
                            matchObj.setIsLiked(isLiked);
                            matchObj.setIsSuperLiked(isSuperLike);
                            boolean willShowSuperlike = false;
                            if (isSuperLike) {
                                willShowSuperlike = true;
                                Intent onemessage = new Intent(getActivity(),
                                        Chatting.class);
                                onemessage.putExtra("oneMessage", true);
                                startActivity(onemessage);
                                ParseGlobleData.selectedChatRoom = matchObj;
                            }
                            if (isLiked && !willShowSuperlike
                                    && matchObj.getIsLikedBack()) {
                                showMatchedDialog(
                                        (MatchboxUser) matchObj.getToUser(),
                                        false, matchObj);
                            }
                        }

                        // When the other user started the row, the current user's answer goes into
                        // the liked-back flags, and a match needs the starter's liked flag.
                        if (matchObj.getToUser().getObjectId()
                                .equals(currentUser.getObjectId())) {
                            matchObj.setIsLikedBack(isLiked);
                            matchObj.setIsSuperLikedBack(isSuperLike);
                            boolean willShowSuperlike = false;
                            if (isSuperLike) {
                                willShowSuperlike = true;
                                Intent onemessage = new Intent(getActivity(),
                                        Chatting.class);
                                onemessage.putExtra("oneMessage", true);
                                startActivity(onemessage);
                                ParseGlobleData.selectedChatRoom = matchObj;
                            }
                            if (isLiked && !willShowSuperlike
                                    && matchObj.getIsLiked()) {
                                showMatchedDialog(
                                        (MatchboxUser) matchObj.getByUser(),
                                        false, matchObj);
                            }
                        }
                        // Clears the unmatch fields so a renewed like reopens the pairing.
                        matchObj.remove("unmatchedBy");
                        matchObj.remove("unmatchedId");
                        // On a superlike the row is rewritten so the current user becomes byUser
                        // and the swiped user becomes toUser.
                        if (isSuperLike) {
                            matchObj.setByUser(currentUser);
                            matchObj.setToUser(forUser);
                        }
                        matchObj.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                Log.d(TAG, "done: ", e);
                            }
                        });

                        if (isSuperLike)
                            currentUser.addUnique("superlikedUsers",
                                    forUser.getObjectId());
                        currentUser.addUnique("viewedUsers",
                                forUser.getObjectId());
                        currentUser.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                            }
                        });
                    } else {
                        // With no row yet, a new Match is created with the liked flag, an empty
                        // last message, the current time, zero unread and the current user as
                        // unreadBy. Requester and target are set from this swipe.
                        final Match match = new Match();
                        match.put("byUser", currentUser);
                        match.put("toUser", forUser);
                        match.put("liked", isLiked);
                        match.put("lastMessage", "");
                        match.put("lastUpdate", new Date());
                        match.put("unread", 0);
                        match.put("unreadBy", ParseUser.getCurrentUser());
                        match.setRequestedBy(currentUser);
                        match.setRequestedTo(forUser);
                        match.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                // The superlike and viewed ids are added, and chat opened, only
                                // after the Match saves. A failed save is logged.
                                if (e == null) {
                                    if (isSuperLike) {
                                        currentUser.addUnique("superlikedUsers",
                                                forUser.getObjectId());
                                        Intent onemessage = new Intent(getActivity(), Chatting.class);
                                        onemessage.putExtra("oneMessage", true);
                                        startActivity(onemessage);
                                        ParseGlobleData.selectedChatRoom = match;
                                    }
                                    currentUser.addUnique("viewedUsers",
                                            forUser.getObjectId());
                                    currentUser
                                            .saveInBackground(new SaveCallback() {
                                                @Override
                                                public void done(
                                                        ParseException e) {
                                                    Log.d(TAG, "Saving match 3",
                                                            e);
                                                }
                                            });
                                } else {
                                    Log.d(TAG, "done: Error " + e.getLocalizedMessage());
                                }
                            }
                        });

                    }
                } else {
                    // A failed lookup is logged and toasted, and no Match is written.
                    Log.d(TAG, "Error: " + e.getMessage());
                    Toast.makeText(getActivity(), "" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    /**
     * Fills the match dialog with the other user's name and both users' first photos, and shows a
     * star when superliked. It wires keep swiping to close the dialog and send message to open
     * chat with this Match. After showing it, the dialog asks the messagePush cloud function to
     * notify the other user.
     */
    void showMatchedDialog(final MatchboxUser forUser, boolean superliked,
                           final Match forMatch) {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_match);
        match_tv = (TextView) dialog.findViewById(R.id.match_tv);
        match_tv.setTypeface(mission);
        TextView belowtext_tv = (TextView) dialog
                .findViewById(R.id.belowtext_tv);
        belowtext_tv.setText("You and " + forUser.getName()
                + " liked each other.");
        CircleImageView currentUser = (CircleImageView) dialog
                .findViewById(R.id.currentUser);
        CircleImageView likedUser = (CircleImageView) dialog
                .findViewById(R.id.likedUser);
        // Reads index 0 of the current user's photos list without a check. The other user's photo
        // comes from a profile that findUsers required to have photos.
        ParseFile currentUserPhoto = (ParseFile) ParseUser.getCurrentUser()
                .getList("photos").get(0);
        ParseFile likedUserPhoto = forUser.getPhotos().get(0);
        Glide.with(getActivity())
                .load(currentUserPhoto.getUrl()).into(currentUser);
        Glide.with(getActivity())
                .load(likedUserPhoto.getUrl()).into(likedUser);

        if (superliked) {
            View iv = dialog
                    .findViewById(R.id.star_imageview);
            iv.setVisibility(View.VISIBLE);
        }

        RelativeLayout sendMessage = (RelativeLayout) dialog
                .findViewById(R.id.send_msg_btn);
        RelativeLayout keep_swiping_btn = (RelativeLayout) dialog
                .findViewById(R.id.keep_swiping_btn);

        keep_swiping_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        sendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(),
                        Chatting.class));
                ParseGlobleData.selectedChatRoom = forMatch;
                dialog.dismiss();
            }
        });
        // A transparent window background lets the dialog layout's own shape show.
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(getResources().getColor(R.color.transparent)));
        dialog.show();
        // The payload names the recipient by userId and marks the push type as a match, with alert
        // text, a badge increment and a sound file.
        HashMap<String, Object> pushData = new HashMap<String, Object>();
        pushData.put("alert", "Woot! You've have a new match");
        pushData.put("userId", forUser.getObjectId());
        pushData.put("badge", "Increment");
        pushData.put("sound", "notification.mp3");
        pushData.put("type", "match");
        ParseCloud.callFunctionInBackground("messagePush", pushData, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if (e == null) {
                    Log.d(TAG, "done: Success");
                } else {
                    Log.d(TAG, "done: " + e);
                }
            }
        });

    }

}
