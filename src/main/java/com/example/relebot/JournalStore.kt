/*
 * Stores log lines in a SQLite table and reads them back in pages, newest first. Every database
 * operation runs on one single-threaded executor, so writes, reads, clears and trims run one at a
 * time in the order they were submitted, and loadPage delivers its result on the main thread. init
 * must come first; until then write, loadPage and clear return without doing anything. Rows are
 * pruned by age and by count when the store opens and again after every TRIM_EVERY_WRITES inserts.
 */
package com.example.relebot

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object JournalStore {

    private const val DB_NAME = "journal.db"
    private const val DB_VERSION = 1
    private const val TABLE = "journal_log"
    private const val RETENTION_ROWS = 5000
    private const val RETENTION_DAYS = 7L
    private const val TRIM_EVERY_WRITES = 200
    private const val PAGE_SIZE_DEFAULT = 200

    const val DB_ID_OFFSET = 1_000_000_000L

    data class Row(val dbId: Long, val text: String, val type: LogAdapter.LogType, val deviceKey: String?)

    /**
     * Volatile so that the unlocked checks in init and in the other methods see the helper once
     * another thread has set it.
     */
    @Volatile private var db: DbHelper? = null
    private val io: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "journal-store") }
    private val mainHandler = Handler(Looper.getMainLooper())
    private var writesSinceTrim = 0

    fun init(context: Context) {
        // Double-checked: once initialized, the lock is skipped, and the second check inside the
        // lock stops two racing callers from both creating a helper.
        if (db != null) return
        synchronized(this) {
            if (db == null) {
                db = DbHelper(context)
                io.execute { trimLocked() }
            }
        }
    }

    fun isReady(): Boolean = db != null

    fun write(text: String, type: LogAdapter.LogType, deviceKey: String?) {
        // The row's ts is taken when the executor runs, not when write is called.
        val helper = db ?: return
        io.execute {
            try {
                val v = ContentValues().apply {
                    put("ts", System.currentTimeMillis())
                    put("type", type.name)
                    put("device_key", deviceKey)
                    put("text", text)
                }
                helper.writableDatabase.insert(TABLE, null, v)
                // Inside this lambda, this is the JournalStore object, the same lock that init
                // uses; the 200th, 400th and later inserts each trigger a trim and reset the
                // counter.
                synchronized(this) {
                    if (++writesSinceTrim >= TRIM_EVERY_WRITES) {
                        writesSinceTrim = 0
                        trimLocked()
                    }
                }
            } catch (_: Exception) {
            }
        }
    }

    fun loadPage(beforeId: Long?, limit: Int = PAGE_SIZE_DEFAULT, onLoaded: (List<Row>) -> Unit) {
        val helper = db ?: return
        io.execute {
            val rows = try {
                // Keyset paging: passing the smallest dbId of the last page returns the next older
                // page, and null starts from the newest row.
                val sel = if (beforeId != null) "id < ?" else null
                val selArgs = if (beforeId != null) arrayOf(beforeId.toString()) else null
                val c = helper.readableDatabase.query(
                    TABLE, arrayOf("id", "text", "type", "device_key"),
                    sel, selArgs, null, null, "id DESC", limit.toString()
                )
                c.use { cur ->
                    buildList {
                        while (cur.moveToNext()) {
                            // A stored type name missing from LogType loads as SYSTEM instead of
                            // failing the page.
                            add(
                                Row(
                                    dbId = cur.getLong(0),
                                    text = cur.getString(1),
                                    type = runCatching { LogAdapter.LogType.valueOf(cur.getString(2)) }.getOrDefault(LogAdapter.LogType.SYSTEM),
                                    deviceKey = cur.getString(3)
                                )
                            )
                        }
                    }
                }
            } catch (_: Exception) {
                // Any query failure gives an empty page, so onLoaded still runs.
                emptyList()
            }
            mainHandler.post { onLoaded(rows) }
        }
    }

    fun clear() {
        val helper = db ?: return
        io.execute {
            try {
                // Deletes every row but leaves writesSinceTrim unchanged.
                helper.writableDatabase.delete(TABLE, null, null)
            } catch (_: Exception) {
            }
        }
    }

    private fun trimLocked() {
        val helper = db ?: return
        try {
            // With RETENTION_DAYS at 7, the cutoff is the current time minus 604,800,000 ms.
            val cutoff = System.currentTimeMillis() - RETENTION_DAYS * 86_400_000L
            val wdb = helper.writableDatabase
            wdb.execSQL("DELETE FROM $TABLE WHERE ts < ?", arrayOf(cutoff))
            // Keeps only the 5000 highest ids, which are the newest rows because AUTOINCREMENT ids
            // only grow.
            wdb.execSQL(
                "DELETE FROM $TABLE WHERE id NOT IN (SELECT id FROM $TABLE ORDER BY id DESC LIMIT ?)",
                arrayOf(RETENTION_ROWS)
            )
        } catch (_: Exception) {
        }
    }

    /**
     * Built on the application context, so a helper created from an Activity does not keep that
     * Activity alive.
     */
    private class DbHelper(context: Context) :
        SQLiteOpenHelper(context.applicationContext, DB_NAME, null, DB_VERSION) {

        override fun onCreate(db: SQLiteDatabase) {
            db.execSQL(
                "CREATE TABLE $TABLE (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "ts INTEGER NOT NULL, " +
                    "type TEXT NOT NULL, " +
                    "device_key TEXT, " +
                    "text TEXT NOT NULL)"
            )
            // Serves the id DESC ordering used by loadPage and by the trim subquery.
            db.execSQL("CREATE INDEX idx_journal_log_id ON $TABLE(id DESC)")
        }

        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // no schema migrations yet (version 1)
        }
    }
}
