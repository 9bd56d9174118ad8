/*
 * Draws a tapered streak that trails behind the actor's position. update writes the current
 * position into a fixed-size ring of past positions and rebuilds a closed outline path from it.
 * draw fills and outlines that path unless the actor is hidden. clearStreak refills the ring from
 * the current position, and it locks the same list that update locks, so a clear cannot interleave
 * with a rebuild.
 */
package net.melvirix.android.jade.game.slasher;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.melvirix.android.jade.game.engine.Debug;
import net.melvirix.android.jade.game.engine.Vector2D;
import net.melvirix.android.jade.game.engine.actors.Actor;

public class SlasherActor extends Actor {

  public static final int STREAK_WIDTH = 10;
  private static final int MAX_STREAK_LENGTH = 10;

  private int streakLength = MAX_STREAK_LENGTH;
  private int streakWidth = STREAK_WIDTH;
  private final Paint debugPaint;

  private boolean shouldDrawStreak = true;
  private Paint streakPaint = new Paint();
  private Paint streakStrokePaint = new Paint();

  private Paint streakDebugPaint = new Paint();
  private final List<Vector2D> streakPositions = Collections.synchronizedList(new ArrayList<Vector2D>());
  private int streakIndex = 0;
  private Path path = new Path();

  /**
   * streakLength is the ring size and the number of points on each side of the outline; values
   * above MAX_STREAK_LENGTH are rejected.
   */
  public SlasherActor(int streakLength) {
    this.streakLength = streakLength;
    if (streakLength > MAX_STREAK_LENGTH) {
      throw new IllegalArgumentException("Error: Streak length exceeds MAX_STREAK_LENGTH");
    }

    debugPaint = new Paint();
    debugPaint.setColor(Color.BLACK);

    streakPaint.setColor(Color.WHITE);
    streakPaint.setStyle(Style.FILL);

    streakStrokePaint.setColor(Color.LTGRAY);
    streakStrokePaint.setStyle(Style.STROKE);
    streakStrokePaint.setStrokeWidth(2.0f);

    streakDebugPaint.setColor(Color.RED);
    streakDebugPaint.setStyle(Style.STROKE);

    clearStreak();
  }

  @Override
  public void update(float sec) {
    super.update(sec);

    synchronized (streakPositions) {
      // Advancing first and then writing at streakIndex % streakLength overwrites the oldest slot,
      // so (streakIndex - i) % streakLength is the position from i updates ago.
      streakIndex++;
      Vector2D pos = streakPositions.get(streakIndex % streakLength);
      pos.set(position);

      path.rewind();
      float angle;
      for (int i = 0; i < streakLength; i++) {
        Vector2D current = streakPositions.get((streakIndex - i) % streakLength);
        // Width tapers linearly from newest to oldest: with width 10 and length 10, i = 0 gives
        // 10, i = 5 gives 5 and i = 9 gives 1.
        float radius = streakWidth * (1 - (float) i /  streakLength);
        float x, y, dx, dy;
        if (i == 0) {
          path.moveTo(current.x, current.y);
        } else {
          Vector2D p = streakPositions.get((streakIndex - i - 1) % streakLength);
          dx = current.x - p.x;
          dy = current.y - p.y;

          // Each point is offset a quarter turn from its segment's direction. The return pass uses
          // minus a quarter turn to trace the other side, so the closed path is a band around the
          // trail.
          angle = (float) Math.atan2(dy, dx) + (float) Math.PI / 2.0f;
          dx = (float) Math.cos(angle) * radius;
          dy = (float) Math.sin(angle) * radius;
          x = current.x + dx;
          y = current.y + dy;

          path.lineTo(x, y);
        }
      }
      // return along the opposite side of the streak
      for (int i = streakLength - 1; i > 0; i--) {
        Vector2D current = streakPositions.get((streakIndex - i) % streakLength);
        float radius = streakWidth * (1 - (float) i /  streakLength);
        float x, y, dx, dy;
        Vector2D p = streakPositions.get((streakIndex - i - 1) % streakLength);
        dx = current.x - p.x;
        dy = current.y - p.y;

        angle = (float) Math.atan2(dy, dx) - (float) Math.PI / 2.0f;
        dx = (float) Math.cos(angle) * radius;
        dy = (float) Math.sin(angle) * radius;
        x = current.x + dx;
        y = current.y + dy;

        path.lineTo(x, y);
      }
      path.close();

      // With streakIndex at least streakLength + 1 after the increment and i at most streakLength
      // - 1, (streakIndex - i - 1) stays at least 1, so the modulo never sees a negative number,
      // which Java's % would keep negative.
      if (streakIndex > 2 * streakLength) {
        streakIndex = streakLength;
      }
    }
  }
  
  @Override
  public void draw(Canvas canvas) {
    super.draw(canvas);

    // super.draw runs even when hidden; only the streak and the debug marks are skipped.
    if (hidden) {
      return;
    }

    if (shouldDrawStreak) {
      canvas.drawPath(path, streakPaint);
      canvas.drawPath(path, streakStrokePaint);
    }

    if (Debug.DRAW_POSITIONS) {
      canvas.drawPath(path, streakDebugPaint);
      canvas.drawCircle(position.x, position.y, 2.0f, debugPaint);
    }
  }

  public void clearStreak() {
    synchronized (streakPositions) {
      streakPositions.clear();
      for (int i = 0; i < streakLength; i++) {
        streakPositions.add(Vector2D.get(position));
      }

      // Starting at streakLength keeps the indices computed in update non-negative from the first
      // frame.
      streakIndex = streakLength;
    }
  }

  public void setColorForDebug(int color) {
    debugPaint.setColor(color);
  }
}
