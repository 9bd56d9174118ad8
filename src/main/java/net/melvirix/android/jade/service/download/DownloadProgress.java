/*
 * Parcelable record of one experience's offline download: its id, a state and two file counters.
 * writeToParcel and the Parcel constructor must handle the fields in the same order: id, state
 * name, downloaded count, total count.
 */
package net.melvirix.android.jade.service.download;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Progress of the offline download of one experience.
 */
public class DownloadProgress implements Parcelable {

    /**
     * DownloadService moves an entry from PENDING to DOWNLOADED when every file is present, or to
     * FAILED when the experience or any file could not be fetched.
     */
    public enum State {
        PENDING,
        DOWNLOADED,
        FAILED,
        CANCELLED
    }

    /** Id of the downloaded experience */
    public String _id;
    public State state = State.PENDING;
    /**
     * DownloadService resets both counters at the start of each run: totalFiles is the number of
     * distinct resource URLs, and downloadedFiles counts the ones already present or fetched.
     */
    public int downloadedFiles;
    public int totalFiles;

    public DownloadProgress() {
    }

    protected DownloadProgress(Parcel in) {
        _id = in.readString();
        // The state travels as its constant name, so valueOf throws if the name read back is not a
        // constant of State.
        state = State.valueOf(in.readString());
        downloadedFiles = in.readInt();
        totalFiles = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_id);
        dest.writeString(state.name());
        dest.writeInt(downloadedFiles);
        dest.writeInt(totalFiles);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DownloadProgress> CREATOR = new Creator<DownloadProgress>() {
        @Override
        public DownloadProgress createFromParcel(Parcel in) {
            return new DownloadProgress(in);
        }

        @Override
        public DownloadProgress[] newArray(int size) {
            return new DownloadProgress[size];
        }
    };
}
