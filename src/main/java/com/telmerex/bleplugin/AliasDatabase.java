/*
 * Keeps an SQLite table named alias that maps a storage filename to a wcaid string and an integer
 * qualifier, using an Android SQLiteOpenHelper at schema version 1. Each finder opens the
 * database, reads only the first matching row into a new AliasEntry, and closes both the cursor
 * and the database before returning; it returns null when no row matches. saveAlias checks the
 * filename first, then either updates the row that already holds the same wcaid and qualifier or
 * inserts a new row, so saving a known pair rewrites its row instead of adding another.
 */
package com.telmerex.bleplugin;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class AliasDatabase extends SQLiteOpenHelper {
    AliasDatabase(Context context) {
        super(context, "bleplugin.db", null, 1);
    }

    public final AliasEntry findByFilename(String filename)
    {
        AliasEntry entry = null;

        SQLiteDatabase db = this.getWritableDatabase();
        // Only the first row is read, so any later rows for the same filename are ignored.
        Cursor cursor = db.query("alias", new String[]{"wcaid", "qualifier"}, "filename=?", new String[]{filename}, null, null, null);
        if (cursor.moveToFirst()) {
            entry = new AliasEntry();
            entry.setFilename(filename);
            entry.setWcaid(cursor.getString(0));
            entry.setQualifier(cursor.getInt(1));
            cursor.close();
            db.close();
        } else {
            cursor.close();
            db.close();
        }

        return entry;
    }

    public final AliasEntry findByWcaidAndQualifier(String wcaid, int qualifier)
    {
        AliasEntry entry = null;

        SQLiteDatabase db = this.getWritableDatabase();
        // The qualifier is bound as text, and SQLite applies the INTEGER column's affinity to it,
        // so it compares equal to the stored number.
        Cursor cursor = db.query("alias", new String[]{"filename"}, "wcaid=? AND qualifier=?", new String[]{wcaid, Integer.toString(qualifier)}, null, null, null);
        if (cursor.moveToFirst()) {
            entry = new AliasEntry();
            entry.setFilename(cursor.getString(0));
            entry.setWcaid(wcaid);
            entry.setQualifier(qualifier);
            cursor.close();
            db.close();
        } else {
            cursor.close();
            db.close();
        }

        return entry;
    }

    /**
     * Example: a row (F1, W, 2) exists. saveAlias(F1, W, 2) passes the check and updates that row
     * in place. saveAlias(F2, W, 2) finds the pair on F1 and rewrites that row's filename to F2.
     * saveAlias(F1, X, 2) throws -103 because F1 already carries W.
     */
    public final void saveAlias(String filename, String wcaid, int qualifier) {
        AliasEntry existing = this.findByFilename(filename);
        if (existing != null && (!existing.getWcaid().equals(wcaid) || existing.getQualifier() != qualifier) ) {
            throw new PluginException(-103, "filename already exist with a different walletCustomerAppId + qualifier");
        }

        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("filename", filename);
        values.put("wcaid", wcaid);
        values.put("qualifier", qualifier);

        // The lookup uses the pair, not the filename, so a pair that moves to a new filename
        // rewrites its old row.
        Cursor cursor = db.query("alias", new String[]{"filename"}, "wcaid=? AND qualifier=?", new String[]{wcaid, Integer.toString(qualifier)}, null, null, null);
        if (cursor.moveToFirst()) {
            // The WHERE clause uses the filename just read from the cursor, so it targets exactly
            // the matched row.
            int result = db.update("alias", values, "filename=?", new String[]{cursor.getString(0)});
            if (result == 0) {
                throw new PluginException(-100, "file not found in database");
            }
        } else {
            db.insert("alias", null, values);
        }

        cursor.close();
        db.close();
    }

    public final void deleteAlias(String filename) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("alias", "filename=?", new String[]{filename});
        db.close();
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // saveAlias never supplies id, so SQLite assigns it on insert because it is an INTEGER
        // PRIMARY KEY.
        db.execSQL("CREATE TABLE alias (id INTEGER PRIMARY KEY, filename TEXT, wcaid TEXT, qualifier INTEGER, created INTEGER)");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
