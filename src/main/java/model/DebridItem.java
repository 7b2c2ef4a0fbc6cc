/*
 * A holder that can be parcelled: the seven strings go out as one array, then size as a long and
 * progress as an int.
 */
package model;

/**
 * One row of the debrid cloud screen (DebridContract.Items), sent to DebridActionActivity and
 * back in the "debrid" extra. linkType is "Folder", "Item" or "Download"; link is the row's
 * "links" column and source its "provider" ("RD", "PM", "AD", "TB", "OC").
 */
public class DebridItem implements android.os.Parcelable {
    public String linkType, debridId, hash, link, name, status, source;
    public long size;
    public int progress;

    public DebridItem() {
    }

    protected DebridItem(android.os.Parcel in) {
        String[] s = in.createStringArray();
        // These indexes follow the array order in writeToParcel, so both sides must change
        // together.
        linkType = s[0]; debridId = s[1]; hash = s[2]; link = s[3]; name = s[4]; status = s[5]; source = s[6];
        // The long and the int are read after the array, in the order they were written.
        size = in.readLong();
        progress = in.readInt();
    }

    @Override
    public void writeToParcel(android.os.Parcel out, int flags) {
        out.writeStringArray(new String[]{linkType, debridId, hash, link, name, status, source});
        out.writeLong(size);
        out.writeInt(progress);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The factory the platform uses to rebuild the item from a Parcel, such as the "debrid" extra.
     */
    public static final Creator<DebridItem> CREATOR = new Creator<DebridItem>() {
        @Override
        public DebridItem createFromParcel(android.os.Parcel in) {
            return new DebridItem(in);
        }

        @Override
        public DebridItem[] newArray(int size) {
            return new DebridItem[size];
        }
    };
}
