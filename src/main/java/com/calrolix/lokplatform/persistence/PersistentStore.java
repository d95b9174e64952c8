package com.calrolix.lokplatform.persistence;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Generic persistent storage class.
 * 
 * 
 */
public final class PersistentStore
{
    /**
     * Every public operation opens a new StoreHelper for its table under lock and closes it before
     * returning. helper is shared, so it must only be used inside lock.
     */
    private Context context;
    private StoreHelper helper;
    private Object lock = new Object();

    /**
     * Initialise the PersistentStore with a valid Android context.
     * 
     * @param context
     *            A valid Android context.
     */
    public PersistentStore( Context context )
    {
        this.context = context;
    }

    /** Opens a connection to the database. */
    private void openHelper( Context context, String tableName )
    {
        helper = new StoreHelper( context, tableName );
        helper.open();
    }

    /** Closes the connection to the database. */
    private void closeHelper()
    {
        helper.close();
        helper = null;
    }

    /**
     * Reads all data from named table and returns an enumerator.
     */
    public Enumeration<byte[]> readAll( String table ) throws PersistentStoreException
    {
        synchronized ( lock )
        {
            Vector<byte[]> vec = new Vector<byte[]>();
            openHelper( context, table );

            try
            {
                // URIs must match the StoreHelper patterns under authority com.calrolix: 'id'
                // selects every record and 'id/<id>' selects one.
                Uri.Builder builder = new Uri.Builder();
                builder.authority( "com.calrolix" );
                builder.path( "id" );

                Cursor cursor = helper.query( builder.build() );
                // An empty table yields null, not an empty enumeration, so callers must check for
                // null.
                if ( cursor.getCount() > 0 )
                {
                    int colIdx = cursor.getColumnIndex( "record" );
                    // Rows come in descending id order, as set in StoreHelper.query.
                    for ( cursor.moveToFirst(); ( cursor.isAfterLast() == false ); cursor.moveToNext() )
                    {
                        vec.add( cursor.getBlob( colIdx ) );
                    }
                }
                else
                {
                    cursor.close();
                    return null;
                }
                cursor.close();
            }
            catch ( Exception e )
            {
                // Every failure, including IllegalArgumentException for an unmatched URI, is
                // rethrown with only its message.
                throw new PersistentStoreException( e.getMessage() );
            }
            finally
            {
                // This also runs on the early null return, so the database is closed on every
                // path.
                closeHelper();
            }

            // The Vector is filled before the cursor and database close, so the enumeration does
            // not depend on either.
            return vec.elements();
        }
    }

    /**
     * Destroys all data that may be held against this object and deletes the
     * database if it exists.
     */
    public void destroy() throws PersistentStoreException
    {
        synchronized ( lock )
        {
            // A null table name is enough here because only the database file is dropped and no
            // table is touched.
            openHelper( context, null );

            try
            {
                helper.dropDatabase();
            }
            catch ( Exception e )
            {
                throw new PersistentStoreException( e.getMessage() );
            }
            finally
            {
                // dropDatabase has already closed the database, so the helper is discarded without
                // closeHelper.
                helper = null;
            }
        }
    }

    /**
     * Inserts a new record or updates an existing record if requested id
     * already exists.
     */
    public void put( String table, String id, byte[] data ) throws PersistentStoreException
    {
        synchronized ( lock )
        {
            openHelper( context, table );

            try
            {
                Uri.Builder builder = new Uri.Builder();
                builder.authority( "com.calrolix" );
                builder.path( "id/" + id );

                helper.upsert( builder.build(), data );
            }
            catch ( Exception e )
            {
                throw new PersistentStoreException( e.getMessage() );
            }
            finally
            {
                closeHelper();
            }
        }
    }

    /**
     * Gets an existing record for the requested id. Null is returned if the
     * requested id does not exist.
     * 
     * @return the record. Null if Id does not exist.
     */
    public byte[] get( String table, String id ) throws PersistentStoreException
    {
        byte[] ret = null;

        synchronized ( lock )
        {
            openHelper( context, table );

            try
            {
                Uri.Builder builder = new Uri.Builder();
                builder.authority( "com.calrolix" );
                builder.path( "id/" + id );

                Cursor cursor = helper.query( builder.build() );
                // A record is returned only when exactly one row has this id. No row, or duplicate
                // rows, both give null.
                if ( cursor.getCount() == 1 )
                {
                    int colIdx = cursor.getColumnIndex( "record" );
                    cursor.moveToFirst();
                    ret = cursor.getBlob( colIdx );
                }
                cursor.close();
            }
            catch ( Exception e )
            {
                throw new PersistentStoreException( e.getMessage() );
            }
            finally
            {
                closeHelper();
            }
        }

        return ret;
    }

    /**
     * Clears all data held against table.
     */
    public void clear( String table ) throws PersistentStoreException
    {
        synchronized ( lock )
        {
            openHelper( context, table );
            try
            {
                helper.deleteAll();
            }
            catch ( Exception e )
            {
                throw new PersistentStoreException( e.getMessage() );
            }
            finally
            {
                closeHelper();
            }
        }
    }

    /**
     * Removes the entry keyed on the identifier id.
     */
    public void remove( String table, String id ) throws PersistentStoreException
    {
        synchronized ( lock )
        {
            openHelper( context, table );

            try
            {
                Uri.Builder builder = new Uri.Builder();
                builder.authority( "com.calrolix" );
                builder.path( "id/" + id );

                helper.delete( builder.build() );
            }
            catch ( Exception e )
            {
                throw new PersistentStoreException( e.getMessage() );
            }
            finally
            {
                closeHelper();
            }
        }
    }

    /**
     * Returns a count of the number of elements held against this object's
     * database table.
     */
    public int count( String table ) throws PersistentStoreException
    {
        int count = 0;

        synchronized ( lock )
        {
            openHelper( context, table );

            try
            {
                Uri.Builder builder = new Uri.Builder();
                builder.authority( "com.calrolix" );
                builder.path( "id" );

                Cursor cursor = helper.query( builder.build() );
                // Counts every row in the table, duplicates included.
                count = cursor.getCount();
                cursor.close();
            }
            catch ( Exception e )
            {
                throw new PersistentStoreException( e.getMessage() );
            }
            finally
            {
                closeHelper();
            }
        }

        return count;
    }

}
