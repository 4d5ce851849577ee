// Stand-in for arjsna's swipecardlib SwipeCardView: a small card stack showing an adapter's cards from its position on (a new adapter from its first card), thrown by code.
package in.arjsna.swipecardlib;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.FrameLayout;

public class SwipeCardView extends FrameLayout {

    public interface OnCardFlingListener {
        void onCardExitLeft(Object dataObject);

        void onCardExitRight(Object dataObject);

        void onAdapterAboutToEmpty(int itemsInAdapter);

        void onScroll(float scrollProgressPercent);

        void onCardExitTop(Object dataObject);

        void onCardExitBottom(Object dataObject);
    }

    public interface OnItemClickListener {
        void onItemClicked(int itemPosition, Object dataObject);
    }

    private Adapter adapter;
    private int position, leftImage, rightImage, topImage;
    private OnCardFlingListener flingListener;
    private OnItemClickListener clickListener;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            showCards();
        }

        @Override
        public void onInvalidated() {
            showCards();
        }
    };

    public SwipeCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hasCard()) clickListener.onItemClicked(position, adapter.getItem(position));
            }
        });
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
        if (adapter != this.adapter) position = 0;
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        showCards();
    }

    public void setFlingListener(OnCardFlingListener listener) {
        flingListener = listener;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    public void setLeftImage(int id) {
        leftImage = id;
    }

    public void setRightImage(int id) {
        rightImage = id;
    }

    public void setTopImage(int id) {
        topImage = id;
    }

    public void throwLeft() {
        throwCard(leftImage, 0);
    }

    public void throwRight() {
        throwCard(rightImage, 1);
    }

    public void throwTop() {
        throwCard(topImage, 2);
    }

    private boolean hasCard() {
        return adapter != null && position < adapter.getCount();
    }

    private void showCards() {
        removeAllViews();
        for (int i = Math.min(position + 2, adapter.getCount()) - 1; i >= position; i--) {
            View card = adapter.getView(i, null, this);
            for (int id : new int[]{leftImage, rightImage, topImage}) {
                View indicator = card.findViewById(id);
                if (indicator != null) indicator.setAlpha(0);
            }
            addView(card);
        }
    }

    /**
     * Cards move only when code calls a throw method. This stub handles no touches, so onScroll
     * and onCardExitBottom are never called. The library's view lets the user drag cards and
     * reports the drag through onScroll.
     */
    private void throwCard(int indicatorId, int direction) {
        if (!hasCard()) return;
        View indicator = getChildAt(getChildCount() - 1).findViewById(indicatorId);
        if (indicator != null) indicator.setAlpha(1);
        Object item = adapter.getItem(position);
        position++;
        showCards();
        if (direction == 0) flingListener.onCardExitLeft(item);
        else if (direction == 1) flingListener.onCardExitRight(item);
        else flingListener.onCardExitTop(item);
        int left = adapter.getCount() - position;
        if (left < 3) flingListener.onAdapterAboutToEmpty(left);
    }
}
