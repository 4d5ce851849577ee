/*
 * Shows the subscription offer as a dialog. A pager of feature slides with a circle indicator sits
 * above four price labels and four buy buttons. Each buy button calls the matching ClickFunctions
 * method and then dismisses the dialog. Prices are read only while the view is being built, so
 * setSubsPrices must be called before the dialog is shown, and setClickFunctions before any button
 * is tapped.
 */
package com.drasalio.friendsfirst.Fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drasalio.friendsfirst.R;

import java.util.ArrayList;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

public class Get_finder_plus extends DialogFragment implements View.OnClickListener{


    /**
     * The slide images and captions are parallel arrays matched by index. The slide count comes
     * from mResources, so text needs at least as many entries.
     */
    int mResources[]= {R.drawable.friendsfirstbig, R.drawable.lovebirds_chat_matches, R.drawable.location, R.drawable.rewind, R.drawable.hide};
    String text[] = {"Unlimited Likes everyday", "No of one message everyday", "Change your location to anywhere","Rewind last swipe", "Never see ads again"};

    ViewPager viewPager;

    CircleIndicator indicator;

    CustomPagerAdapter adapter;
    TextView month_buy, threemonths_buy, sixmonths_buy, year_buy;

    /**
     * Stays empty unless setSubsPrices is called, and then the price labels keep whatever text the
     * layout gives them.
     */
    List<String> subsPrices = new ArrayList<>();

    TextView oneyear_price;
    TextView onemonth_price;
    TextView sixmonths_price;
    TextView threemonths_price;

    /**
     * Takes effect only if called before onCreateView, because the labels are filled once in
     * initialiseView and never refreshed.
     */
    public void setSubsPrices(List<String> subsPrices) {
        this.subsPrices = subsPrices;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    /**
     * Lets the host decide what each tier's button does. The dialog only reports which button was
     * tapped.
     */
    public interface ClickFunctions {

        void monthCliked();
        void threeMonthsClicked();
        void sixMonthsClicked();
        void yearClicked();
    }


    ClickFunctions clickFunctions;

    public void setClickFunctions(ClickFunctions clickFunctions) {
        this.clickFunctions = clickFunctions;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with no parent, so the dialog window supplies the layout parameters.
        View view = inflater.inflate(R.layout.dialog_get_plus,null);

        initialiseView(view);



        adapter = new CustomPagerAdapter(getActivity());
        viewPager.setAdapter(adapter);
        indicator.setViewPager(viewPager);

        // Removes the window's title bar and clears its background, so only the inflated layout's
        // own background is drawn.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        return view;
    }

    private void initialiseView(View view) {

        viewPager = view.findViewById(R.id.get_plus_viewpager);
        indicator = view.findViewById(R.id.indicator_getplus);
        month_buy = view.findViewById(R.id.month_buy);
        threemonths_buy = view.findViewById(R.id.threemonths_buy);
        sixmonths_buy = view.findViewById(R.id.sixmonths_buy);
        year_buy = view.findViewById(R.id.year_buy);
        onemonth_price = view.findViewById(R.id.onemonth_price);
        threemonths_price = view.findViewById(R.id.threemonths_price);
        sixmonths_price = view.findViewById(R.id.sixmonths_price);
        oneyear_price = view.findViewById(R.id.oneyear_price);

        month_buy.setOnClickListener(this);
        threemonths_buy.setOnClickListener(this);
        sixmonths_buy.setOnClickListener(this);
        year_buy.setOnClickListener(this);



        // A null or empty list leaves every label untouched. Indexes past 3 match no case and are
        // ignored, and a two-entry list fills only the month and year labels.
        if (subsPrices != null && subsPrices.size()>0){

            Log.d("InApp", "initialiseView: " + subsPrices);
            for (int i = 0; i < subsPrices.size(); i++){
                // prices arrive in the order: month, year, six months, three months
                switch (i){

                    case 0:
                        onemonth_price.setText(subsPrices.get(i));
                        break;
                    case 1:
                        oneyear_price.setText(subsPrices.get(i));
                        break;
                    case 2:
                        sixmonths_price.setText(subsPrices.get(i));
                        break;
                    case 3:
                        threemonths_price.setText(subsPrices.get(i));
                        break;
                }
            }
        }


    }

    @Override
    public void onClick(View v) {
        // Dispatches on the tapped view's id. Every branch calls its callback first and then
        // closes the dialog.
        switch (v.getId()){

            case R.id.month_buy:
                clickFunctions.monthCliked();
                dismiss();
                break;

            case R.id.threemonths_buy:
                clickFunctions.threeMonthsClicked();
                dismiss();
                break;

            case R.id.sixmonths_buy:
                clickFunctions.sixMonthsClicked();
                dismiss();
                break;

            case R.id.year_buy:
                clickFunctions.yearClicked();
                dismiss();
                break;
        }
    }

    /**
     * Pages through the feature slides. Each page is inflated from pager_item_dialog and filled
     * with the image and caption at its position.
     */
    class CustomPagerAdapter extends PagerAdapter {

        Context mContext;
        LayoutInflater mLayoutInflater;

        public CustomPagerAdapter(Context context) {
            mContext = context;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mResources.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so identity comparison is
            // enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = mLayoutInflater.inflate(R.layout.pager_item_dialog, container, false);

            ImageView imageView = itemView.findViewById(R.id.pager_image);
            imageView.setImageResource(mResources[position]);

            // The page has to be added to the container before it is returned, or the pager would
            // have nothing to display for that position.
            container.addView(itemView);

            TextView feature_text = itemView.findViewById(R.id.feature_text);
            feature_text.setText(text[position]);


            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The cast requires pager_item_dialog's root view to be a RelativeLayout.
            container.removeView((RelativeLayout) object);
        }



    }
}
