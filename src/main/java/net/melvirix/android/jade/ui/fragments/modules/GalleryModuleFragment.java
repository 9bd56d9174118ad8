/*
 * Shows a module's pictures as a swipeable pager with a dot indicator, previous and next buttons
 * that wrap around the ends, and a continue button that moves on to the next module. onViewCreated
 * binds the views and gives the pager an adapter over an empty list. If the module is present, it
 * then starts music, copies the module's pictures, drops nulls, sorts them by order, hands the
 * result to the adapter and refreshes it. The adapter builds one page per picture from the
 * provider's resource, showing caption and credits only when they are non-empty.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Picture;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.GalleryModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.ui.widgets.CirclePageIndicator;

public class GalleryModuleFragment extends ModuleFragment<GalleryModule> implements View.OnClickListener {


    private ViewPager mViewPager;
    private CirclePageIndicator mViewPagerIndicator;
    private FloatingActionButton mFabPrevious;
    private FloatingActionButton mFabNext;
    private FloatingActionButton mFabContinue;

    private PicturePagerAdapter mAdapter;

    private ArrayList<Picture> mPictures;


    /**
     * The scenario and module ids travel as fragment arguments under the keys "scenario" and
     * "module"; anything reading them must use the same strings.
     */
    public static ModuleFragment newInstance(String scenarioId, String moduleId){
        GalleryModuleFragment f = new GalleryModuleFragment();
        Bundle b = new Bundle();
        b.putString("scenario", scenarioId);
        b.putString("module", moduleId);
        f.setArguments(b);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_gallery_module, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        mViewPagerIndicator = (CirclePageIndicator) view.findViewById(R.id.viewpager_indicator);
        mFabPrevious = (FloatingActionButton) view.findViewById(R.id.fab_previous);
        mFabNext = (FloatingActionButton) view.findViewById(R.id.fab_next);
        mFabContinue = (FloatingActionButton) view.findViewById(R.id.fab_continue);

        // The adapter is attached before the module null check, so the pager and indicator have a
        // valid, empty adapter even when there is no module to show.
        mPictures = new ArrayList<>();
        mAdapter = new PicturePagerAdapter(getActivity(), mPictures);
        mViewPager.setAdapter(mAdapter);
        mViewPagerIndicator.setViewPager(mViewPager);

        mFabPrevious.setOnClickListener(this);
        mFabNext.setOnClickListener(this);
        mFabContinue.setOnClickListener(this);

        if (module == null) {
            return;
        }

        playMusic();

        // When module.pictures is null, mPictures stays the empty list created above, so the
        // cleanup and sort below run on an empty list.
        if (module.pictures != null)
            mPictures = (ArrayList<Picture>) module.pictures.clone();

        // Drop null entries and sort pictures by order
        mPictures.removeAll(Collections.singleton(null));
        Collections.sort(mPictures, new Comparator<Picture>() {
            @Override
            public int compare(Picture lhs, Picture rhs) {
                // Sorts ascending by order: lhs.order 3 and rhs.order 1 give 2, so lhs is placed
                // after rhs.
                return (lhs.order - rhs.order);
            }
        });

        // The adapter still holds the empty list from setup, because mPictures was reassigned to
        // the clone. Without this line the pager would show nothing. notifyDataSetChanged below
        // makes it re-read the count.
        mAdapter.mPictures = mPictures;

        // The indicator and the previous/next buttons are only turned on when there is more than
        // one picture to move between.
        if (mPictures.size() > 1) {
            mViewPagerIndicator.setVisibility(View.VISIBLE);
            mFabPrevious.show();
            mFabNext.show();
        }

        mAdapter.notifyDataSetChanged();

        applyTheme();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();

        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().applyPrimary(mFabPrevious);
        Theme.getInstance().applyPrimary(mFabNext);
    }

    @Override
    protected void setOrientation() {
        // Allow auto orientation for this module
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fab_previous) {
            loadPreviousPicture();
        } else if (view.getId() == R.id.fab_next) {
            loadNextPicture();
        } else if (view.getId() == R.id.fab_continue) {
            loadNextModule();
        }
    }

    /**
     * Wraps around at the start: with 4 pictures, pressing previous on position 0 jumps to
     * position 3.
     */
    private void loadPreviousPicture(){
        if (mAdapter == null || mViewPager == null)
            return;

        int position = mViewPager.getCurrentItem();
        if (position <= 0)
            position = mAdapter.getCount() - 1;
        else
            position--;
        mViewPager.setCurrentItem(position);
    }

    /**
     * Wraps around at the end: with 4 pictures, pressing next on position 3 (count - 1) jumps back
     * to 0.
     */
    private void loadNextPicture(){
        if (mAdapter == null || mViewPager == null)
            return;

        int position = mViewPager.getCurrentItem();
        if (position >= (mAdapter.getCount() - 1))
            position = 0;
        else
            position++;
        mViewPager.setCurrentItem(position);
    }

    /**
     * Declared static, so it keeps no reference to the fragment. mPictures is public so the
     * fragment can swap in the sorted list after construction.
     */
    public static class PicturePagerAdapter extends PagerAdapter {

        private LayoutInflater mLayoutInflater;
        private Context mContext;

        public List<Picture> mPictures;

        public PicturePagerAdapter(Context ctx, ArrayList<Picture> pictures) {
            mContext = ctx;
            mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mPictures = pictures;
        }

        @Override
        public int getCount() {
            return mPictures.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page view itself as the key object, so identity is the
            // correct match.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View itemView = mLayoutInflater.inflate(R.layout.pager_gallery_picture_item, container, false);

            Picture picture = mPictures.get(position);

            TextView caption = (TextView) itemView.findViewById(R.id.caption);
            TextView credits = (TextView) itemView.findViewById(R.id.credits);
            ImageView imageView = (ImageView) itemView.findViewById(R.id.picture);

            // The image is loaded only when the provider resolves picture.file to a resource;
            // otherwise the ImageView keeps whatever the layout gives it.
            Resource resource = DataProvider.getResource(picture.file);
            if(resource != null) {
                ResourceLoader.loadPictureResource(mContext, resource, imageView);
            }

            // Caption and credits are made visible only when they have text. The caption also gets
            // the theme's transparent primary colour as its background.
            if(!Strings.isNullOrEmpty(picture.caption)){
                caption.setText(picture.caption);
                caption.setVisibility(View.VISIBLE);
                caption.setBackgroundColor(Theme.getInstance().colorPrimaryTransparent);
            }

            if(!Strings.isNullOrEmpty(picture.credits)){
                credits.setText(picture.credits);
                credits.setVisibility(View.VISIBLE);

            }

            container.addView(itemView);

            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same view that instantiateItem added and returned as the page's key
            // object.
            container.removeView((View) object);
        }
    }

}
