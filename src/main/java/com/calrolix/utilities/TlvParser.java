package com.calrolix.utilities;

/**
 * Tlv Parsing class.  
 * Sub-class of this class and implement onTlv on each extends TlvParser instance to parse TLV lists of 
 * data.
 */
public abstract class TlvParser
{
    /**
     * This is called once per item, with the value starting at offset in data. The value is not
     * copied.
     */
    public abstract void onTlv(int tag, int length, byte[] data, int offset);
    
    /**
     * get length of encoded length field, to skip this many bytes before decoding length value given offset.
     * @param   data    byte array containing tlv data structure.
     * @param   offset  integer offset into the byte array of the item to get length of length field.
     * @return  integer value describing length of length field.
     */
    public static int getLengthFieldSize(byte[] data, int offset)
    {
        int lengthByte = data[offset] & 0xFF;
        // A byte from 0x80 up uses the long form: 0x81 to 0x84 give 1 to 4 following length bytes.
        // Any other byte from 0x80 up, such as 0x80 or 0x85, is treated as a one-byte field.
        if(0xFF >= lengthByte && lengthByte >= 0x80)
        {
            lengthByte &= 0xFF;
        
            if(lengthByte == 0x81)
            {
                return 2;
            }
            else if(lengthByte == 0x82)
            {
                return 3;
            }
            else if(lengthByte == 0x83)
            {
                return 4;
            }
            else if(lengthByte == 0x84)
            {
                return 5;
            }
        }
        return 1;
    }
    
    /**
     * Extract value of encoded length field given offset and data array.
     * @param   data    byte array containing tlv data structure.
     * @param   offset  offset of item in layed out data array
     * @return  integer value of item's length.
     */
    public static int decodeLength(byte[] data, int offset)
    {
        int length = data[offset] & 0xFF;
        if(0xFF >= length && length >= 0x80)
        {
        length &= 0xFF;
        
        // For example, 81 C8 gives length 200, and 82 01 00 gives 256.
        if(length == 0x81)
        {
            length = data[offset+1] & 0xFF;
        }
        else if(length == 0x82)
        { 
            length = ByteArray.getShortBE(data, offset+1);
        }
        else if(length == 0x83)
        {
            length = (ByteArray.getShortBE(data, offset+1)) << 8;
            length |= (data[offset+3] & 0xFF);
        }
        else if(length == 0x84)
        { 
            // For the 4-byte form, a top byte of 0x80 or above yields a negative int.
            length = (ByteArray.getShortBE(data, offset+1)) << 16;
            length |= (ByteArray.getShortBE(data, offset+3));
        } 
        }
        return length;
    }
    
    /**
     * Parse array of bytes as TLV packed data.
     * Calls onTlv for each TLV item decoded.
     * @param   data    byte array containing tlv data structure.
     * @param   offset  offset of first TLV item.
     * @param   length  length of TLV data.
     */
    public final void parse(byte[] data, int offset, int length)
    {
        int limit = offset+length;
        
        while(offset < limit)
        {
            int tag = data[offset] & 0xff; offset++;
            // Low 5 bits all set means a two-byte tag. For example, 9F 36 gives tag 0x9F36. Tags
            // of three or more bytes are not handled.
            if((tag & 0x1f) == 0x1f)
            {//tag spans more than 8 bits
                tag = ByteArray.getShortBE(data, offset-1);
                offset++;
            }
            
            int itemLen = decodeLength(data, offset);
            offset += getLengthFieldSize(data, offset);

            onTlv(tag, itemLen, data, offset);
            
            // The loop trusts itemLen. A length that runs past the limit ends the loop without a
            // bounds check, and a mid-item overrun of data throws an exception.
            offset += itemLen;
        }
    }

}
