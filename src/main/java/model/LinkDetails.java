/*
 * A plain holder that parcels its fields in declaration order. tmdbId and videoKey are left out of
 * the parcel, so a copy rebuilt from one has them null.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What is known of the video a link plays, sent to the player and the subtitle search in the
 * "videoDetails" extra. Season and episode are kept as text; videoType is "movie", "tv" or
 * "episode".
 */
public class LinkDetails implements Parcelable {
    public String title;
    public String videoType;
    public String season;
    public String episode;
    /** The id a debrid link is scrobbled under; empty when there is none. */
    public String traktId = "";
    public String year;
    public int runtime;
    public String imdbId;
    /** Set by LinkResolveService for the scrapers (not parcelled): the title's TMDb id (the show's
     * for an episode) and VideoDetails.buildKey of it. */
    public String tmdbId;
    public String videoKey;

    public LinkDetails() {
    }

    protected LinkDetails(Parcel in) {
        title = in.readString();
        videoType = in.readString();
        season = in.readString();
        episode = in.readString();
        // traktId is read back as written, so a null that was parcelled stays null instead of
        // returning to the "" default.
        traktId = in.readString();
        year = in.readString();
        // runtime is the only int, and its place between year and imdbId must match writeToParcel.
        runtime = in.readInt();
        imdbId = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(videoType);
        out.writeString(season);
        out.writeString(episode);
        out.writeString(traktId);
        out.writeString(year);
        out.writeInt(runtime);
        out.writeString(imdbId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The factory the platform uses to rebuild the details from a Parcel, such as the
     * "videoDetails" extra.
     */
    public static final Creator<LinkDetails> CREATOR = new Creator<LinkDetails>() {
        @Override
        public LinkDetails createFromParcel(Parcel in) {
            return new LinkDetails(in);
        }

        @Override
        public LinkDetails[] newArray(int size) {
            return new LinkDetails[size];
        }
    };
}
