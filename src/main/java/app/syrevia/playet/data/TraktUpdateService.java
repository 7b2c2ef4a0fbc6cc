/*
 * Runs two background jobs for the Intent action it receives. One refreshes the local watchList,
 * and optionally the traktlistitem rows, from JSON returned by the native getCollection and
 * getHidden methods. The other rebuilds watchhistory for shows and movies, or for one title, from
 * native getHistory output. The watchlist job writes through the content resolver, prunes rows
 * whose ids were not fetched, and starts a background detail fetch for watchList entries that have
 * no tv or movie row. The history job fills the trakthistory staging data first, then reconciles
 * watchhistory against it with SQL, merges in-progress scrobble events when the library is
 * enabled, and recomputes per-title counts. Both jobs share the AppDatabase singleton, so the
 * staging rows must be written before the reconcile queries run.
 */
package app.syrevia.playet.data;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import androidx.annotation.Keep;

import app.syrevia.playet.R;
import app.syrevia.playet.Utils;
import app.syrevia.playet.WeydGlobals;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Being an IntentService, it handles queued intents one at a time on its own worker thread, so the
 * blocking network and database calls below do not run on the main thread.
 */
public class TraktUpdateService extends IntentService {
   /**
    * Loop order for both sync jobs: shows first, then movies. These plural names are turned into
    * the "tv" and "movie" values stored in the tables.
    */
   private static final String[] videoTypes = {"shows", "movies"};

   public TraktUpdateService() {
      super("TraktUpdateService");
   }

   /**
    * Runs on whichever thread calls it; syncWatchlist calls it on a new Thread. Any type other
    * than "shows" is fetched as "movie".
    */
   private static void syncVideoDetails(String type, List<String> tmdbIds) {
      (new TmdbDetailsFetcher(WeydGlobals.getAppContext())).fetchDetails(tmdbIds, type.equals("shows") ? "tv" : "movie");
   }

   /**
    * Quotes each id with sqlEscapeString and joins them with commas for a NOT IN clause, e.g.
    * ["12", "o'x"] gives '12','o''x'. An empty list gives an empty string, and every caller checks
    * the list size before calling.
    */
   private static String toSqlList(List<String> ids) {
      StringJoiner joiner = new StringJoiner(",");
      for (String id : ids) {
         joiner.add(DatabaseUtils.sqlEscapeString(id));
      }
      return joiner.toString();
   }

   /**
    * Runs a single-title sync when the intent carries traktId; otherwise it runs a full sync of
    * each type in videoTypes. Each type's failure is caught on its own, so a failed shows pass
    * still lets the movies pass run.
    */
   private void syncHistory(Intent intent) {
      if (intent.hasExtra("traktId")) {
         String traktId = intent.getStringExtra("traktId");
         String videoType = intent.getStringExtra("videotype");
         String tmdbId = intent.getStringExtra("tmdbId");
         // Without videotype there is nothing to sync. The value is compared with "shows" and
         // "movies" downstream, so it must use that plural form.
         if (videoType == null) {
            return;
         }

         try {
            this.syncWatchHistory(intent, videoType, false, traktId, tmdbId);
         } catch (Exception e) {
            if ((!intent.hasExtra("showToast") || intent.getBooleanExtra("showToast", true))
                    && !intent.hasExtra("traktId")) {
               Utils.showToast("Failed to sync " + videoType + " watch history", Toast.LENGTH_LONG);
            }
         }
      } else {
         for (String type : videoTypes) {
            try {
               // A full sync passes empty ids; syncWatchHistory reads the ids from each JSON entry
               // instead.
               this.syncWatchHistory(intent, type, true, "", "");
            } catch (Exception e) {
               // With no traktId extra, the failure toast depends only on showToast, which counts
               // as true when the extra is absent.
               if ((!intent.hasExtra("showToast") || intent.getBooleanExtra("showToast", true))
                       && !intent.hasExtra("traktId")) {
                  Utils.showToast("Failed to sync " + type + " watch history", Toast.LENGTH_LONG);
               }
            }
         }
      }

   }

   /**
    * Processes each type inside its own try block. An exception anywhere in a pass shows the
    * failure toast and skips the rest of that pass, including the list-check mark. The optional
    * new-episode check runs once, after both passes.
    */
   private void syncWatchlist(Intent intent) {
      // Read once, so both passes use the same setting even if the preference changes mid-run.
      boolean listSyncEnabled = WeydGlobals.isListSyncEnabled();
      boolean checkNewEpisodes = intent.getBooleanExtra("checkNewEpisodes", false);

      for (String type : videoTypes) {
         String videoType;
         if (type.equals("shows")) {
            videoType = "tv";
         } else {
            videoType = "movie";
         }

         try {
            List<ContentValues> watchListValues = new ArrayList<>();
            List<ContentValues> listItemValues = new ArrayList<>();
            JSONArray collection = new JSONArray(getCollection(type));
            // An empty collection aborts this type before anything is inserted or pruned, so the
            // stored rows stay as they were and the failure toast is shown.
            if (collection.length() == 0) {
               throw new Exception(type + " collection list is empty");
            }

            List<String> hiddenCollected = new ArrayList<>();
            List<String> hiddenListed = new ArrayList<>();
            // a broken hidden list does not stop the watchlist download
            try {
               // Hidden type 1 goes to hiddenListed and type 2 to hiddenCollected; other types are
               // dropped. The ids are stored as decimal text from getLong, so hidden 42 becomes
               // "42", which matches a traktid of "42" but not "042".
               JSONArray hidden = new JSONArray(getHidden(type));

               for (int i = 0; i < hidden.length(); ++i) {
                  JSONObject hiddenObject = hidden.getJSONObject(i);
                  int hiddenType = hiddenObject.getInt("type");
                  if (hiddenType != 1) {
                     if (hiddenType == 2) {
                        hiddenCollected.add(Long.toString(hiddenObject.getLong("hidden")));
                     }
                  } else {
                     hiddenListed.add(Long.toString(hiddenObject.getLong("hidden")));
                  }
               }
            } catch (Exception ignored) {}

            List<String> watchListIds = new ArrayList<>();
            List<String> rankedIds = new ArrayList<>();
            List<String> collectedIds = new ArrayList<>();

            for (int i = 0; i < collection.length(); ++i) {
               ContentValues values = new ContentValues();
               JSONObject item = collection.getJSONObject(i);
               int itemType = item.getInt("type");
               // The mapping crosses over: collection type 1 is filtered by hidden type 2, and
               // collection type 3 by hidden type 1. Items of type 2 are never filtered.
               if (itemType == 1) {
                  if (hiddenCollected.contains(item.getString("traktid"))) {
                     continue;
                  }
               } else if (itemType == 3) {
                  if (hiddenListed.contains(item.getString("traktid"))) {
                     continue;
                  }
               }

               // Every item that survives the filter becomes a watchList row, with caughtUp,
               // nextSeason and nextEpisode reset to 0 and both timestamps set to now.
               values.put("videoType", videoType);
               values.put("tmdbId", item.getString("tmdbid"));
               // Feeds the watchList prune below; duplicate tmdbids are harmless inside NOT IN.
               watchListIds.add(item.getString("tmdbid"));
               values.put("traktId", item.getString("traktid"));
               values.put("caughtUp", 0);
               values.put("wl_lastUpdated", Long.valueOf(System.currentTimeMillis()));
               values.put("wl_lastActivity", Long.valueOf(System.currentTimeMillis()));
               values.put("nextSeason", 0);
               values.put("nextEpisode", 0);
               watchListValues.add(values);
               // When listSyncEnabled is off, only watchList rows are built. The id lists stay empty,
               // so neither traktlistitem prune runs.
               if (!listSyncEnabled) {
                  continue;
               }

               // Re-reads the same type field as itemType. Type 1 becomes a collected item under
               // listTraktId -1; type 2 becomes a ranked item under -2, with the "collected" value
               // stored as showAdded; type 3 items get only their watchList row.
               int listType = item.getInt("type");
               if (listType == 1) {
                  ContentValues listValues = new ContentValues();
                  listValues.put("showAdded", "");
                  listValues.put("showTitle", "");
                  listValues.put("showReleased", "");
                  listValues.put("showPopularity", "");
                  listValues.put("showLastWatched", "");
                  listValues.put("showVideoType", videoType);
                  listValues.put("listTraktId", -1);
                  listValues.put("showTmdbId", item.getString("tmdbid"));
                  collectedIds.add(item.getString("tmdbid"));
                  listValues.put("traktId", item.getString("traktid"));
                  listValues.put("showCollected", item.getString("collected"));
                  listItemValues.add(listValues);
               } else if (listType == 2) {
                  ContentValues listValues = new ContentValues();
                  listValues.put("showCollected", "");
                  listValues.put("showTitle", "");
                  listValues.put("showReleased", "");
                  listValues.put("showPopularity", "");
                  listValues.put("showLastWatched", "");
                  listValues.put("showVideoType", videoType);
                  listValues.put("listTraktId", -2);
                  listValues.put("showTmdbId", item.getString("tmdbid"));
                  rankedIds.add(item.getString("tmdbid"));
                  listValues.put("traktId", item.getString("traktid"));
                  listValues.put("showAdded", item.getString("collected"));
                  listValues.put("showRank", item.getInt("rank"));
                  listItemValues.add(listValues);
               }
            }

            ContentValues[] listItemArray = listItemValues.toArray(new ContentValues[0]);
            // List items are inserted before pruning, so freshly fetched ids are already present
            // when the NOT IN delete runs. With list sync off, the array is empty.
            this.getApplicationContext().getContentResolver().bulkInsert(TraktListContract.TraktListUris.CONTENT_URI, listItemArray);
            SQLiteOpenHelper helper = AppDatabase.getInstance(this.getApplicationContext());

            // Removes collected (-1) items of this video type that were not fetched. For example,
            // stored tmdbIds 10, 11 and 12 with fetched 10 and 12 delete only 11. A failed delete
            // is ignored, and refreshLists still runs.
            if (collectedIds.size() > 0) {
               String idList = toSqlList(collectedIds);
               StringBuilder query = new StringBuilder("DELETE FROM traktlistitem WHERE " + "showVideoType" + " = '");
               query.append(videoType);
               query.append("' ");
               query.append(" AND ");
               query.append("listTraktId");
               query.append(" = ");
               query.append(-1);
               query.append(" ");
               query.append(" AND ");
               query.append("showTmdbId");
               query.append(" NOT IN ( ");
               query.append(idList);
               query.append(" )");
               String deleteQuery = query.toString();
               try {
                  helper.getWritableDatabase().execSQL(deleteQuery);
               } catch (Exception ignored) {}

               WatchDataRefresher.refreshLists();
            }

            // Same prune for the ranked list (-2); it runs only when at least one ranked item was
            // fetched.
            if (rankedIds.size() > 0) {
               String idList = toSqlList(rankedIds);
               StringBuilder query = new StringBuilder("DELETE FROM traktlistitem WHERE " + "showVideoType" + " = '");
               query.append(videoType);
               query.append("' ");
               query.append(" AND ");
               query.append("listTraktId");
               query.append(" = ");
               query.append(-2);
               query.append(" ");
               query.append(" AND ");
               query.append("showTmdbId");
               query.append(" NOT IN ( ");
               query.append(idList);
               query.append(" )");
               String deleteQuery = query.toString();
               try {
                  helper.getWritableDatabase().execSQL(deleteQuery);
               } catch (Exception ignored) {}

               WatchDataRefresher.refreshLists();
            }

            ContentValues[] watchListArray = watchListValues.toArray(new ContentValues[0]);
            // The watchList rows are inserted before the prune below. If every item was filtered
            // as hidden, watchListIds stays empty and no watchList row is removed.
            this.getApplicationContext().getContentResolver().bulkInsert(WatchContract.WatchListUris.CONTENT_URI, watchListArray);
            // Deletes watchList rows of this video type whose tmdbId was not fetched, e.g. a title
            // dropped from the fetched collection.
            if (watchListIds.size() > 0) {
               String idList = toSqlList(watchListIds);
               StringBuilder query = new StringBuilder("DELETE FROM ");
               query.append("watchList");
               query.append(" WHERE ");
               query.append("videoType");
               query.append(" = '");
               query.append(videoType);
               query.append("' ");
               query.append(" AND ");
               query.append("tmdbId");
               query.append(" NOT IN ( ");
               query.append(idList);
               query.append(" )");
               String deleteQuery = query.toString();
               try {
                  helper.getWritableDatabase().execSQL(deleteQuery);
               } catch (Exception ignored) {}

               WatchDataRefresher.refreshLists();
            }

            SQLiteOpenHelper readHelper = AppDatabase.getInstance(this.getApplicationContext());
            // The LEFT JOIN keeps only watchList ids of this type that have no video_id row in tv
            // or movie, i.e. titles whose details were never fetched.
            String missingQuery = type.equals("shows")
                    ? "SELECT tmdbId FROM watchList LEFT JOIN tv ON tmdbId = video_id WHERE videoType = 'tv' AND video_id IS NULL;"
                    : "SELECT tmdbId FROM watchList LEFT JOIN movie ON tmdbId = video_id WHERE videoType = 'movie' AND video_id IS NULL;";

            Cursor cursor;
            try {
               cursor = readHelper.getReadableDatabase().rawQuery(missingQuery, null);
            } catch (Exception e) {
               cursor = this.getApplicationContext().getContentResolver()
                       .query(WatchContract.WatchListUris.CONTENT_URI, null, null, null, null);
            }

            List<String> missingIds = new ArrayList<>();
            if (cursor != null) {
               if (cursor.moveToFirst()) {
                  while (!cursor.isAfterLast()) {
                     String missingId = cursor.getString(cursor.getColumnIndex("tmdbId"));
                     // Skips ids stored as the literal text "null".
                     if (!missingId.equals("null")) {
                        missingIds.add(missingId);
                     }

                     cursor.moveToNext();
                  }
               }

               if (!cursor.isClosed()) {
                  cursor.close();
               }
            }

            // The detail fetch runs on a separate thread so this intent does not wait for it.
            // missingIds is not touched again after being handed off.
            if (missingIds.size() > 0) {
               (new Thread(() -> syncVideoDetails(type, missingIds))).start();
            }

            // Marked only when the whole pass succeeded, since any earlier exception jumps to the
            // catch below.
            if (type.equals("shows")) {
               WeydGlobals.markTvListCheck();
            } else if (type.equals("movies")) {
               WeydGlobals.markMovieListCheck();
            }

            if (!intent.hasExtra("showToast") || intent.getBooleanExtra("showToast", true)) {
               Utils.showToast("Trakt " + type + " watchlist downloaded", Toast.LENGTH_SHORT);
            }
         } catch (Exception e) {
            if (!intent.hasExtra("showToast") || intent.getBooleanExtra("showToast", true)) {
               Utils.showToast("Failed to download " + type + " watchlist", Toast.LENGTH_LONG);
            }
         }
      }

      // Runs whether or not either pass succeeded.
      if (checkNewEpisodes) {
         WatchDataRefresher.checkNewEpisodes(true);
      }

   }

   /**
    * Clears staging, fetches history, builds rows in memory, bulk-inserts them to staging, then
    * reconciles watchhistory: delete stale rows, copy new ones, refresh activity times, merge
    * scrobble progress, clean hidden episodes, and update counts. It throws on an "ERROR" reply or
    * an empty full-sync reply; most other SQL and parse errors are swallowed.
    */
   private void syncWatchHistory(Intent intent, String type, boolean syncAll, String traktId, String tmdbId) throws Exception {
      // Parses UTC timestamps with milliseconds and a literal Z suffix. A string that does not fit
      // this pattern fails to parse, and the callers below then use 0.
      DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      // "1=1" clears every staging row, so staging holds only this run's data. The clear happens
      // before the fetch, so a failed fetch leaves staging empty.
      this.getApplicationContext().getContentResolver().delete(WatchContract.WatchHistoryUris.TRAKT_CONTENT_URI, "1=1", null);
      ArrayList<ContentValues> watchHistorySync = new ArrayList<>();
      String whAll = (type.equals("shows")) ? getHistory(traktId, "shows", syncAll) : getHistory(traktId, "movies", syncAll);

      // getHistory signals failure with this string rather than by throwing.
      if(whAll.equals("ERROR")) {
         throw new Exception(type + " Get History returned ERROR");
      }

      ArrayList<String> hiddenWatched = new ArrayList<>();
      // A missing or broken hidden list means nothing is treated as hidden.
      try {
         JSONArray array = new JSONArray(getHiddenWatched(type));

         for(int i = 0; i < array.length(); ++i) {
            JSONObject object = array.getJSONObject(i);
            hiddenWatched.add(Long.toString(object.getLong("hidden")));
         }
      } catch (Exception ignored) { }

      JSONArray whJA = new JSONArray(whAll);
      // Only a full sync treats an empty reply as failure. A single-title sync with no entries
      // continues, and the staging comparison below then deletes that title's watchhistory rows
      // (only completed ones when the library is enabled).
      if(syncAll && whJA.length() == 0) {
         throw new Exception(type + " Get History returned an empty set");
      }

      for(int i = 0; i < whJA.length(); ++i) {
         JSONObject jsonObject = whJA.getJSONObject(i);
         hiddenCheck:
         {
            // A full sync checks each entry's own traktid. A single sync checks the requested
            // traktId, so a hidden title skips every entry.
            if(syncAll) {
               if(hiddenWatched.contains(jsonObject.getString("traktid"))) {
                  break hiddenCheck;
               }
            } else if(hiddenWatched.contains(traktId)) {
               break hiddenCheck;
            }

            boolean sync = true;
            // Movies keep one row per tmdbId. The first entry creates the row; a later entry for
            // the same id raises wl_lastActivity only if its parsed time is larger. An unparseable
            // time gives 0 and never raises it.
            if (type.equals("movies") && watchHistorySync.size() > 0) {
               for(int j = 0; j < watchHistorySync.size(); ++j) {
                  if(watchHistorySync.get(j).getAsString("tmdbId").equals(jsonObject.getString("tmdbid"))) {
                     long lastWatchedLong = 0;

                     try {
                        Date date = format.parse(jsonObject.getString("lastwatched"));
                        Objects.requireNonNull(date);
                        lastWatchedLong = date.getTime();
                     } catch (Exception ignored) { }

                     if(watchHistorySync.get(j).getAsLong("wl_lastActivity") < lastWatchedLong) {
                        watchHistorySync.get(j).put("wl_lastActivity", lastWatchedLong);
                     }

                     sync = false;
                  }
               }
            }

            if(sync) {
               ContentValues watchValues = new ContentValues();
               if (type.equals("shows")) {
                  watchValues.put("videoType", "tv");
               } else if (type.equals("movies")) {
                  watchValues.put("videoType", "movie");
               }

               // Season and episode are read for movies too, so every entry must carry these keys,
               // or getString throws and the whole sync for this type fails.
               watchValues.put("seasonNumber", jsonObject.getString("season"));
               watchValues.put("episodeNumber", jsonObject.getString("episode"));
               watchValues.put("videoLength", 0);
               watchValues.put("stopPoint", 0);
               watchValues.put("completed", 1);
               watchValues.put("scrobblePercent", 0d);
               // A single-title sync writes the ids from the intent rather than the ones in the
               // JSON.
               if(syncAll) {
                  watchValues.put("tmdbId", jsonObject.getString("tmdbid"));
                  watchValues.put("traktId", jsonObject.getString("traktid"));
               } else {
                  watchValues.put("tmdbId", tmdbId);
                  watchValues.put("traktId", traktId);
               }

               watchValues.put("wl_lastUpdated", System.currentTimeMillis());
               long lastWatchedLong = 0L;

               try {
                  Date date = format.parse(jsonObject.getString("lastwatched"));
                  Objects.requireNonNull(date);
                  lastWatchedLong = date.getTime();
               } catch (Exception ignored) { }

               watchValues.put("wl_lastActivity", lastWatchedLong);
               watchHistorySync.add(watchValues);
            }
         }
      }

      ContentValues[] watchValues = new ContentValues[0];
      watchValues = watchHistorySync.toArray(watchValues);
      // Fills the staging data that the trakthistory queries below compare against.
      this.getApplicationContext().getContentResolver().bulkInsert(WatchContract.WatchHistoryUris.TRAKT_CONTENT_URI, watchValues);
      SQLiteDatabase db = AppDatabase.getInstance(this.getApplicationContext()).getWritableDatabase();
      String deleteQuery;
      // A full sync removes this type's history for titles no longer on watchList. The result
      // therefore depends on the watchList contents at this moment.
      if (syncAll) {
         String videoType = type.equals("shows") ? "tv" : "movie";
         deleteQuery = "DELETE FROM " + "watchhistory" + " WHERE " + "videoType"
                 + "='" + videoType + "'" +
                 " AND " + " NOT EXISTS " + "(SELECT * FROM " + "watchList" + " AS T2  WHERE T2." + "videoType" + "=" + "watchhistory" + "." + "videoType" + " AND T2." + "tmdbId" + "=" + "watchhistory" + "." + "tmdbId" + ") ";
         db.execSQL(deleteQuery);
      }

      String videoType = type.equals("shows") ? "tv" : "movie";
      // The "?" exists only for a single-title sync, which is why the bind argument is passed only
      // in that case below.
      String tmdbIdFilter = !syncAll ? "watchhistory.tmdbId = ? AND " : "";
      // Deletes this type's watchhistory rows that have no staging row with the same type, tmdbId,
      // season and episode. When the library is enabled, only completed rows are deleted, so local
      // in-progress rows survive this step and are handled by the scrobble merge.
      deleteQuery = "DELETE FROM " + "watchhistory" + " WHERE " +
              "videoType" + "='" + videoType + "'" +
              " AND " + tmdbIdFilter +
              " NOT EXISTS (SELECT * FROM " + "trakthistory" + " AS T2  WHERE " + "watchhistory" + "." + "videoType" + " =  T2." + "videoType" + " AND " + "watchhistory" + "." + "tmdbId" + " =  T2." + "tmdbId" + " AND " + "watchhistory" + "." + "seasonNumber" + " =  T2." + "seasonNumber" + " AND " + "watchhistory" + "." + "episodeNumber" + " =  T2." + "episodeNumber" + ") " +
              (WeydGlobals.isLibraryEnabled() ? " AND completed=1 " : "");
      if (!syncAll) {
         db.execSQL(deleteQuery, new Object[]{tmdbId});
      } else {
         db.execSQL(deleteQuery);
      }

      // Finds staging rows not yet in watchhistory. It is not filtered by type, which works
      // because staging was cleared at the start and holds only this run's rows.
      String newRowsQuery = "SELECT * FROM trakthistory AS T1 WHERE  NOT EXISTS (SELECT * FROM watchhistory AS T2  WHERE T1." + "videoType" + " =  T2." + "videoType" + " AND T1." + "tmdbId" + " =  T2." + "tmdbId" + " AND T1." + "seasonNumber" + " =  T2." + "seasonNumber" + " AND T1." + "episodeNumber" + " =  T2." + "episodeNumber" + ");";
      Cursor cursor = db.rawQuery(newRowsQuery, null, null);
      if (cursor != null) {
         if (cursor.moveToFirst()) {
            ArrayList<ContentValues> insertSync = new ArrayList<>();

            while(!cursor.isAfterLast()) {
               ContentValues cv = new ContentValues();
               DatabaseUtils.cursorRowToContentValues(cursor, cv);
               // Drops the staging _id so the watchhistory insert assigns its own key.
               cv.remove("_id");
               insertSync.add(cv);
               cursor.moveToNext();
            }

            ContentValues[] insertSyncCVA = new ContentValues[0];
            insertSyncCVA = insertSync.toArray(insertSyncCVA);
            this.getApplicationContext().getContentResolver().bulkInsert(WatchContract.WatchHistoryUris.CONTENT_URI, insertSyncCVA);
         }

         if (!cursor.isClosed()) {
            cursor.close();
         }
      }

      try {
         // Copies activity times from staging onto matching rows, matched by tmdbId, season and
         // episode without videoType. IFNULL keeps the old time when there is no match.
         String query = "UPDATE watchhistory SET wl_lastActivity= IFNULL( (SELECT wl_lastActivity FROM trakthistory WHERE trakthistory.tmdbId=watchhistory.tmdbId AND trakthistory.seasonNumber=watchhistory.seasonNumber AND trakthistory.episodeNumber=watchhistory.episodeNumber), wl_lastActivity)";
         db.execSQL(query);
      } catch (Exception ignored) { }

      // Collects this type's in-progress rows (all of them, or one title's). Any row not confirmed
      // by a scrobble event below is deleted at the end.
      if (WeydGlobals.isLibraryEnabled()) {
         Cursor progressCursor;
         if (syncAll) {
            progressCursor = this.getApplicationContext().getContentResolver().query(WatchContract.WatchHistoryUris.CONTENT_URI, null, "videoType= ? " + " AND " + "completed= ? ", new String[]{type.equals("shows") ? "tv" : "movie", "0"}, null);
         } else {
            progressCursor = this.getApplicationContext().getContentResolver().query(WatchContract.WatchHistoryUris.CONTENT_URI, null, "videoType= ? " + " AND " + "tmdbId = ? " + " AND " + "completed= ? ", new String[]{type.equals("shows") ? "tv" : "movie", tmdbId, "0"}, null);
         }

         ArrayList<ContentValues> inProgressSync = new ArrayList<>();
         if (progressCursor != null) {
            if (progressCursor.getCount() > 0 && progressCursor.moveToFirst()) {
               while (!progressCursor.isAfterLast()) {
                  ContentValues cv = new ContentValues();
                  cv.put("videoType", progressCursor.getString(progressCursor.getColumnIndex("videoType")));
                  cv.put("seasonNumber", progressCursor.getString(progressCursor.getColumnIndex("seasonNumber")));
                  cv.put("episodeNumber", progressCursor.getString(progressCursor.getColumnIndex("episodeNumber")));
                  cv.put("traktId", progressCursor.getString(progressCursor.getColumnIndex("traktId")));
                  inProgressSync.add(cv);
                  progressCursor.moveToNext();
               }
            }

            if (!progressCursor.isClosed()) {
               progressCursor.close();
            }
         }

         String progressActivity = TraktHelper.getScrobbleEvents(type);
         // a failing scrobble event stops the loop; entries still left are removed below
         try {
            JSONArray progressA = new JSONArray(progressActivity);

            for (int i = 0; i < progressA.length(); ++i) {
               JSONObject progressObject = progressA.getJSONObject(i);
               String progressTraktId = progressObject.getString("traktid");
               // A single sync only handles events for the requested title.
               if (!syncAll && !traktId.equals(progressTraktId)) {
                  continue;
               }

               Cursor entryCursor;
               // Show events match an existing row by traktId, season and episode; movie events
               // match by traktId alone.
               if (type.equals("shows")) {
                  entryCursor = this.getApplicationContext().getContentResolver().query(WatchContract.WatchHistoryUris.CONTENT_URI, null, "videoType = ?  AND traktId = ?  AND seasonNumber = ?  AND episodeNumber = ? ", new String[]{"tv", progressTraktId, progressObject.getString("season"), progressObject.getString("episode")}, null);
               } else {
                  entryCursor = this.getApplicationContext().getContentResolver().query(WatchContract.WatchHistoryUris.CONTENT_URI, null, "videoType = ?  AND traktId = ? ", new String[]{"movie", progressTraktId}, null);
               }

               boolean insert = true;
               if (entryCursor != null) {
                  if (entryCursor.getCount() > 0 && entryCursor.moveToFirst()) {
                     // Removes the matched entry from the delete list so this in-progress row
                     // survives. For movies the match also compares season and episode text.
                     Iterator<ContentValues> progressIterator = inProgressSync.iterator();

                     while (progressIterator.hasNext()) {
                        ContentValues cvt = progressIterator.next();
                        String cvtvt = cvt.getAsString("videoType");
                        String cvt2vt = type.equals("shows") ? "tv" : "movie";
                        if (cvtvt.equals(cvt2vt) && cvt.getAsString("traktId").equals(progressTraktId) && cvt.getAsString("seasonNumber").equals(progressObject.getString("season")) && cvt.getAsString("episodeNumber").equals(progressObject.getString("episode"))) {
                           progressIterator.remove();
                        }
                     }

                     ContentValues updateValues = new ContentValues();
                     // For shows, with the in-progress auto-hide preference off, the row is set
                     // back to in progress. Otherwise completed is left unchanged.
                     if (type.equals("shows") && !WeydGlobals.prefs.getBoolean(WeydGlobals.getAppContext().getString(R.string.pref_inProgressAutoHide_toggle_key), WeydGlobals.getAppContext().getResources().getBoolean(R.bool.pref_inProgressAutoHide_toggle_default))) {
                        updateValues.put("completed", 0);
                     }
                     // When a length is known, the percent becomes a stop point, e.g. a length of
                     // 3600 at 25 percent gives stopPoint 900 and a stored percent of 0. When the
                     // length is 0, the percent is kept and stopPoint is 0.
                     long lengthHours = entryCursor.getLong(entryCursor.getColumnIndex("videoLength"));
                     double scrobblePercent = progressObject.getDouble("percent");
                     if (lengthHours > 0L) {
                        updateValues.put("stopPoint", Math.round((double)lengthHours * (scrobblePercent / 100d)));
                        updateValues.put("scrobblePercent", 0d);
                     } else {
                        updateValues.put("stopPoint", 0);
                        updateValues.put("scrobblePercent", scrobblePercent);
                     }
                     updateValues.put("wl_lastUpdated", System.currentTimeMillis());

                     long lastWatchedLong;
                     try {
                        Date date = format.parse(progressObject.getString("lastwatched"));
                        Objects.requireNonNull(date);
                        lastWatchedLong = date.getTime();
                     } catch (Exception ignored) {
                        lastWatchedLong = 0L;
                     }

                     updateValues.put("wl_lastActivity", lastWatchedLong);
                     // Updates only the first matching row, selected by its _id.
                     this.getApplicationContext().getContentResolver().update(WatchContract.WatchHistoryUris.CONTENT_URI, updateValues, "_id=?", new String[]{Long.toString(entryCursor.getLong(entryCursor.getColumnIndex("_id")))});
                     insert = false;
                  }

                  if (!entryCursor.isClosed()) {
                     entryCursor.close();
                  }
               }

               // No local row for this event, so one is created as in progress, carrying the raw
               // percent.
               if (insert) {
                  ContentValues newValues = new ContentValues();
                  if (type.equals("shows")) {
                     newValues.put("videoType", "tv");
                  } else if (type.equals("movies")) {
                     newValues.put("videoType", "movie");
                  }

                  newValues.put("seasonNumber", progressObject.getString("season"));
                  newValues.put("episodeNumber", progressObject.getString("episode"));
                  newValues.put("videoLength", 0);
                  newValues.put("stopPoint", 0);
                  newValues.put("completed", 0);
                  newValues.put("scrobblePercent", progressObject.getDouble("percent"));
                  newValues.put("tmdbId", progressObject.getString("tmdbid"));
                  newValues.put("traktId", progressObject.getString("traktid"));
                  newValues.put("wl_lastUpdated", System.currentTimeMillis());

                  long lastWatchedLong;
                  try {
                     Date date = format.parse(progressObject.getString("lastwatched"));
                     Objects.requireNonNull(date);
                     lastWatchedLong = date.getTime();
                  } catch (Exception ignored) {
                     lastWatchedLong = 0L;
                  }

                  newValues.put("wl_lastActivity", lastWatchedLong);
                  this.getApplicationContext().getContentResolver().insert(WatchContract.WatchHistoryUris.CONTENT_URI, newValues);
               }
            }
         } catch (Exception ignored) { }

         // Rows still in the list had no matching scrobble event and are deleted one by one. A
         // failed delete does not stop the others.
         if (inProgressSync.size() > 0) {
            Iterator<ContentValues> progressRUD = inProgressSync.iterator();

            while (progressRUD.hasNext()) {
               ContentValues progressRUDV = progressRUD.next();

               try {
                  this.getApplicationContext().getContentResolver().delete(WatchContract.WatchHistoryUris.CONTENT_URI, "videoType = ?  AND traktId = ?  AND seasonNumber = ?  AND episodeNumber = ? ",
                     new String[]{progressRUDV.getAsString("videoType"), progressRUDV.getAsString("traktId"),
                       progressRUDV.getAsString("seasonNumber"), progressRUDV.getAsString("episodeNumber")});
               } catch (Exception ignored) { }
            }
         }
      }

      // Repeats the activity copy after the scrobble merge, this time also matching on videoType,
      // so staging times replace the scrobble times on rows that exist in both.
      if (syncAll) {
         String lastActivityQuery = "UPDATE watchhistory SET wl_lastActivity =  IFNULL((SELECT wl_lastActivity FROM trakthistory AS T2  WHERE watchhistory.videoType =  T2.videoType AND watchhistory.tmdbId =  T2.tmdbId AND watchhistory.seasonNumber =  T2.seasonNumber AND watchhistory.episodeNumber =  T2.episodeNumber ), wl_lastActivity);";
         db.execSQL(lastActivityQuery);
      }

      // History checks are marked only for full syncs.
      if (syncAll) {
         if (type.equals("movies")) {
            WeydGlobals.markMovieHistoryCheck();
         } else if (type.equals("shows")) {
            WeydGlobals.markTvHistoryCheck();
         }
      }

      try {
         // A tv episode that now appears in watchhistory is no longer kept as hidden.
         deleteQuery = "DELETE FROM hiddenepisodes WHERE " + " EXISTS (SELECT * FROM watchhistory WHERE videoType =" + "'tv" + "' AND " + "hiddenParentId" + " = " + "tmdbId" + " AND " + "hiddenSeasonNumber" + " = " + "seasonNumber" + " AND " + "hiddenEpisodeNumber" + " = " + "episodeNumber" + ")";
         db.execSQL(deleteQuery);
      } catch (Exception ignored) { }

      try {
         // Drops hidden entries whose episode row no longer exists.
         deleteQuery = "DELETE FROM hiddenepisodes WHERE " + " NOT EXISTS (SELECT * FROM episode WHERE " + "hiddenParentId" + " = " + "parent_id" + " AND " + "hiddenSeasonNumber" + " = " + "season_number" + " AND " + "hiddenEpisodeNumber" + " = " + "episode_number" + ")";
         db.execSQL(deleteQuery);
      } catch (Exception ignored) { }

      // Each full pass updates its own type's counts and the other type's datecollected, so a run
      // over both types covers both tables.
      if (syncAll) {
         if (type.equals("movies")) {
            updateMovieCounts();
            updateTvDateCollected();
         } else if (type.equals("shows")) {
            updateTvCounts();
            updateMovieDateCollected();
         }
      } else if (type.equals("movies")) {
         WatchDataRefresher.refreshMovie(tmdbId);
      } else if (type.equals("shows")) {
         WatchDataRefresher.refreshShow(tmdbId);
         WeydGlobals.getAppContext().getContentResolver().notifyChange(EpisodeContract.EpisodesUri.EPISODE_LIST_URI, null);
         WeydGlobals.getAppContext().getContentResolver().notifyChange(EpisodeContract.EpisodesUri.EPISODE_PROGRESS_URI, null);
      }

      // The success toast is shown only for full syncs.
      if ((!intent.hasExtra("showToast") || intent.getBooleanExtra("showToast", true)) && syncAll) {
         Utils.showToast("Synced " + type + " watch history ", Toast.LENGTH_SHORT);
      }

   }

   /**
    * Sets tv.datecollected from watchList activity, joined through collected list items (-1) when
    * listSyncEnabled is on. IFNULL keeps the old value when nothing matches. Errors are swallowed.
    */
   private static void updateTvDateCollected() {
      SQLiteDatabase db = AppDatabase.getInstance(WeydGlobals.getAppContext()).getWritableDatabase();
      String query;
      if (WeydGlobals.isListSyncEnabled()) {
         // With a LEFT JOIN, a collected item with no watchList match yields a NULL time, and
         // IFNULL then keeps the old datecollected.
         query = "UPDATE tv SET datecollected =  IFNULL((SELECT wl_lastActivity FROM traktlistitem LEFT JOIN watchList ON showVideoType = videoType AND showTmdbId = tmdbId AND wl_lastActivity IS NOT NULL  WHERE listTraktId = -1  AND showVideoType = 'tv' AND showTmdbId = video_id),datecollected)";
      } else {
         query = "UPDATE tv SET datecollected =  IFNULL((SELECT wl_lastActivity FROM watchList WHERE videoType = 'tv' AND tmdbId = video_id),datecollected)";
      }

      try {
         db.execSQL(query);
      } catch (Exception ignored) {
      }

   }

   /**
    * Updates counts on the movie table from watchhistory: completed rows go to watchedEpisodes,
    * rows with completed 0 go to inProgressEpisodes, and the latest activity goes to lastwatched.
    * For example, rows for video 7 with completed values 1, 1, 0 give 2 watched and 1 in progress.
    * A movie with no history rows keeps its old values through IFNULL, and each update's errors
    * are ignored.
    */
   private static void updateMovieCounts() {
      SQLiteDatabase db = AppDatabase.getInstance(WeydGlobals.getAppContext()).getWritableDatabase();

      try {
         String watchedQuery = " UPDATE movie SET watchedEpisodes =  IFNULL( (SELECT COUNT(*) FROM watchhistory WHERE videoType = 'movie' "
                 + " AND " + "tmdbId" + " = video_id"
                 + " AND " + "completed" + " = 1 "
                 + " GROUP BY tmdbId),watchedEpisodes)";
         db.execSQL(watchedQuery);
      } catch (Exception ignored) {
      }

      try {
         String inProgressQuery = " UPDATE movie SET inProgressEpisodes =  IFNULL( (SELECT COUNT(*) FROM watchhistory WHERE videoType = 'movie' "
                 + " AND " + "tmdbId" + " = video_id"
                 + " AND " + "completed" + " = 0 "
                 + " GROUP BY tmdbId),inProgressEpisodes)";
         db.execSQL(inProgressQuery);
      } catch (Exception ignored) {
      }

      try {
         String lastWatchedQuery = " UPDATE movie SET lastwatched =  IFNULL( (SELECT MAX(wl_lastActivity)  FROM watchhistory WHERE videoType='movie'  AND " + "tmdbId" + " = video_id),lastwatched)";
         db.execSQL(lastWatchedQuery);
      } catch (Exception ignored) {
      }

   }

   /**
    * Works like updateTvDateCollected, but on the movie table: list-sync mode reads the time
    * through collected items (-1), otherwise straight from watchList, and IFNULL keeps the old
    * value.
    */
   private static void updateMovieDateCollected() {
      SQLiteDatabase db = AppDatabase.getInstance(WeydGlobals.getAppContext()).getWritableDatabase();
      String query;
      if (WeydGlobals.isListSyncEnabled()) {
         query = "UPDATE movie SET datecollected =  IFNULL((SELECT wl_lastActivity FROM traktlistitem LEFT JOIN watchList ON showVideoType = videoType AND showTmdbId = tmdbId AND wl_lastActivity IS NOT NULL  WHERE listTraktId = -1  AND showVideoType = 'movie' AND showTmdbId = video_id),datecollected)";
      } else {
         query = "UPDATE movie SET datecollected =  IFNULL((SELECT wl_lastActivity FROM watchList WHERE videoType = 'movie' AND tmdbId = video_id),datecollected)";
      }

      try {
         db.execSQL(query);
      } catch (Exception ignored) {
      }

   }

   /**
    * Updates tv counts from watchhistory. watchedEpisodes is reset to the number of completed rows
    * that match an existing episode row (0 if none), then hidden episodes that also exist are
    * added; for example, 5 watched plus 2 hidden gives 7. Both steps must run in this order,
    * because the second only adds. In-progress counts and lastwatched keep their old values when
    * there are no rows.
    */
   private static void updateTvCounts() {
      SQLiteDatabase db = AppDatabase.getInstance(WeydGlobals.getAppContext()).getWritableDatabase();

      try {
         String watchedQuery = " UPDATE tv SET watchedEpisodes =  IFNULL( (SELECT COUNT(*) FROM watchhistory AS T1  WHERE videoType = 'tv' "
                 + " AND " + "tmdbId" + " = video_id"
                 + " AND " + "completed" + " = 1 "
                 + " AND " + "EXISTS (SELECT * FROM episode AS T2  WHERE T1." + "tmdbId" + " = T2." + "parent_id" + " AND T1." + "seasonNumber" + " = T2." + "season_number" + " AND T1." + "episodeNumber" + " = T2." + "episode_number" + ") GROUP BY tmdbId),0)";
         db.execSQL(watchedQuery);
      } catch (Exception ignored) {
      }

      try {
         String hiddenQuery = " UPDATE tv SET watchedEpisodes = watchedEpisodes +  IFNULL( (SELECT COUNT(*) FROM hiddenepisodes AS T3  WHERE " + "hiddenParentId" + " = video_id AND " + "EXISTS (SELECT * FROM episode AS T4  WHERE T3." + "hiddenParentId" + " = T4." + "parent_id" + " AND T3." + "hiddenSeasonNumber" + " = T4." + "season_number" + " AND T3." + "hiddenEpisodeNumber" + " = T4." + "episode_number" + ") GROUP BY " + "hiddenParentId" + "),0)";
         db.execSQL(hiddenQuery);
      } catch (Exception ignored) {
      }

      try {
         String inProgressQuery = " UPDATE tv SET inProgressEpisodes =  IFNULL( (SELECT COUNT(*) FROM watchhistory WHERE videoType = 'tv' "
                 + " AND " + "tmdbId" + " = video_id"
                 + " AND " + "completed" + " = 0 "
                 + " GROUP BY tmdbId),inProgressEpisodes)";
         db.execSQL(inProgressQuery);
      } catch (Exception ignored) {
      }

      try {
         String lastWatchedQuery = " UPDATE tv SET lastwatched =  IFNULL( (SELECT MAX(wl_lastActivity)  FROM watchhistory WHERE videoType='tv'  AND " + "tmdbId" + " = video_id),lastwatched)";
         db.execSQL(lastWatchedQuery);
      } catch (Exception ignored) {
      }

   }

   @Keep
   private static native String getCollection(String type);

   /**
    * Returns a JSON array string whose entries carry a type and a numeric hidden id.
    */
   @Keep
   private static native String getHidden(String type);

   /**
    * Returns a JSON array string whose entries carry a numeric hidden id.
    */
   @Keep
   private static native String getHiddenWatched(String type);

   /**
    * Returns a JSON array string of history entries, or "ERROR"; the caller checks for that string
    * before parsing.
    */
   @Keep
   public static native String getHistory(String traktId, String type, boolean syncAll);

   /**
    * Called on the service's worker thread; the "update-watchlist-shows" action syncs both shows
    * and movies. A null intent, a null action or any other action does nothing.
    */
   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null) {
         String action = intent.getAction();
         if (action != null) {
            if (action.equals("update-watchlist-shows")) {
               this.syncWatchlist(intent);
            } else if (action.equals("update-history-shows")) {
               this.syncHistory(intent);
            }
         }
      }

   }

   static {
      // Loads the native library when the class is initialized, before any native method can be
      // called. If the library cannot be loaded, class initialization fails with
      // UnsatisfiedLinkError.
      System.loadLibrary("weyd");
   }
}
