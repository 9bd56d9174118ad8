/*
 * Draws a filled, rotatable rectangle of size dimens centred on the actor's position, and tests
 * whether a touch point falls inside it. The paint is set up once in the constructor, and the
 * setters can restyle it afterwards. The touch test builds two temporary corner vectors, checks
 * the point between them, and releases them before returning.
 */
package net.melvirix.android.jade.game.slasher;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import net.melvirix.android.jade.game.engine.Vector2D;
import net.melvirix.android.jade.game.engine.actors.Actor;
import net.melvirix.android.jade.game.engine.physics.Util;

public class HitboxActor extends Actor {

  private Paint paint;

  public String type;
  public Vector2D dimens;

  public HitboxActor(Vector2D position, Vector2D dimens) {
    this(position, dimens, 0);
  }

  public HitboxActor(Vector2D position, Vector2D dimens, int color) {
    super(position, Vector2D.get());

    this.dimens = dimens;
    zIndex = -1;

    paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    // A color argument of 0 means none was given, so it falls back to black; fully transparent
    // black can't be requested here.
    if (color == 0) {
      color = Color.BLACK;
    }

    paint.setColor(color);
    paint.setStyle(Paint.Style.FILL);
  }

  @Override
  public void draw(Canvas canvas) {
    canvas.save();
    canvas.translate(position.x, position.y);
    canvas.rotate((float) Math.toDegrees(rotation), 0, 0);
    // Coordinates are relative to the translated, rotated origin, so a 40 by 20 box spans -20..20
    // by -10..10 around the position.
    canvas.drawRect(-dimens.x * 0.5f, -dimens.y * 0.5f, dimens.x * 0.5f,
        dimens.y * 0.5f, paint);
    canvas.restore();
  }

  public void setStyle(Paint.Style style) {
    paint.setStyle(style);
  }

  public void setStrokeWidth(float width) {
    paint.setStrokeWidth(width);
    paint.setStrokeCap(Paint.Cap.ROUND);
  }

  public void setColor(int color) {
    paint.setColor(color);
  }

  @Override
  public String getType() {
    return type;
  }

  /**
   * The corners are computed without rotation, so the test uses the unrotated box.
   */
  public boolean canHandleTouchAt(Vector2D point, float touchRadius) {
    Vector2D topLeft = Vector2D.get(position).subtract(dimens.x * 0.5f, dimens.y * 0.5f);
    Vector2D bottomRight = Vector2D.get(position).add(dimens.x * 0.5f, dimens.y * 0.5f);

    boolean pointIsWithinBounds = Util.pointIsWithinBounds(topLeft, bottomRight, point);

    topLeft.release();
    bottomRight.release();

    return pointIsWithinBounds;
  }
}
