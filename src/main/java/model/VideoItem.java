/*
 * A plain data card passed between screens as a Parcelable. writeToParcel writes the id and
 * logoUpdated as longs, then the seventeen text fields as one string array and the nine int fields
 * as one int array. The Parcel constructor unpacks both arrays by position. Builder fills a single
 * instance for code that builds items without a cursor.
 */
package model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One card of the app: a movie, show, season, episode, search result or debrid file. Passed
 * between screens in intents. Episodes keep their show's TMDb id in parentId and their own in
 * tmdbId; videoType is "movie", "tv", "season", "episode" or (in search) "actor".
 */
public class VideoItem implements Parcelable {
    public long id;
    public String videoType;
    public String tmdbId;
    public String parentId;
    public String title;
    public String description;
    public String year;
    public String cardImageUrl;
    public String backdropUrl;
    /**
     * logoUrl starts as "", while the other text fields start null until set.
     */
    public String logoUrl = "";
    public long logoUpdated;
    public String airDate;
    public String certification;
    /**
     * Builder.imdbId writes this field.
     */
    public String externalId;
    public String videoUrl;
    public String hash;
    public String studio;
    public String category;
    public String genre;
    public int seasonNumber;
    public int episodeNumber;
    public int runtime;
    public int episodeCount;
    public int categoryNo;
    public int page;
    public int totalPages;
    public int mediaType;
    public int sourceType;
    /** A debrid file's torrent id, for a link that does not carry it (not parcelled). */
    public String sourceId;

    public VideoItem() {
    }

    /**
     * Reading must mirror writeToParcel exactly: two longs, then the string array, then the int
     * array. Each array index must map to the same field on both sides, or every following field
     * arrives shifted.
     */
    protected VideoItem(Parcel in) {
        id = in.readLong();
        logoUpdated = in.readLong();
        String[] s = in.createStringArray();
        // Indexes 0 to 16 follow the order of the array built in writeToParcel.
        videoType = s[0]; tmdbId = s[1]; parentId = s[2]; title = s[3]; description = s[4];
        year = s[5]; cardImageUrl = s[6]; backdropUrl = s[7]; logoUrl = s[8]; airDate = s[9];
        certification = s[10]; externalId = s[11]; videoUrl = s[12]; hash = s[13];
        studio = s[14]; category = s[15]; genre = s[16];
        int[] n = in.createIntArray();
        // Indexes 0 to 8 follow the order of the int array built in writeToParcel.
        seasonNumber = n[0]; episodeNumber = n[1]; runtime = n[2]; episodeCount = n[3];
        categoryNo = n[4]; page = n[5]; totalPages = n[6]; mediaType = n[7]; sourceType = n[8];
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeLong(logoUpdated);
        // sourceId is not in this array, so a copy rebuilt from a Parcel has sourceId null.
        out.writeStringArray(new String[]{videoType, tmdbId, parentId, title, description, year,
                cardImageUrl, backdropUrl, logoUrl, airDate, certification, externalId, videoUrl,
                hash, studio, category, genre});
        // The positions must match n[0] to n[8] in the Parcel constructor.
        out.writeIntArray(new int[]{seasonNumber, episodeNumber, runtime, episodeCount,
                categoryNo, page, totalPages, mediaType, sourceType});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<VideoItem> CREATOR = new Creator<VideoItem>() {
        @Override
        public VideoItem createFromParcel(Parcel in) {
            return new VideoItem(in);
        }

        @Override
        public VideoItem[] newArray(int size) {
            return new VideoItem[size];
        }
    };

    /** Builds an item field by field (the debrid screen plays files this way). */
    public static class Builder {
        /**
         * Every setter changes this one instance, and build returns it without copying.
         */
        private final VideoItem v = new VideoItem();

        public Builder id(long id) { v.id = id; return this; }
        public Builder title(String title) { v.title = title; return this; }
        public Builder description(String description) { v.description = description; return this; }
        /**
         * The year is stored as text, so year(1999) gives "1999", the same form the cursor mappers
         * produce.
         */
        public Builder year(int year) { v.year = Integer.toString(year); return this; }
        public Builder studio(String studio) { v.studio = studio; return this; }
        public Builder category(String category) { v.category = category; return this; }
        public Builder videoUrl(String videoUrl) { v.videoUrl = videoUrl; return this; }
        public Builder cardImageUrl(String url) { v.cardImageUrl = url; return this; }
        public Builder hash(String hash) { v.hash = hash; return this; }
        public Builder backgroundImageUrl(String url) { v.backdropUrl = url; return this; }
        public Builder imdbId(String imdbId) { v.externalId = imdbId; return this; }
        public Builder tmdbId(String tmdbId) { v.tmdbId = tmdbId; return this; }
        public Builder mediaType(int mediaType) { v.mediaType = mediaType; return this; }
        public Builder sourceType(int sourceType) { v.sourceType = sourceType; return this; }
        public Builder genre(String genre) { v.genre = genre; return this; }

        public VideoItem build() { return v; }
    }
}
