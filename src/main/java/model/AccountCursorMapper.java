/*
 * Reads the four account columns of the cursor's current row into a TraktProfile through its
 * Builder, without moving the cursor.
 */
package model;

import android.database.Cursor;

/** Maps the current row of an account-table cursor to a TraktProfile. */
public class AccountCursorMapper {
    public TraktProfile fromCursor(Cursor c) {
        // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing, so the
        // cursor must include all four.
        return new TraktProfile.Builder()
                .setUuid(c.getString(c.getColumnIndexOrThrow("traktUuid")))
                .setUsername(c.getString(c.getColumnIndexOrThrow("traktUsername")))
                .setProfileUrl(c.getString(c.getColumnIndexOrThrow("traktProfileUrl")))
                .setSettings(c.getString(c.getColumnIndexOrThrow("traktSettings")))
                .build();
    }
}
