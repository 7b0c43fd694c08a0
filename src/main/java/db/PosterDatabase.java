/*
 * Keeps one SQLite table of stored posters behind a process-wide instance. Inserts stamp each row
 * with the current time, and deleteOldPosters ranks rows by that stamp to remove everything past
 * the newest ten, deleting each row's file before its row.
 */
package db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * The posters downloaded by VideoPreloadWorker, one row each, with the file they were stored in.
 */
public class PosterDatabase extends SQLiteOpenHelper {

    private static final int KEPT_POSTERS = 10;
    /**
     * Created lazily under getInstance's class lock, so concurrent first calls still build one
     * helper.
     */
    private static PosterDatabase instance;

    private PosterDatabase(Context context) {
        // Version 1 of posters.db; onCreate runs only when the database is first created.
        super(context, "posters.db", null, 1);
    }

    public static synchronized PosterDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context outlives activities, so the singleton never holds on to one.
            instance = new PosterDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE posters (id INTEGER PRIMARY KEY AUTOINCREMENT, media_id TEXT, poster_url TEXT,"
                + " file_path TEXT, meta_url TEXT, language TEXT, meta_data TEXT, stored_at INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public long countPosters() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "posters");
    }

    public void insertPoster(String mediaId, String posterUrl, String filePath, String metaUrl,
                             String language, String metaData) {
        ContentValues values = new ContentValues();
        values.put("media_id", mediaId);
        values.put("poster_url", posterUrl);
        values.put("file_path", filePath);
        values.put("meta_url", metaUrl);
        values.put("language", language);
        values.put("meta_data", metaData);
        // Wall-clock milliseconds; rows stored in the same millisecond are told apart by id when
        // old posters are ranked.
        values.put("stored_at", System.currentTimeMillis());
        getWritableDatabase().insert("posters", null, values);
    }

    /**
     * Deletes the posters beyond the newest ten, with their files.
     */
    public synchronized void deleteOldPosters(Context context) {
        SQLiteDatabase db = getWritableDatabase();
        // In SQLite, LIMIT -1 means no limit, so OFFSET 10 skips the newest ten and returns the
        // rest: with 13 rows, the 3 oldest.
        try (Cursor old = db.rawQuery("SELECT id, file_path FROM posters ORDER BY stored_at DESC, id DESC"
                + " LIMIT -1 OFFSET ?", new String[] {String.valueOf(KEPT_POSTERS)})) {
            while (old.moveToNext()) {
                new File(old.getString(1)).delete();
                db.delete("posters", "id = ?", new String[] {old.getString(0)});
            }
        }
    }
}
