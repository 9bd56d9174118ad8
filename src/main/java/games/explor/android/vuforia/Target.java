/*
 * Carries a target's description as a Parcelable, so it can travel in a Bundle, as in the
 * fragment's arguments. writeToParcel and the Parcel constructor must handle the same fields in
 * the same order, or every field after the first mismatch is read wrong. Nullable parts are
 * written with a marker in front, so a null value comes back as null and not as an empty or zero
 * value. CREATOR is the hook Android uses to rebuild instances and arrays.
 */
package games.explor.android.vuforia;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * A target to recognise, by its name in the dataset, and what to show on it: an image, a video or a 3D model
 * ({@link #type} "image", "video" or "object") from a local file
 */
public class Target implements Parcelable {

    public String name;
    public String type;
    public boolean autoplay;
    public String path;
    /**
     * Null means none: the renderer then skips the translation or the rotation.
     */
    public Tuple3 position;
    public Tuple3 rotation;
    /**
     * Multiplies the recognised target's own size when its content is drawn; 1 keeps that size.
     */
    public float scale = 1.0f;
    public ArrayList<TargetAnimation> animations;

    public Target() {
    }

    protected Target(Parcel in) {
        name = in.readString();
        type = in.readString();
        autoplay = in.readInt() != 0;
        path = in.readString();
        position = readTuple(in);
        rotation = readTuple(in);
        scale = in.readFloat();
        // A count of -1 marks a null list, and 0 an empty one.
        int count = in.readInt();
        if (count >= 0) {
            animations = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                TargetAnimation animation = new TargetAnimation();
                // TargetAnimation isn't Parcelable, so its three fields are read inline, in the
                // order writeToParcel writes them.
                animation.type = in.readString();
                animation.axis = in.readString();
                animation.speed = in.readFloat();
                animations.add(animation);
            }
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(name);
        out.writeString(type);
        out.writeInt(autoplay ? 1 : 0);
        out.writeString(path);
        writeTuple(out, position);
        writeTuple(out, rotation);
        out.writeFloat(scale);
        out.writeInt(animations == null ? -1 : animations.size());
        if (animations != null) {
            for (TargetAnimation animation : animations) {
                out.writeString(animation.type);
                out.writeString(animation.axis);
                out.writeFloat(animation.speed);
            }
        }
    }

    private static Tuple3 readTuple(Parcel in) {
        // The flag written by writeTuple: 0 for null, otherwise 1 followed by three floats.
        if (in.readInt() == 0) {
            return null;
        }
        Tuple3 tuple = new Tuple3();
        tuple.x = in.readFloat();
        tuple.y = in.readFloat();
        tuple.z = in.readFloat();
        return tuple;
    }

    private static void writeTuple(Parcel out, Tuple3 tuple) {
        // The flag lets readTuple tell a null tuple from one that is all zeros.
        out.writeInt(tuple == null ? 0 : 1);
        if (tuple != null) {
            out.writeFloat(tuple.x);
            out.writeFloat(tuple.y);
            out.writeFloat(tuple.z);
        }
    }

    @Override
    public int describeContents() {
        // None of the fields holds a file descriptor.
        return 0;
    }

    public static final Creator<Target> CREATOR = new Creator<Target>() {
        @Override
        public Target createFromParcel(Parcel in) {
            return new Target(in);
        }

        @Override
        public Target[] newArray(int size) {
            return new Target[size];
        }
    };
}
