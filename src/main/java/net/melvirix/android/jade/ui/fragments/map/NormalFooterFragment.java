/*
 * Shows a horizontally scrolling, snapping row of cards, one per map point. It reports to the
 * hosting activity which card has settled in view, when a card's continue button is pressed, and
 * the height the row takes up. The host must implement Callback, which onAttach checks; before
 * attach and after detach a no-op callback takes the events. show() replaces the list that the
 * fragment and its adapter share and scrolls to a start position. The snap helper reports every
 * snapped adapter position, and the fragment passes a point on only when that position differs
 * from the last one it reported.
 */
package net.melvirix.android.jade.ui.fragments.map;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.MapPoint;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.Tag;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.MarkdownUtils;

public class NormalFooterFragment extends Fragment {
    private static final String TAG = NormalFooterFragment.class.getSimpleName();
    /**
     * Starts as the no-op sDummyCallback, so layout or snap events that fire before onAttach or
     * after onDetach never meet a null callback.
     */
    protected Callback mCallback = sDummyCallback;

    private PointCardAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private ViewGroup mContainer;
    private CustomLinearSnapHelper mSnapHelper;

    private List<MapPoint> mPoints;

    /**
     * Index of the last point passed to onFooterPointChanged; -1 means none yet, so the first real
     * snap is always reported.
     */
    private int mPosition = -1;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Fails at attach time instead of later, when the first footer event would be delivered.
        if (!(context instanceof Callback)) {
            throw new ClassCastException("Activity must implement fragment's callback.");
        }
        mCallback = (Callback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Goes back to the no-op callback so listeners that still fire do not reach the detached
        // activity.
        mCallback = sDummyCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter belongs to the fragment, not to the view; onViewCreated only attaches it to
        // the RecyclerView it finds there.
        mAdapter = new PointCardAdapter(getActivity(), new ArrayList<>());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_normal_footer, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Fires on every layout change of the whole fragment view and sends the card row's
                // height as the bottom value; top, left and right are always 0.
                mCallback.onFooterSizeChanged(0, 0, 0, mRecyclerView.getHeight());
            }
        });

        mContainer = (CoordinatorLayout) view.findViewById(R.id.container);
        mRecyclerView = mContainer.findViewById(android.R.id.list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(llm);

        mSnapHelper = new CustomLinearSnapHelper();
        // findSnapView may be called many times while the list settles, so this listener drops
        // repeats. Example: snaps at 2, 2, 3 give one callback for point 2 and then one for point
        // 3.
        mSnapHelper.mSnapListener = (position) -> {
            // Alert base activity
            MapPoint p = null;
            if (position != -1 && position != mPosition) {
                mPosition = position;
                // With an empty list the position goes back to -1, so the first snap after the
                // list fills is reported again.
                if (mPoints.size() != 0) {
                    p = mPoints.get(position);
                } else {
                    mPosition = -1;
                }
            }

            if (p != null) {
                mCallback.onFooterPointChanged(p);
            }
        };

        mSnapHelper.attachToRecyclerView(mRecyclerView);
    }

    /**
     * The list is shared by reference by the fragment and the adapter, not copied. This must run
     * after onViewCreated because it uses mRecyclerView. show(list, 3) rebinds every card and
     * scrolls so that item 3 is laid out.
     */
    public void show(List<MapPoint> points, int startPosition) {
        mPoints = points;
        mAdapter.mPointList = points;
        mAdapter.notifyDataSetChanged();
        mRecyclerView.scrollToPosition(startPosition);

    }

    /**
     * Inflates one tag chip, appends it to container and returns it. An icon takes precedence over
     * the label text. The background uses the tag's colour string, or the theme's primary colour
     * when that string is empty or cannot be parsed.
     */
    private View addTagView(ViewGroup container, LayoutInflater inflater, Tag tag) {
        final View result = inflater.inflate(R.layout.point_tag_item, container, false);
        ImageView image = result.findViewById(android.R.id.icon);
        TextView text = result.findViewById(android.R.id.text1);

        int backgroundColor = Theme.getInstance().colorPrimary;
        if (!Strings.isNullOrEmpty(tag.color)) {
            try {
                // Color.parseColor throws on strings it does not recognise; the catch logs the
                // error and keeps the primary colour.
                backgroundColor = Color.parseColor(tag.color);
            } catch (Exception e) {
                Log.e(TAG, "Error occurred parsing tag color", e);
            }
        }

        if (!Strings.isNullOrEmpty(tag.icon)) {
            Resource icon = DataProvider.getResource(tag.icon);
            ResourceLoader.loadPictureResource(getActivity(), icon, image);
            image.setVisibility(View.VISIBLE);
            text.setVisibility(View.GONE);
        } else {
            text.setText(tag.label);
            text.setVisibility(View.VISIBLE);
            image.setVisibility(View.GONE);
        }

        result.setBackgroundColor(backgroundColor);
        container.addView(result);
        return result;
    }

    /**
     * Simple adapter
     */
    private class PointCardAdapter extends RecyclerView.Adapter<CardViewHolder> implements ButtonClickListener {
        /**
         * Public so show() can swap in a new list directly; getItemCount treats null as zero
         * items.
         */
        public List<MapPoint> mPointList;
        private Context mContext;

        public PointCardAdapter(Context context,List<MapPoint> points) {
            mContext = context;
            mPointList = points;
        }

        @Override
         public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(mContext).inflate(R.layout.normal_footer_item, parent, false);
            CardViewHolder cvh = new CardViewHolder(itemView, this);
            return cvh;
        }

        @Override
        public void onBindViewHolder(CardViewHolder holder, int position) {
            MapPoint p = mPointList.get(position);
            MapPoint.CardInfo card = p.card;

            // Holders are recycled, so chips from the previously bound point must be removed
            // before new ones are added.
            holder.mTags.removeAllViews();

            Theme.getInstance().apply(holder.mCard);

            if (card == null) {
                holder.mTitle.setText(null);
                holder.mDescription.setText(null);
                holder.mDescription.setVisibility(View.GONE);

                holder.mPicture.setImageResource(R.drawable.empty_picture);
            } else {
                // Load picture
                holder.mPicture.setImageResource(R.drawable.empty_picture);
                // The placeholder set just above stays until the loader replaces it, so a recycled
                // holder does not keep the previous point's picture.
                if (card.picture != null) {
                    holder.mPicture.setVisibility(View.VISIBLE);
                    Resource pictureResource = DataProvider.getResource(card.picture);

                    ResourceLoader.loadPictureResource(getActivity(), pictureResource, holder.mPicture);
                } else {
                    holder.mPicture.setVisibility(View.GONE);
                }

                Theme.getInstance().applyForCardviewText(holder.mTitle);
                MarkdownUtils.applyMarkdown(holder.mTitle, card.title);
                // LinkMovementMethod lets links produced by the markdown in the title respond to
                // taps.
                holder.mTitle.setMovementMethod(LinkMovementMethod.getInstance());

                // Set tag icons
                if (p.tags != null) {
                    LayoutInflater inflater = LayoutInflater.from(mContext);
                    int tagNum = 0;
                    // Adds at most eight chips, counting only tags that resolve and have an icon
                    // or a label. Example: 10 ids, 2 of them unknown, give 8 chips; 12 valid ids
                    // give chips for the first 8.
                    for (int i = 0; i < p.tags.size() && tagNum < 8; i++) {
                        Tag tag = DataProvider.getTag(p.tags.get(i));
                        if (tag == null) continue;
                        if (Strings.isNullOrEmpty(tag.icon) && Strings.isNullOrEmpty(tag.label)) continue;
                        ++tagNum;
                        addTagView(holder.mTags, inflater, tag);
                    }
                }

                if (!Strings.isNullOrEmpty(card.text)) {
                    Theme.getInstance().applyForCardviewText(holder.mDescription);
                    MarkdownUtils.applyMarkdown(holder.mDescription, card.text);
                    holder.mDescription.setMovementMethod(LinkMovementMethod.getInstance());
                    holder.mDescription.setVisibility(View.VISIBLE);
                } else {
                    holder.mDescription.setVisibility(View.GONE);
                }


                Theme.getInstance().apply(holder.mFabContinue);

                // The button shows only when the point has a scenario or an unchecked check, and
                // is also either triggered or manually triggerable. Example: a scenario that is
                // not triggered and has no manual trigger keeps the button hidden.
                if (p.scenario != null || (p.check != null && !p.checked)) {
                    if (p.triggered || p.hasManualTrigger()) {
                        holder.mFabContinue.show();
                    } else {
                        holder.mFabContinue.hide();
                    }
                } else {
                    holder.mFabContinue.hide();
                }
            }
        }

        @Override
        public int getItemCount() {
            return mPointList == null ? 0 : mPointList.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void onButtonClick(int pos) {
            // getAdapterPosition gives -1 (NO_POSITION) while a holder is being removed or an
            // update is waiting for layout; such clicks are ignored.
            if (pos == -1) return;

            mCallback.onFooterPointButtonClicked(mPointList.get(pos));
        }
    }

    private static class CardViewHolder extends RecyclerView.ViewHolder {
        private ImageView mPicture;
        private TextView mTitle;
        private LinearLayout mTags;
        private TextView mDescription;
        private FloatingActionButton mFabContinue;
        private CardView mCard;

        private ButtonClickListener mButtonClickListener;

        public CardViewHolder(View v, ButtonClickListener buttonClickListener) {
            super(v);

            // The root of normal_footer_item must be a CardView, or this cast throws.
            mCard = (CardView) v;
            mPicture = v.findViewById(R.id.info_picture);
            mTitle = v.findViewById(R.id.info_title);
            mTags = v.findViewById(R.id.info_tags);
            mDescription = v.findViewById(R.id.info_description);
            mFabContinue = v.findViewById(R.id.fab_continue);
            mButtonClickListener = buttonClickListener;

            mFabContinue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time instead of being stored at bind time, so
                    // it matches the current list after inserts or moves.
                    mButtonClickListener.onButtonClick(getAdapterPosition());
                }
            });

        }
    }

    public interface Callback {
        void onFooterPointChanged(MapPoint point);
        void onFooterPointButtonClicked(MapPoint point);
        void onFooterSizeChanged(int top, int left, int right, int bottom);
    }

    private static Callback sDummyCallback = new Callback() {
        @Override
        public void onFooterPointChanged(MapPoint point) {

        }

        @Override
        public void onFooterPointButtonClicked(MapPoint point) {

        }

        @Override
        public void onFooterSizeChanged(int top, int left, int right, int bottom) {

        }
    };


    /**
     * Lets the static view holder forward button clicks to the adapter without holding a reference
     * to it.
     */
    interface ButtonClickListener {
        void onButtonClick(int position);
    }

    /**
     * Overrides findSnapView to report which adapter position the LinearSnapHelper snapped to.
     */
    private static class CustomLinearSnapHelper extends LinearSnapHelper {
        public interface SnapListener {
            void onSnap(int position);
        }

        public SnapListener mSnapListener;
        private int mPosition = -1;


        @Override
        public View findSnapView(RecyclerView.LayoutManager layoutManager) {
            View snapView = super.findSnapView(layoutManager);
            // Stays -1 when there is no view to snap to, for example when the list is empty.
            mPosition = -1;

            if (snapView != null) {
                mPosition = layoutManager.getPosition(snapView);
            }

            // mSnapListener must be set before attachToRecyclerView. It is called on every
            // findSnapView call, including repeats of the same position.
            mSnapListener.onSnap(mPosition);

            return snapView;
        }
    }

}
