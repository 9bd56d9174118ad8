/*
 * Puzzle piece data with fixed edge coordinates, a current position and rotation, an id and a
 * picture, compared field by field.
 */
package net.melvirix.android.jade.models.modules;

import java.util.Objects;

public class PuzzlePiece {

    public float left = 0, top = 0, right = 0, bottom = 0;
    public float currentLeft = 0, currentTop = 0;
    public float currentRotation = 0;
    public String _id;
    public String picture;

    /**
     * Equality covers every field, including the current position and rotation, so a piece that
     * has moved no longer equals an earlier copy. Float.compare counts NaN as equal to NaN.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PuzzlePiece that = (PuzzlePiece) o;
        return Float.compare(that.left, left) == 0 &&
                Float.compare(that.top, top) == 0 &&
                Float.compare(that.right, right) == 0 &&
                Float.compare(that.bottom, bottom) == 0 &&
                Float.compare(that.currentLeft, currentLeft) == 0 &&
                Float.compare(that.currentTop, currentTop) == 0 &&
                Float.compare(that.currentRotation, currentRotation) == 0 &&
                Objects.equals(_id, that._id) &&
                Objects.equals(picture, that.picture);
    }

}
