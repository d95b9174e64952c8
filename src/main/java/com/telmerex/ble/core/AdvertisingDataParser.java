package com.telmerex.ble.core;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * This class provides functionality to parse advertising data
 * in order to get the 128-bit service UUID.
 */
public final class AdvertisingDataParser
{
    /**
     * Holds a copy of the last parsed data. It stays null until parse runs, and hasUuid returns
     * false while it is null.
     */
    private ByteBuffer buffer = null;
    /**
     * Short.MAX_VALUE means no 128-bit UUID structure was found in the last parse.
     */
    private int uuidOffset = Short.MAX_VALUE;       /**!< MAX_INT16 */
    private int uuidDataLength = Short.MAX_VALUE;   /**!< MAX_INT16 */

    /**
     * Parse the advertising data of a advertisement
     * to find the 128-bit service UUID.
     *
     * @param advData the byte array of the advertising data
     */
    public final void parse(byte[] advData)
    {
        /* initial values, ignore old data */
        uuidOffset = Short.MAX_VALUE;

        buffer = ByteBuffer.allocateDirect(advData.length);
        // Little-endian, so getUuid reads the UUID bytes in the order they arrive over the air.
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(advData);
        ((Buffer) buffer).flip();

        while (buffer.hasRemaining())
        {
            // Each structure is a length byte, a type byte, then length - 1 data bytes. The length
            // counts the type byte.
            byte dataLength = buffer.get();
            byte dataType = buffer.get();
            // offset is just past the type byte, so offset - 1 + length is the next structure.
            // With offset 2 and length 17, that is 18.
            int offset = buffer.position();

            if (dataType == 7) {    /**!<  128-bit Service UUID*/
                uuidOffset = offset;
                // Length 17 gives 16 data bytes, one 128-bit UUID. A list of two UUIDs gives 32,
                // and hasUuid rejects that.
                uuidDataLength = dataLength - 1;
                /* correct position */
                ((Buffer) buffer).position ((offset - 1) + dataLength);
                continue;
            }

            if (dataType == 1) { /**!<  Flags Data Type*/
                /* correct position */
                ((Buffer) buffer).position ((offset - 1) + dataLength);
                continue;
            }

            // A zero type ends parsing even if bytes remain.
            if (dataType == 0) { /**!< End of Advertisement Data*/
                break;
            } else { /**!< Unexpected data type, correct position*/
                ((Buffer) buffer).position ((offset - 1) + dataLength);
            }
        }
    }

    /**
     * Indicates if a UUID was found or not in the advertising
     * data. This call needs to follow a successful call to
     * #parse(byte[])
     *
     * @return true if UUID was found, false if no data
     */
    public final boolean hasUuid()
    {
        /**MAX_INT16*/
        if ((uuidOffset == Short.MAX_VALUE) || (uuidDataLength != 16) || (buffer == null))
        {
            return false;
        }

        return true;
    }

    /**
     * Return the UUID found in the advertising data
     * @return the UUID, or null if none was found
     */
    public final UUID getUuid()
    {
        UUID uuid;

        if (!hasUuid())
        {
            uuid = null;
        }
        else
        {
            ((Buffer) buffer).position(uuidOffset);
            // Read little-endian, the first eight bytes are the least significant half, so they go
            // second into the UUID constructor.
            long high = buffer.getLong();
            long low = buffer.getLong();

            uuid = new UUID(low, high);
        }

        return uuid;
    }
}
