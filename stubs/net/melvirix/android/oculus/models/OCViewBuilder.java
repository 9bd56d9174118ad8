/*
 * Stand-in for the 360-degree library's view hotspot builder (see Oculus): an Android view shown in the sphere, with
 * its tag, size and position.
 */
package net.melvirix.android.oculus.models;

import android.view.View;

public class OCViewBuilder {

    public View view;
    public String tag;
    public float width;
    public float height;
    public OCPosition position = OCPosition.newInstance();

    public static OCViewBuilder create() {
        return new OCViewBuilder();
    }

    /** The view, laid out at width by height pixels for its texture */
    public OCViewBuilder provider(View view, int widthPixels, int heightPixels) {
        this.view = view;
        view.measure(View.MeasureSpec.makeMeasureSpec(widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(heightPixels, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, widthPixels, heightPixels);
        return this;
    }

    public OCViewBuilder size(float width, float height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public OCViewBuilder tag(String tag) {
        this.tag = tag;
        return this;
    }

    public OCViewBuilder position(OCPosition position) {
        this.position = position;
        return this;
    }
}
