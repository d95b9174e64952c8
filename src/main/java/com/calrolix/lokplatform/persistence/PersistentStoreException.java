package com.calrolix.lokplatform.persistence;

/** Persistent store operations may throw this exception.
 *  
 *
 */
public class PersistentStoreException extends Exception
{
    
    /**
     * Package-private, so only classes in this package can throw it without a message.
     */
    PersistentStoreException()
    {
        
    }
    
    /**
     * Constructs a new {@code Exception} with the current stack trace and the
     * specified detail message.
     * 
     * @param message
     *            the detail message for this exception.
     */
    public PersistentStoreException( String message )
    {
        super( message );
    }
    
}
