package com.calrolix.lokplatform.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Generic persistent storage class.
 * 
 * 
 */
public final class StoreHelper extends SQLiteOpenHelper
{

    private Context context;
    private String tableName;
    private SQLiteDatabase database = null;

    private static final UriMatcher uriMatcher;

    static
    {
        uriMatcher = new UriMatcher( UriMatcher.NO_MATCH );
        // Code 1 selects all rows and 2 selects one id. 3 is treated like 1 by query, while upsert
        // and delete accept only 2.
        uriMatcher.addURI( "com.calrolix", "id", 1 );
        uriMatcher.addURI( "com.calrolix", "id/*", 2 );
        uriMatcher.addURI( "com.calrolix", "record", 3 );
    }

    StoreHelper( Context context, String tableName )
    {
        // Every table lives in the one file helix.db at version 1. Tables are created on demand by
        // ensureTable, since onCreate creates nothing.
        super( context, "helix.db", null, 1 );
        this.context = context;
        this.tableName = tableName;
    }

    /**
     * Check for existence of the table, and if necessary create it.
     */
    private void ensureTable()
    {
        boolean exist = false;
        // tableName is concatenated into both statements, so it must be a plain SQL identifier.
        String checkTable = "select DISTINCT tbl_name from sqlite_master where tbl_name = '" + tableName + "'";
        Cursor c = database.rawQuery( checkTable, null );

        if ( c != null )
        {
            if ( c.getCount() > 0 )
            {
                c.close();
                exist = true;
            }
            c.close();
        }

        if ( exist == false )
        {
            // SQLite gives the declared type STRING numeric affinity, so ids that look like
            // numbers are stored and sorted as numbers.
            String sql = "CREATE TABLE " + tableName + " (id STRING, record BLOB);";
            database.execSQL( sql );
        }
    }

    /**
     * Insert latest change to an existing record otherwise append a new record
     * to this object's database.
     */
    public int upsert( Uri rowUri, byte[] record )
    {
        int updateCount;

        switch ( uriMatcher.match( rowUri ) )
        {
        case 2:
            String id = rowUri.getPathSegments().get( 1 );
            ContentValues changes = new ContentValues();

            changes.put( "id", id );
            changes.put( "record", record );
            // Perform update. If number of updated rows is not greater than
            // zero then insert new entry.
            ensureTable();
            // Update runs first, so an existing id is rewritten in every row holding it. An insert
            // happens only when no row matched.
            updateCount = database.update( tableName, changes, "id=?", new String[] { id } );
            if ( updateCount <= 0 )
            {
                long row = database.insert( tableName, "id", changes );
                if ( row >= 0 )
                {
                    return 1;
                }
            }
            // Returns rows updated, or 1 after a successful insert, or 0 when insert fails and
            // returns -1.
            return updateCount;

        default:
            // No other URI patterns are accepted
            throw new IllegalArgumentException( "Unknown URI " + rowUri );
        }
    }

    /**
     * Provides a query interface. Results are ordered by id, descending.
     * 
     * @param queryUri
     *            URI selecting all records or a single id.
     * @return Cursor over the matching records.
     */
    public Cursor query( Uri queryUri )
    {
        // Select table
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables( tableName );

        switch ( uriMatcher.match( queryUri ) )
        {
        case 1:
        case 3:
            break;

        case 2:
            String id = queryUri.getPathSegments().get( 1 );
            qb.appendWhere( "id=" );
            // The id is quoted as an SQL string literal, because appendWhere takes no bound
            // arguments.
            qb.appendWhereEscapeString( id );
            break;

        default:
            // No other URI patterns are accepted
            throw new IllegalArgumentException( "Unknown URI " + queryUri );
        }

        ensureTable();
        // ensureTable runs first, so a new table yields an empty cursor rather than a
        // missing-table error.
        Cursor c = qb.query( database, null, null, null, null, null, "id DESC" );

        // Tell the cursor what uri to watch, so it knows when its source data
        // changes
        c.setNotificationUri( context.getContentResolver(), queryUri );

        return c;
    }

    /**
     * Opens the database if it has not already been opened.
     * 
     * @throws SQLiteException
     */
    public void open() throws SQLiteException
    {
        // A repeat call reuses the open database.
        if ( database == null )
        {
            database = getWritableDatabase();
            if ( database == null )
            {
                throw new SQLiteException( "Error opening database" );
            }
        }
    }

    /**
     * Deletes all entries in this object's table and returns a count of rows
     * deleted.
     * 
     * @return Total number of rows deleted from the table.
     */
    public int deleteAll()
    {
        ensureTable();
        return database.delete( tableName, null, null );
    }

    /**
     * Delete a record.
     */
    public int delete( Uri deleteUri )
    {
        int deleteCount;

        switch ( uriMatcher.match( deleteUri ) )
        {
        case 2:
            String id = deleteUri.getPathSegments().get( 1 );
            ensureTable();
            deleteCount = database.delete( tableName, "id=?", new String[] { id } );
            return deleteCount;

        default:
            // No other URI patterns are accepted
            throw new IllegalArgumentException( "Unknown URI " + deleteUri );
        }
    }

    /**
     * Closes the database and deletes it.
     */
    public void dropDatabase()
    {
        // Does nothing unless open() has run. database is left set after closing.
        if ( database != null )
        {
            try
            {
                database.close();
                // This removes the whole file, so every table is lost, not only tableName.
                context.deleteDatabase( "helix.db" );
            }
            catch ( SQLException e )
            {
                // SQL errors are only printed, so the caller sees success.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void close()
    {
        if ( database != null )
        {
            database.close();
            database = null;
        }
    }

    @Override
    public void onCreate( SQLiteDatabase db )
    {
    }

    @Override
    public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
    {
        // Drops only this helper's table. ensureTable recreates it on next use, since onCreate
        // creates nothing.
        db.execSQL( "DROP TABLE IF EXISTS " + tableName );
        onCreate( db );
    }
}
