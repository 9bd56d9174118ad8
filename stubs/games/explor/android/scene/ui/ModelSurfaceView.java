/* Stand-in for the 3D library's GL surface (see Scene): a plain view that holds its renderer and draws nothing. */
package games.explor.android.scene.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ModelSurfaceView extends View {

    private ModelRenderer renderer;

    public ModelSurfaceView(Context context) {
        super(context);
    }

    public ModelSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRenderer(ModelRenderer renderer) {
        this.renderer = renderer;
    }

    public ModelRenderer getRenderer() {
        return renderer;
    }

    /** Asks for a new frame */
    public void requestRender() {
        postInvalidate();
    }
}
