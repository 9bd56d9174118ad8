/*
 * View that draws one dot per page of the attached ViewPager's adapter. The current page's dot is
 * filled and the others are outlined, all in white. It redraws whenever a page is selected. With
 * no pager or no adapter the count is zero: the view still measures one dot wide but draws
 * nothing.
 */
package net.melvirix.android.jade.ui.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of dots under a view pager, one a page, the current one filled.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {

    /**
     * The radius is given in dp and converted to pixels once, in the constructor, using the screen
     * density.
     */
    private static final float RADIUS_DP = 4;

    private final float mRadius;
    private final Paint mPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The current page's paint keeps the default fill style, while mPagePaint is switched to
     * stroke, which gives filled versus outlined dots.
     */
    private final Paint mCurrentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager mViewPager;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = RADIUS_DP * getResources().getDisplayMetrics().density;
        mPagePaint.setStyle(Paint.Style.STROKE);
        mPagePaint.setColor(Color.WHITE);
        mCurrentPaint.setColor(Color.WHITE);
    }

    /**
     * The listener is removed from any previous pager first, so page changes there no longer
     * redraw this view.
     */
    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        invalidate();
    }

    /**
     * Returns 0 when there is no pager or the pager has no adapter.
     */
    private int getCount() {
        PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each dot gets a slot four radii wide: its diameter plus an equal gap. Example: a 4 dp
        // radius at density 2 is 8 px, so 5 pages need 160 px plus padding. Math.max reserves one
        // slot when the count is 0.
        int width = (int) (getPaddingLeft() + getPaddingRight() + Math.max(1, getCount()) * 4 * mRadius);
        // The height is one diameter plus 2 px, plus vertical padding.
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 2);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        float spacing = 4 * mRadius;
        // Centres the row of slots horizontally, ignoring padding. Example: width 200, 5 dots,
        // spacing 32 gives (200 - 160) / 2 + 16 = 36, so the dot centres are 36, 68, 100, 132 and
        // 164.
        float left = (getWidth() - count * spacing) / 2 + spacing / 2;
        // Dots are centred vertically within the padded area.
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        int current = mViewPager.getCurrentItem();
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * spacing, y, mRadius, i == current ? mCurrentPaint : mPagePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Only a page selection redraws the view; the scroll callbacks are empty, so the filled
        // dot jumps to the new page instead of sliding.
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
