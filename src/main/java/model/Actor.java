/*
 * Holds a person's fields as public members and parcels them. The eight strings are written as one
 * array, followed by order and gender as ints, and the Parcel constructor reads them back in that
 * same order.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A person: a cast member of a title (the actors row) or a person found by search. Sent as the
 * "Actor" extra to the actor screen, which loads the person by id (the TMDb person id).
 */
public class Actor implements Parcelable {
    public String id;
    public String character;
    public String department;
    public String name;
    public String profileUrl;
    public int order;
    public String overview;
    public int gender;
    public String videoId;
    public String videoType;

    public Actor(long id, String character, String department, String name, String profileUrl, int order,
                 String overview, int gender, String videoId, String videoType) {
        // The numeric id is stored as a String, which is the form that gets parcelled.
        this.id = Long.toString(id);
        this.character = character;
        this.department = department;
        this.name = name;
        this.profileUrl = profileUrl;
        this.order = order;
        this.overview = overview;
        this.gender = gender;
        this.videoId = videoId;
        this.videoType = videoType;
    }

    protected Actor(Parcel in) {
        // These indexes must match the array order in writeToParcel, so adding a field means
        // changing both places.
        String[] s = in.createStringArray();
        id = s[0]; character = s[1]; department = s[2]; name = s[3]; profileUrl = s[4];
        overview = s[5]; videoId = s[6]; videoType = s[7];
        // The two ints come after the string array, in the order they were written.
        order = in.readInt();
        gender = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStringArray(new String[]{id, character, department, name, profileUrl, overview, videoId, videoType});
        out.writeInt(order);
        out.writeInt(gender);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The factory the platform uses to rebuild an Actor from a Parcel, such as an Intent extra.
     */
    public static final Creator<Actor> CREATOR = new Creator<Actor>() {
        @Override
        public Actor createFromParcel(Parcel in) {
            return new Actor(in);
        }

        @Override
        public Actor[] newArray(int size) {
            return new Actor[size];
        }
    };
}
