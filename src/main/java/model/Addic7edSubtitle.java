/*
 * A plain holder of one subtitle result that can be parcelled: the five strings are written in
 * field order and read back in the same order.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One Addic7ed subtitle found by Addic7edClient: the download url, the video's name on the site,
 * the release version ("Version LOL") and the two lines the subtitle picker shows.
 */
public class Addic7edSubtitle implements Parcelable {
    public String url;
    public String name;
    public String version;
    public String title;
    public String summary;

    /**
     * All fields start null and are set one by one after construction.
     */
    public Addic7edSubtitle() {
    }

    /**
     * Reads in the order writeToParcel writes, url, name, version, title and then summary, so the
     * two methods must change together.
     */
    protected Addic7edSubtitle(Parcel in) {
        url = in.readString();
        name = in.readString();
        version = in.readString();
        title = in.readString();
        summary = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(name);
        out.writeString(version);
        out.writeString(title);
        out.writeString(summary);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The factory the platform uses to rebuild the subtitle from a Parcel when it is passed
     * between components.
     */
    public static final Creator<Addic7edSubtitle> CREATOR = new Creator<Addic7edSubtitle>() {
        @Override
        public Addic7edSubtitle createFromParcel(Parcel in) {
            return new Addic7edSubtitle(in);
        }

        @Override
        public Addic7edSubtitle[] newArray(int size) {
            return new Addic7edSubtitle[size];
        }
    };
}
