package com.valnenor.app.data.cache

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The offline cache: one SQLite table of [CacheEntry] rows keyed by key. */
object AppDb {
    /**
     * Calling cache() before init throws UninitializedPropertyAccessException.
     */
    private lateinit var helper: SQLiteOpenHelper

    /** Opens (lazily creates) the database file; call once from the Application. */
    fun init(ctx: Context) {
        // The application context keeps the helper from holding an Activity.
        helper = object : SQLiteOpenHelper(ctx.applicationContext, "valnenor-cache.db", null, 1) {
            override fun onCreate(db: SQLiteDatabase) {
                // key is the primary key, which is what CONFLICT_REPLACE in put matches on.
                db.execSQL("CREATE TABLE cache (key TEXT PRIMARY KEY NOT NULL, json TEXT NOT NULL, updatedAt INTEGER NOT NULL)")
            }
            override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
        }
    }

    fun cache(): CacheDao = CacheDao(helper)

    /** Every call runs on the IO dispatcher, so it is safe from the main scope. */
    class CacheDao(private val helper: SQLiteOpenHelper) {
        /** Inserts the entry, replacing any row with the same key. */
        suspend fun put(e: CacheEntry) = withContext(Dispatchers.IO) {
            val v = ContentValues().apply {
                put("key", e.key); put("json", e.json); put("updatedAt", e.updatedAt)
            }
            // REPLACE removes the row with the same key and inserts the new one, so updatedAt is
            // refreshed.
            helper.writableDatabase.insertWithOnConflict("cache", null, v, SQLiteDatabase.CONFLICT_REPLACE)
            // Returns Unit rather than the insert's row id.
            Unit
        }

        suspend fun get(key: String): CacheEntry? = withContext(Dispatchers.IO) {
            // The key is bound as a parameter. Because key is unique, at most one row is returned.
            helper.readableDatabase.rawQuery("SELECT key, json, updatedAt FROM cache WHERE key = ?", arrayOf(key)).use { c ->
                if (c.moveToFirst()) CacheEntry(c.getString(0), c.getString(1), c.getLong(2)) else null
            }
        }

        suspend fun delete(key: String) = withContext(Dispatchers.IO) {
            helper.writableDatabase.delete("cache", "key = ?", arrayOf(key))
            Unit
        }

        /** Deletes every entry written before [cutoff] (epoch millis). */
        suspend fun purgeOlderThan(cutoff: Long) = withContext(Dispatchers.IO) {
            // The cutoff is bound as text but compared as a number, because updatedAt has INTEGER
            // affinity.
            helper.writableDatabase.delete("cache", "updatedAt < ?", arrayOf(cutoff.toString()))
            Unit
        }
    }
}
