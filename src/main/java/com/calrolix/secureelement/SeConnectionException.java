package com.calrolix.secureelement;

/**
 * @brief Exceptions related to secure element interaction.
 * 
 */
public class SeConnectionException extends RuntimeException
{	
	/** Command APDU associated with the exception; may be null if not set. **/
	private byte[] apdu;
	/** Status word from SE, 0x0000 if not set. **/
	private int statusWord;
	/** Optional additional information about the cause of exception. **/
	private Throwable cause;
	
	/** Reason code - use byte exception code constants defined here to differentiate. **/
	private byte reason;
	
	// Reason codes.
	
	/** Critical error. **/
	public static final byte REASON_CRITIAL = 0;
	/** Secure element not present. **/
	public static final byte REASON_SE_NOT_PRESENT = 1;
	/** LOK applet is not present on SE. **/
	public static final byte REASON_APPLET_NOT_PRESENT = 2;
	/** SE applet is busy. **/
	public static final byte REASON_APPLET_BUSY = 3;
	/** Unexpected error from SE; default reason code. **/
	public static final byte REASON_UNEXPECTED = 4;     
	/** Security exception. **/
	public static final byte SECURITY_EXCEPTION = 5;
	
    /**
     * Construct a Secure Element exception with the supplied information.
     * 
     * @param command
     *            The command APDU that was being sent.
     * @param message
     *            A human-readable String describing the nature of the exception
     *            that occurred.
     * @param statusWord
     *            The status word returned by the SE.
     * @param reason
     *            Use one of the defined constant reason codes for reason 
     *            directly describing details of the failure.
     */
    public SeConnectionException(byte[] command, String message, int statusWord, byte reason)
    {
        // Only this constructor and the one with statusWord but no reason record a status word.
        // The command array is stored as given, not copied.
        super(message);
        this.reason = reason;
        this.statusWord = statusWord;
        this.apdu = command;
    }
    
    /**
     * Construct a Secure Element exception with the supplied information.
     * 
     * @param command
     *            The command APDU that was being sent.
     * @param message
     *            A human-readable String describing the nature of the exception
     *            that occurred.
     * @param reason
     *            Use one of the defined constant reason codes for reason 
     *            directly describing details of the failure.
     */
    public SeConnectionException(byte[] command, String message, byte reason)
    {
        // statusWord stays 0, which getStatusWord treats as unknown.
        super(message);
        this.reason = reason;
        this.apdu = command;
    }
    
    /**
     * Construct a Secure Element exception with reason REASON_UNEXPECTED.
     * 
     * @param command
     *            The command APDU that was being sent.
     * @param message
     *            A human-readable String describing the nature of the exception
     *            that occurred.
     * @param statusWord
     *            The status word returned by the SE.
     */
    public SeConnectionException(byte[] command, String message, int statusWord)
    {
        super(message);
        this.reason = REASON_UNEXPECTED;
        this.statusWord = statusWord;
        this.apdu = command;
    }
    
    /**
     * Construct a Secure Element exception with reason REASON_UNEXPECTED.
     * 
     * @param command
     *            The command APDU that was being sent.
     * @param message
     *            A human-readable String describing the nature of the exception
     *            that occurred.
     */
    public SeConnectionException(byte[] command, String message)
    {
        // statusWord stays 0, and the reason falls back to REASON_UNEXPECTED.
        super(message);
        this.reason = REASON_UNEXPECTED;
        this.apdu = command;
    }
    
    /**
     * Construct a Secure Element exception wrapping another throwable, with
     * reason REASON_UNEXPECTED.
     * 
     * @param throwable
     *            The underlying cause; its message becomes this exception's message.
     */
    public SeConnectionException(Throwable throwable)
    {
        // throwable must not be null, since its message is read before anything is stored. The
        // same object is kept as the super cause and in the cause field.
        super(throwable.getMessage(), throwable);
        this.reason = REASON_UNEXPECTED;
        this.cause = throwable;
    }

    /* ------------------------------------------------------------------------
     * getCommandApdu
     * 
     * Called to get the command APDU associated with the exception.     
     * ----------------------------------------------------------------------*/
    public byte[] getCommandApdu()
    {
        // Returns the array given to the constructor without copying, so changes on either side
        // are shared. It is null for the Throwable constructor.
        return apdu;
    }

	/**
	 * Get reason code to differentiate different cases.
	 * @return See REASON constants in this class.
	 */
	public byte getReason() {
		// Holds whatever byte the caller passed, unchecked. Constructors without a reason argument
		// use REASON_UNEXPECTED.
		return reason;
	}

	/**
	 * Get the status word 0000 = unknown status.
	 * @return The status word.
	 */
	public int getStatusWord() {
		return statusWord;
	}

	/**
	 * Get an optional throwable (if it was set).
	 * @return Cause value.
	 */
	public Throwable getThrowable() {
		// Null unless the Throwable constructor was used, in which case it equals getCause().
		return cause;
	}
    
}
