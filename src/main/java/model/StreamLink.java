/*
 * Carries one playable link between components as a Parcelable. The Parcel constructor and
 * writeToParcel must handle the fields in exactly the same order, and Android rebuilds the object
 * through CREATOR.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A playable link as the player's video info shows it, sent in the "videoLink" extra. size is in
 * hundredths of a MB (204800 is 2 GB), bitrate in tenths of Mb/s; linkType 1 is a torrent, shown
 * by its hash, any other type by its URL.
 */
public class StreamLink implements Parcelable {
    public String fileName;
    public String source;
    public String quality;
    public long size;
    public long bitrate;
    public int linkType;
    public String hash;
    public String url;

    public StreamLink() {
    }

    protected StreamLink(Parcel in) {
        fileName = in.readString();
        source = in.readString();
        quality = in.readString();
        // size and bitrate travel as longs, and linkType as an int, in the same positions that
        // writeToParcel writes them.
        size = in.readLong();
        bitrate = in.readLong();
        linkType = in.readInt();
        hash = in.readString();
        url = in.readString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order must match the Parcel constructor field by field, so a new field goes in at
        // the same position on both sides; otherwise every later field is read shifted.
        out.writeString(fileName);
        out.writeString(source);
        out.writeString(quality);
        out.writeLong(size);
        out.writeLong(bitrate);
        out.writeInt(linkType);
        out.writeString(hash);
        out.writeString(url);
    }

    @Override
    public int describeContents() {
        // None of the fields is a file descriptor, so no content flags are reported.
        return 0;
    }

    public static final Creator<StreamLink> CREATOR = new Creator<StreamLink>() {
        @Override
        public StreamLink createFromParcel(Parcel in) {
            return new StreamLink(in);
        }

        @Override
        public StreamLink[] newArray(int size) {
            return new StreamLink[size];
        }
    };
}
