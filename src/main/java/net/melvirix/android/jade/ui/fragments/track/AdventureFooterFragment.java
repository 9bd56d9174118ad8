/*
 * Shows a horizontal, snapping strip of map point icons and reports clicks and size changes to the
 * host activity, which must implement Callback. show copies a collection of points into mPoints
 * and hands the same list to the adapter. The adapter picks each icon from the point's state, and
 * view holders send clicks back to it through ItemClickListener, which looks up the MapPoint and
 * passes it to the callback. A custom snap helper reports the snapped position on every search,
 * and a layout listener reports the list height. Between onDetach and the next onAttach, callbacks
 * go to a no-op implementation.
 */
package net.melvirix.android.jade.ui.fragments.track;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.MapPoint;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;

public class AdventureFooterFragment extends Fragment {
    private static final String TAG = "AdventureFooterFragment";

    private ViewGroup mContainer;
    private RecyclerView mRecyclerView;
    private MapPointAdapter mAdapter;
    private CustomLinearSnapHelper mSnapHelper;

    /**
     * Last snapped adapter position, or -1 (RecyclerView.NO_POSITION) when nothing is snapped or
     * the list is empty.
     */
    private int mPosition = -1;
    private List<MapPoint> mPoints;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    protected Callback mCallback = sDummyCallback;

    interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Its list field is public so show can swap in a new list before calling notifyDataSetChanged.
     */
    private class MapPointAdapter extends RecyclerView.Adapter<PointIconViewHolder> implements ItemClickListener {
        private Context mContext;
        public List<MapPoint> mPointList;

        public MapPointAdapter(Context context, List<MapPoint> pointList) {
            mContext = context;
            mPointList = pointList;
        }

        @Override
        public PointIconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater mInflater = LayoutInflater.from(mContext);
            View view = mInflater.inflate(R.layout.adventure_footer_item, parent, false);
            PointIconViewHolder vh = new PointIconViewHolder(view, this);
            return vh;
        }

        @Override
        public void onBindViewHolder(PointIconViewHolder holder, int position) {
            // Icon lookup order: an inactive point tries the "inactive" key, an active checked
            // point tries "checked", and either falls back to "normal" when that key is empty or
            // does not resolve. An active, unchecked point goes straight to "normal". For example,
            // an active checked point with only a "normal" entry shows the normal icon.
            MapPoint p = mPointList.get(position);

            Resource icon = null;

            if(p.icons != null) {
                if(!p.active) {
                    String rUrl = p.icons.get("inactive");
                    if (!Strings.isNullOrEmpty(rUrl))
                        icon = DataProvider.getResource(rUrl);

                } else if(p.checked) {
                    String rUrl = p.icons.get("checked");
                    if (!Strings.isNullOrEmpty(rUrl))
                        icon = DataProvider.getResource(rUrl);

                }
                if(icon == null) {
                    String rUrl = p.icons.get("normal");
                    if (!Strings.isNullOrEmpty(rUrl))
                        icon = DataProvider.getResource(rUrl);
                }
            }

            // Alternatively use the default icon
            if(icon == null) {
                icon = DataProvider.getResource(Theme.getInstance().resAdventurePointIcon);
            }

            if(icon != null) {
                ResourceLoader.loadPictureResource(getActivity(), icon, holder.mIcon);
            } else {
                holder.mIcon.setImageResource(R.drawable.adventure_point_icon);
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
        public void onItemClick(int position) {
            // getAdapterPosition returns NO_POSITION when the clicked holder is no longer bound to
            // an adapter item, so such a click is ignored.
            if(position == RecyclerView.NO_POSITION) return;
            MapPoint p = mPointList.get(position);
            mCallback.onFooterPointClicked(p);
        }

    }

    /**
     * Static, so it reaches its adapter only through the listener passed to the constructor.
     */
    private static class PointIconViewHolder extends RecyclerView.ViewHolder {
        private ImageView mIcon;

        public PointIconViewHolder(View itemView, ItemClickListener listener) {
            super(itemView);
            mIcon = itemView.findViewById(R.id.info_picture);
            itemView.setOnClickListener(v -> listener.onItemClick(getAdapterPosition()));
        }
    }

    public interface Callback {
        void onFooterSizeChanged(int l, int t, int r, int b);
        void onFooterPointClicked(MapPoint p);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // An activity that does not implement Callback makes attaching fail right away instead of
        // on the first click.
        if (!(context instanceof Callback)) {
            throw new ClassCastException("Context must implement fragment's callback.");
        }
        mCallback = (Callback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallback = sDummyCallback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty list lets the RecyclerView take the adapter in onViewCreated before show
        // supplies any points.
        mAdapter = new MapPointAdapter(getActivity(), new ArrayList<>());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_adventure_footer, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);
        // The container view must be a CoordinatorLayout, or this cast throws.
        mContainer = (CoordinatorLayout) rootView.findViewById(R.id.container);
        mRecyclerView = mContainer.findViewById(android.R.id.list);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        mSnapHelper = new CustomLinearSnapHelper();
        // The snap helper calls this on every findSnapView, so repeated and NO_POSITION positions
        // are filtered out. An empty point list resets the position so the next snap is not
        // mistaken for a repeat. mPoints is only set by show.
        mSnapHelper.mSnapListener = new CustomLinearSnapHelper.SnapListener() {
            @Override
            public void onSnap(int position) {
                if(position == RecyclerView.NO_POSITION || position == mPosition) return;
                mPosition = position;
                if(mPoints.size() != 0) {
                    MapPoint p = mPoints.get(position);
                } else {
                    mPosition = RecyclerView.NO_POSITION;
                }
            }
        };
        // The listener is assigned before attaching because findSnapView calls it without a null
        // check.
        mSnapHelper.attachToRecyclerView(mRecyclerView);


        mRecyclerView.setBackgroundColor(Theme.getInstance().colorAdventureBackground);

        rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only the bottom value carries data: the list height, so the host can reserve
                // that much space at the bottom.
                mCallback.onFooterSizeChanged(0, 0, 0, mRecyclerView.getHeight());
            }
        });
    }

    /**
     * Needs onViewCreated to have run, since mRecyclerView is used directly. The points are copied
     * into a new list, so later changes to the caller's collection do not reach the adapter.
     */
    public void show(Collection<MapPoint> pointList, int initialPosition) {
        mPoints = new ArrayList<>(pointList);
        mAdapter.mPointList = (List) mPoints;
        mAdapter.notifyDataSetChanged();
        mRecyclerView.scrollToPosition(initialPosition);
    }

    /**
     * A dummy implementation of the {@link Callback} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callback sDummyCallback = new Callback() {
        public void onFooterSizeChanged(int l, int t, int r, int b) { }
        public void onFooterPointClicked(MapPoint p) { }
    };

    /**
     * Has its own mPosition, separate from the fragment's, which it resets on each search.
     */
    private static class CustomLinearSnapHelper extends LinearSnapHelper {
        private int mPosition = RecyclerView.NO_POSITION;

        public interface SnapListener {
            public void onSnap(int position);
        }

        public SnapListener mSnapListener;

        @Override
        public View findSnapView(RecyclerView.LayoutManager layoutManager) {
            // Each call turns the snapped view into its adapter position, NO_POSITION when there
            // is no view, and reports it even if unchanged.
            View v = super.findSnapView(layoutManager);
            mPosition = RecyclerView.NO_POSITION;
            if(v != null) {
                mPosition = layoutManager.getPosition(v);
            }
            mSnapListener.onSnap(mPosition);
            return v;
        }
    }

}
