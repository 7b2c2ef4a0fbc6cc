/*
 * A plain data holder with no behaviour. TraktListMapper fills one instance for each traktlist
 * row.
 */
package model;

/**
 * One Trakt list as the list screen shows it: a row of the traktlist table. Text fields are ""
 * when unset. listKind is 0 for the user's own lists (and the watchlist and collection), 1 for
 * liked lists.
 */
public class TraktList {
    public String description;
    public String createdAt;
    public String updatedAt;
    public String ownerName;
    public String ownerUsername;
    public String ownerAvatarUrl;
    public String sortBy;
    public String sortOrder;
    /**
     * Read from the likedList column, and 0 when the cursor lacks that column.
     */
    public int listKind;
}
