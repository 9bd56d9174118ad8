/*
 * Renders the model's actors in list order onto a canvas that is scaled to fit the 540 by 960
 * field without distortion, centred in the view, and shifted by the camera shake offset. Drawing
 * locks on the model object and skips hidden actors. An exception from any actor is logged and
 * ends that frame's drawing.
 */
package net.melvirix.android.jade.game.slasher;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import net.melvirix.android.jade.game.engine.actors.Actor;

public class SlasherView extends View {

  private static final String TAG = SlasherView.class.getSimpleName();

  private SlasherModel mModel;

  private float currentOffsetX = 0.0f;
  private float currentOffsetY = 0.0f;
  private float currentScale;

  public SlasherView(Context context) {
    this(context, null);
  }

  public SlasherView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public SlasherView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  public void setModel(SlasherModel model) {
    mModel = model;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (mModel == null) {
      return;
    }

    synchronized(mModel) {
      super.onDraw(canvas);

      canvas.save();

      // The smaller ratio keeps the whole field visible: a 1080 by 2400 canvas gives min(2, 2.5) =
      // 2, and the offset centres what is left, here (1200 - 960) / 2 = 120 units above and below.
      currentScale = Math.min(canvas.getWidth() / (float) SlasherModel.WIDTH,
                              canvas.getHeight() / (float) SlasherModel.HEIGHT);

      // adjust canvas to view both width and height
      currentOffsetX = (canvas.getWidth() / currentScale - SlasherModel.WIDTH) / 2;
      currentOffsetY = (canvas.getHeight() / currentScale - SlasherModel.HEIGHT) / 2;
      canvas.scale(currentScale, currentScale);

      canvas.translate(currentOffsetX - mModel.cameraShake.position.x,
                       currentOffsetY - mModel.cameraShake.position.y);

      try {
        for (int i = 0; i < mModel.actors.size(); i++) {
          Actor actor = mModel.actors.get(i);
          if (!actor.hidden) {
            actor.draw(canvas);
          }
        }
      } catch (Exception e) {
        Log.e(TAG, "Error drawing actors", e);
      }

      canvas.restore();
    }
  }
}
