package com.brinorio.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The one SQLite database of the app: synced objects, their relationships and the
 * store-and-forward queue of unsent changes.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String NAME = "brinorio.db";
    /**
     * SQLiteOpenHelper compares this with the version in the file to choose between onCreate and
     * onUpgrade.
     */
    private static final int VERSION = 1;
    private static DatabaseHelper instance;
    private final Context context;

    private DatabaseHelper(Context context) {
        super(context, NAME, null, VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Objects are looked up by id, listed by uid in the range queries and filtered by type,
        // hence the two indexes.
        db.execSQL("CREATE TABLE objects (id TEXT PRIMARY KEY, type TEXT, uid INTEGER, hash INTEGER, data BLOB)");
        db.execSQL("CREATE INDEX objects_uid ON objects (uid)");
        db.execSQL("CREATE INDEX objects_type ON objects (type)");
        db.execSQL("CREATE TABLE relationships (name TEXT, left_id TEXT, right_id TEXT)");
        // Lookups by relationship name and left id; the right_id index serves the reverse
        // direction.
        db.execSQL("CREATE INDEX relationships_left ON relationships (name, left_id)");
        db.execSQL("CREATE INDEX relationships_right ON relationships (right_id)");
        // AUTOINCREMENT: a message id is never reused, so the server can recognise a batch it
        // has applied already.
        db.execSQL("CREATE TABLE stf (id INTEGER PRIMARY KEY AUTOINCREMENT, type INTEGER, data BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Synchronized so two threads cannot each create a helper and open the file twice.
     */
    public static synchronized SQLiteDatabase getDatabase(Context context) {
        // One helper per application: a new application object (a restarted process) opens anew.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        // The first call creates the file and runs onCreate.
        return instance.getWritableDatabase();
    }

    /**
     * Deletes the synced objects; unsent changes stay queued.
     */
    public static void purgeCache(Context context) {
        SQLiteDatabase db = getDatabase(context);
        db.delete("objects", null, null);
        db.delete("relationships", null, null);
    }

    /**
     * Deletes everything, unsent changes included.
     */
    public static void purgeAll(Context context) {
        // Clears the cache first and the queue last, each table on its own, with no transaction
        // around the three deletes.
        purgeCache(context);
        getDatabase(context).delete("stf", null, null);
    }
}
