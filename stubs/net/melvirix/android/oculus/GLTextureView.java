/* Stand-in for the 360-degree library's GL texture view (see Oculus): a plain TextureView, where Oculus takes touches. */
package net.melvirix.android.oculus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class GLTextureView extends TextureView {

    public GLTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
