/*
 * Connects to a SIM/UICC or embedded secure element through the SIMalliance Open Mobile API and
 * exchanges APDUs with applets over logical channels keyed by upper-cased AID. The SEService is
 * static and shared by all instances. It is bound on a background thread at construction and bound
 * again on demand, while connectReader picks a Reader and opens a Session only when open or
 * toString finds none. open retries up to nine times, first dropping the session and then the
 * service along the way. exchange opens a missing channel, transmits, and handles 61XX, 6CXX, 6DXX
 * and 68XX status words.
 */
package com.calrolix.seeksecureelement;

import android.content.Context;
import android.os.Looper;

import com.calrolix.secureelement.SeConnectionException;
import com.calrolix.secureelement.SecureElement;
import com.calrolix.utilities.ByteArray;

import java.io.IOException;
import java.util.Hashtable;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.Reader;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

public final class SeekSecureElement implements SecureElement
{
    private Context context;
    private Session session;
    private Reader   reader;
    /**
     * Type 0 selects a reader whose name contains SIM or UICC, and type 1 one whose name contains
     * ESE; any other value matches no reader, so connectReader throws "Can't detect reader".
     */
    private int      type;

    /**
     * Open logical channels keyed by the upper-cased AID; emptied by closeAll and by exchange
     * whenever the service or session is gone, so a channel from a dropped session is not looked
     * up again.
     */
    private Hashtable<String, Channel> channels = new Hashtable<String, Channel>();
    static  SEService      service;

    public SeekSecureElement(Context context, int type) throws SeConnectionException
    {
        // Only the application context is held, and it is the one passed to the static SEService
        // binding.
        this.context = context.getApplicationContext();
        this.type    = type;
        
        // connectService blocks up to two seconds waiting for the bind callback, so it runs on a
        // worker thread; the constructor returns before binding ends, and a failure there is
        // raised on that thread, not to the caller.
        final Thread connectSvcThread = new Thread(new Runnable() {
            public final void run()
            {
                connectService();
            }});
        connectSvcThread.start();
    }
    
    /* (non-Javadoc)
     * @see com.calrolix.secureelement.SecureElement#release()
     */
    public final synchronized void release()
    {
        closeAll();
    }
    
    /**
     * Channels are closed before their session, and sessions through the reader; the service stays
     * bound. Nulling session and reader makes the next open or toString go through connectReader
     * again.
     */
    private void closeAll()
    {
        if(session != null)
        {
            session.closeChannels();
            session.close();
            session = null;
        }
        if(reader != null)
        {
            reader.closeSessions();
            reader = null;
        }
        channels.clear();
    }

    private void connectService()
    {
        // The service is static, so the class is locked: two instances must not connect it at once.
        synchronized (SeekSecureElement.class)
        {
            // Rebinds only when there is no service or it lost its binding; a connected service is
            // reused by every instance.
            if((service == null) || !service.isConnected())
            {
                final Object lock = new Object();
                try
                {
                    if(Thread.currentThread() == Looper.getMainLooper().getThread())
                    {
                        throw new SeConnectionException(null, "Can't retrieve the SeService on the UI thread.", SeConnectionException.REASON_CRITIAL);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // A stale service is shut down to release its binding. Clearing the field first
                // lets the wait below tell a fresh callback apart from it.
                if(service != null)
                {
                    service.shutdown();
                }
                service = null;
                // The callback can run on another thread, so the field is set and waiters woken
                // under the same lock the waiting thread holds.
                new SEService(context, new SEService.CallBack() {
                    public void serviceConnected(SEService s)
                    {
                       synchronized(lock)
                       {
                          service = s;
                          lock.notifyAll();
                       }
                }});

                synchronized (lock)
                {
                   try
                   {
                      // Checking under the lock covers a callback that fired before this thread
                      // got here, and the wait is then skipped; a timeout or spurious wake leaves
                      // service null, which the finally block reports.
                      if(service == null)
                      {
                         lock.wait(2000);
                      }
                   }
                   catch (InterruptedException e)
                   {
                      e.toString();
                      throw new SeConnectionException(null, "Failed to retrieve SeService.", SeConnectionException.REASON_CRITIAL);
                   }
                   finally
                   {
                      // Runs after both a normal wait and an interrupt, so a missing service ends
                      // in the same exception either way.
                      if(service == null)
                      {
                         throw new SeConnectionException(null, "Failed to retrieve SeService.", SeConnectionException.REASON_CRITIAL);
                      }
                   }
                }
            }
        }
    }

    private void connectReader() throws SeConnectionException
    {
        try
        {

            if((service == null) || !service.isConnected())
    		{
                connectService();
            }
	  		
            // The first reader in the returned order whose upper-cased name matches wins; with
            // type 0 and readers "eSE1" then "SIM1", "SIM1" is chosen because "ESE1" has neither
            // SIM nor UICC.
            Reader readers[] = service.getReaders();
            reader = null;
            for(Reader r: readers)
            {
            	String rName = r.getName().toUpperCase();
            	if((type == 0) && ((rName.contains("SIM")) || (rName.contains("UICC"))))
            	{
            	    reader = r;
            		break;
            	}
            	else if((type == 1) && (rName.contains("ESE")))
            	{
            	    reader = r;
            		break;
            	}
            }
        	
            if(reader == null)
            {
            	throw new SeConnectionException(null, "Can't detect reader", SeConnectionException.REASON_SE_NOT_PRESENT);
            }
            
            if(!reader.isSecureElementPresent())
            {
            	throw new SeConnectionException(null, "Card not present", SeConnectionException.REASON_SE_NOT_PRESENT);
            }
            
            // The new session is what open and exchange use for every logical channel.
            session = reader.openSession();
        }
        catch(IOException e)
        {
             "IOException: ".concat(e.getMessage());
            e.printStackTrace();
            throw new SeConnectionException(null, e.getMessage(), SeConnectionException.REASON_CRITIAL);
        }
    }

    /* (non-Javadoc)
     * @see com.calrolix.secureelement.SecureElement#open(java.lang.String)
     */
    public final void open(String aid) throws SeConnectionException
    {
        ">>> open ".concat(aid);
        // RAM_SESSION is compared before upper-casing, so only that exact spelling is rejected.
        if(aid == null)
        {
           throw new SeConnectionException(null, "Must specify an AID for the logical channel.", SeConnectionException.REASON_UNEXPECTED);
        }
        else if(aid.equals("RAM_SESSION"))
        {
            throw new SeConnectionException(null, "RAM Session AID not valid for this SE Type.", SeConnectionException.REASON_UNEXPECTED);
        }

        // Upper-casing makes "a000" and "A000" one key, the same form close, exchange and
        // getSelectResponse look up.
        aid = aid.toUpperCase();

        if(channels.containsKey(aid))
        {
            throw new SeConnectionException(null, "Channel already open", SeConnectionException.REASON_UNEXPECTED);
        }

        // attempts runs from 0 to 8, so nine tries with 250 ms pauses. After the fifth failure the
        // session and reader are closed; after the sixth the service is shut down too, so the next
        // try rebinds through connectReader. The ninth failure throws.
        for (int attempts=0; attempts <= 8;)
        {

            Channel ch = null;

            if((service == null) || !service.isConnected() || (session == null) || session.isClosed())
            {
                connectReader();
            }

            int errCode;

            try
            {
                // An odd-length AID gets a leading zero nibble from hexStrToBytes, so "ABC" is
                // sent as 0A BC.
                ch = session.openLogicalChannel(ByteArray.hexStrToBytes(aid));

                if (ch != null)
                {
                    channels.put(aid, ch);
                    return;
                }

                "Failed to open a logical channel: openLogicalChannel returned null (".concat(Integer.toString(attempts)).concat(").");
                errCode = SeConnectionException.REASON_APPLET_BUSY;
            }
            catch(SecurityException e)
            {
                "EXCEPTION Security: open ".concat(e.toString());
                // A security refusal is not retried; it ends open at once.
                throw new SeConnectionException(null, e.getMessage(), SeConnectionException.SECURITY_EXCEPTION);
            }
            catch(Exception e)
            {
                "EXCEPTION Security: open failed to open a logical channel: "
                        .concat(e.getMessage())
                        .concat(" (")
                        .concat(Integer.toString(attempts))
                        .concat(").");
                e.printStackTrace();
                errCode = SeConnectionException.REASON_APPLET_NOT_PRESENT;
            }
            catch (Error e)
            {
                throw new SeConnectionException(null, e.getMessage(), SeConnectionException.REASON_CRITIAL);
            }

            // The error code in the exception comes from the last failure: REASON_APPLET_BUSY means the call
            // returned a null channel, and REASON_APPLET_NOT_PRESENT means it threw.
            if(attempts >= 8)
            {
                throw new SeConnectionException(null, "In field timeout", (byte)errCode);
            }

            attempts++;
            if(attempts == 5)
            {
                closeAll();
            }
            else if (attempts == 6)
            {
                closeAll();
                service.shutdown();
                service = null;
            }
            // An interrupt during the pause is ignored and the retry loop goes on.
            try { Thread.sleep(250);} catch (InterruptedException ex) {}
        }
    }

    /* (non-Javadoc)
     * @see com.calrolix.secureelement.SecureElement#close(java.lang.String)
     */
    public final void close(String aid) throws SeConnectionException
    {
        // A null AID is ignored rather than reported.
        if(aid == null)
        {
        	return;
        }
            ">>> close ".concat(aid);

        aid = aid.toUpperCase();

            try
            {
                if(channels.containsKey(aid))
                {
                    Channel ch = channels.get(aid);
                    if(ch != null)
                    {
                        ch.close();
                    }
                }
            }
            catch(Exception e)
            {
            		"EXCEPTION: close: ".concat( e.toString());
                // A failure closing one channel tears down the session, reader and shared service,
                // so the next open by any instance rebinds from scratch.
                closeAll();
                service.shutdown();
                service = null;
            }
            finally
            {
                // The entry is removed whether or not the channel closed cleanly.
                channels.remove(aid);
            }
    }

    /* (non-Javadoc)
     * @see com.calrolix.secureelement.SecureElement#exchange(java.lang.String, byte[])
     * Implements 61XX and 6CXX ISO7816 response mechanisms.
     */
    public final synchronized byte[] exchange(String aid, byte[] apdu) throws SeConnectionException
    {
        aid = aid.toUpperCase();

        if((service == null) || (session == null) ||
           ((service != null) && !service.isConnected()) ||
           ((session != null) &&  session.isClosed()))
        {
            // A dead service or session makes every cached channel stale, so the map is emptied
            // and open below reconnects.
            channels.clear();
        }

        if(!channels.containsKey(aid))
        {
            open(aid);
        }

        Channel ch = channels.get(aid);
        if(ch == null)
        {
            throw new SeConnectionException(apdu, "Failed to open channel to the card", SeConnectionException.REASON_UNEXPECTED);
        }

        try
        {
            byte[] resp = ch.transmit(apdu);
            // SW1 is the second-to-last byte, masked to 0..255 so it compares with the hex
            // constants.
            int    sw1 = resp[resp.length-2] & 0xff;

            // SW1 6D (instruction not supported) reopens the channel and sends the APDU once more;
            // the new SW1 then goes through the checks below.
            if (0x6d == sw1)
            {
                close(aid);
                open(aid);
                ch = channels.get(aid);
                resp = ch.transmit(apdu);
                sw1 = resp[resp.length-2] & 0xff;
            }

            if (0x6c == sw1)
            {
                // For 6CXX, SW2 is the length the card expects; it is written into the caller's
                // APDU as Le and the command is resent, so 6C 10 resends with apdu[4] = 0x10.
                apdu[4] = resp[resp.length-1];
                resp = ch.transmit(apdu);
            }
            else if (0x61 == sw1)
            {
                // GET RESPONSE (00 C0 00 00) asks for the SW2 bytes the card says are waiting.
                byte[] responseAPDU = new byte[]{(byte) 0x00, (byte) 0xc0, (byte) 0x00, (byte) 0x00, resp[resp.length - 1]};
                // Data from each GET RESPONSE is appended here without its two status bytes.
                byte[] buffer = new byte[1024];
                int offset = 0;
                // Any SW1 not handled below ends the loop, leaving resp as only that last reply.
                while (sw1 == 0x61)
                {
                    resp = ch.transmit(responseAPDU);
                    sw1 = resp[resp.length-2] & 0xff;
                    System.arraycopy(resp, 0, buffer, offset, (resp.length - 2));
                    offset += (resp.length - 2);
                    if (sw1 == 0x61)
                    {
                        responseAPDU[4] = resp[resp.length-1];
                    }
                    else if((sw1 == 0x62) || (sw1 == 0x3F))
                    {// 62XX or 3FXX ends the response chain
                        // Breaking here returns the last raw reply, not the data gathered in
                        // buffer.
                        break;
                    }
                    else if (sw1 == 0x90)
                    {//we are done
                        // The final status word is appended after the gathered data; chunks of 4
                        // and 3 bytes ending in 90 00 give a 9-byte result.
                        System.arraycopy(resp, resp.length-2, buffer, offset, 2);
                        offset += 2;
                        resp = ByteArray.trimBuffer(buffer, offset);
                        break;
                    }
                    else if (sw1 > 0x90)
                    {
                        // Le 00 with sw1 forced to 0x61 makes the loop send one more GET RESPONSE.
                        responseAPDU[4] = 0x00;
                        sw1 = 0x61;
                    }
                }
            }
            else if(0x68 == sw1)
            {
                // SW1 68 reopens the channel and resends once; the reply is returned as it is.
                this.close(aid);
                this.open(aid);
                ch = channels.get(aid);
                resp = ch.transmit(apdu);
            }
            return resp;
        }
        catch (Exception e)
        {
        	"EXCEPTION exchange: ".concat(e.toString());
        	e.printStackTrace();
            // Every failure here, including a reply shorter than two bytes or a failed reopen,
            // becomes REASON_UNEXPECTED.
            throw new SeConnectionException(apdu, "Failed to exchange APDU with the card", SeConnectionException.REASON_UNEXPECTED);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.calrolix.secureelement.SecureElement#getSelectResponse(java.lang.String)
     */
    public final byte[] getSelectResponse(String aid)
    {
        // Channels are keyed by the upper-cased AID.
        aid = aid.toUpperCase();
        try
        {
            if(channels.containsKey(aid))
            {
                // Returns null for an AID with no open channel or when the channel throws an
                // Error.
                return channels.get(aid).getSelectResponse();
            }
        }
        catch(java.lang.Error e)
        {
            return null;
        }
        return null;
    }

    public final String toString()
    {
        String description = "UNKNOWN";

        try
        {
            // With no reader yet, describing the object opens a session as a side effect; any
            // failure leaves the text "UNKNOWN".
            if(reader == null)
            {
                connectReader();
                description = "SEEK for Android ("+reader+")";
            }
            else
            {
                description = "SEEK for Android ("+reader+")";

            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        return description;
    }

    /* (non-Javadoc)
     * @see com.calrolix.secureelement.SecureElement#getType()
     */
    public final int getType()
    {
        return type;
    }

    /**
     * Accepts either value and does nothing.
     */
    public final void enableContactlessInterface(boolean enable) throws SeConnectionException
    {
    }
}
