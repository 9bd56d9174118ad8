/*
 * Module subtype holding puzzle pieces and a picture. Points default to 5, rotation shuffling is
 * on by default, the angle threshold defaults to 5 and the distance threshold to 0.01.
 */
package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

public class PuzzleModule extends Module {

    public ArrayList<PuzzlePiece> pieces;
    public boolean shuffleRotation = true;
    public String picture;
    public int points = 5;
    public int angleThreshold = 5;
    public float distanceThreshold = 0.01f;
}
