package com.calrolix.utilities;

import java.util.Calendar;
import java.util.Date;

public class ByteArray
{
   /**
    * Compare two arrays of bytes separated by offset for eqaulity.
    * @param	a1      \b byte array containing first set of bytes to be compared
    * @param 	i1      \b integer containing the index at which to start comparing.
    * @param 	a2      \b byte array containing second set of bytes to be compared
    * @param 	i2      \b integer containing the index at which to start comparing
    * @param 	length  \b integer containing the length of bytes to be compared.
    * @return 	\c boolean Bytes in byte array at i1 and at i2 are equal up to
    * 			position 'length' from the offets in the two arrays.
    * @return 	\b false Bytes in byte array are not equal up to
    * 			position 'length' from the offets in the two arrays.
     */
   public static boolean arrayCompare
   (
      byte[] a1,
      int    i1,           
      byte[] a2,
      int    i2,
      int    length
   )
   {
      for(int i=0;i < length;i++)
      {
         if(a1[i1+i] != a2[i2+i])
         {
            return false;
         }
      }

      return true;
   }
   
   /**
    * Compares two Byte Arrays.
    * @param a1 \b byte array containing bytes for comparison.
    * @param a2 \b byte array containing bytes for comparison.
    * @return \c boolean a1 and a2 are equivalent
    * @return \b false a1 and a2 are different.
    */
   public static boolean arrayCompare(byte a1[], byte a2[])
   {
      // Arrays of different lengths are never equal. Two empty arrays compare equal.
      if(a1.length == a2.length)
      {
         return arrayCompare(a1, 0, a2, 0, a1.length);
      }
      return false;
   }
   

	/**
	 * Turn decimal into packed BCD
	 * @param bValue	\b int containing value to convert.
	 * @return			\c int packed BCD representation of bValue
	 * @return			\b throw : IllegalArgumentException bValue too big (> 99)
	 */
   public static final byte byteToBcd(final int bValue)
   {
      // Negative inputs are not rejected. For example, 42 becomes 0x42.
      if(bValue > 99)
      {
         throw new IllegalArgumentException("Illegal BCD value.");
      }
      return (byte) (((bValue / 10) << 4) + (bValue % 10));
   }

   /**
    * Convert bytes with no sign extension, separated by spaces
    * @param b \b byte array containing bytes to convert
    * @return \c string Bytes as string
    */
   public static final String bytesToHexString(final byte[] b)
   {
      return bytesToHexString(b, 0, b.length, " ");
   }

   /**
    * Convert bytes with no sign extension
    * @param a        	\b byte array containing bytes to convert to String
    * @param offset 	\b integer offset into byte array
    * @param length   	\b integer number of bytes from byte array to convert
    * @param sep      	\b string placed between bytes
    * @return $string String conversion of byte[]
    */
   public static final String bytesToHexString(final byte[] a, final int offset, final int length, final String sep)
   {
      final StringBuffer sb = new StringBuffer();
      for(int i = 0; i<length; i++)
      {
         final String s = Integer.toHexString(a[offset+i] & 0xFF).toUpperCase();
         if(s.length() == 1)
         {
            sb.append("0");
         }
         sb.append(s);
         if((i+1) < length)
         {
            sb.append(sep);
         }
      }
      return sb.toString();
   }
   
   /**
    * Convert bytes with no sign extension
    * @param b        	\b byte array containing bytes to convert to String
    * @param sep      	\b string placed between bytes
    * @return $string String conversion of byte[]
    */
   public static final String bytesToHexString(final byte[] b, final String sep)
   {
      return bytesToHexString(b, 0, b.length, sep);
   }
   
   /**
    * Convert a date to binary coded decimal.
    * @param date   \b java.util.Date to convert to BCD.
    * @param b      \b byte array destination of converted data.
    * @param offset \b integer offset in byte array.
    * @return offset + 3 (3 bytes for BCD date).
    */
   public static final int dateToBcd(final Date date, final byte[] b, int offset)
   {
      final Calendar cal = Calendar.getInstance();
      cal.setTime(date);
      // The date is stored as YYMMDD in BCD. For example, March 5 of year 2024 gives 24 03 05.
      // Years outside 2000 to 2099 throw an exception or fall outside the range.
      b[offset++] = ByteArray.byteToBcd(cal.get(Calendar.YEAR)-2000); 
      // Calendar.MONTH is zero-based, so 1 is added.
      b[offset++] = ByteArray.byteToBcd(cal.get(Calendar.MONTH)+1);
      b[offset++] = ByteArray.byteToBcd(cal.get(Calendar.DAY_OF_MONTH));
      
      return offset;
   }
		
   public static int getIntBE(byte[] a, int offs, int len)
   {
     int value = 0;
     int i = 0;
     // Bytes accumulate most significant first. For example, {01 02} with len 2 gives 0x0102. A
     // len over 4 shifts the high bytes out.
     while (i < len)
     {
        value = value << 8;
        value = value + (a[offs+i] & 0xFF);
        i++;
     }
     return value;
   }

   public static long getLongBE(byte[] a, int offs, int len)
   {
     long value = 0;
     int i = 0;
     while (i < len)
     {
        value = value << 8;
        value = value + (a[offs+i] & 0xFF);
        i++;
     }
     return value;
   } 
   
   /**
    * Read a big endian short.
    * @param a     \b byte array source.
    * @param offset \b offset into byte array
    * @return      \c unsigned value of the two bytes.
    */
   public static final int getShortBE(byte a[], int offset)
   {
      // Masking after the shift drops the sign extension, so {FF FE} gives 65534.
      int valOut =  (a[offset++] << 8) & 0xFF00;
      valOut    +=  (a[offset]) & 0xFF;
      
      return valOut;
   }
   

   /**
	 * Split a hex string into a byte array.
	 * @param s							\b string containing characters to represent hex values.
	 * @return 							byte array of 0-F proportioned bytes in s
	 */
   public static byte[] hexStrToBytes(String s)
   {
        int len = s.length();
        byte[] src = s.getBytes();
        // An odd-length string is treated as having a leading 0 nibble. For example, "ABC" gives
        // {0A BC}, because j starts at 1.
        byte[] dst = new byte [len/2+len%2];
        for(int i=0, j=len%2; i<len; i++)
		  {
			  // Characters that are not hex digits count as nibble 0.
			  byte b = 0;
			  if(src[i] >= (byte)'0' && src[i] <= (byte)'9')
			     b = (byte) (src[i]-'0');
           else if(src[i] >= (byte)'a' && src[i] <= (byte)'f')
           {
              b = (byte) (src[i]-'a'+10);
           }
			  else if(src[i] >= (byte)'A' && src[i] <= (byte)'F')
			  {
              b = (byte) (src[i]-'A'+10);
           }
           if(j%2 == 1) // Second char of byte
				{
              dst[j/2] = (byte) ((dst[j/2]<<4)|b);
           }
        else // First char of byte
				{
              dst[j/2] = b;
           }
			  j++;
        }
        return dst;
   }


	/**
	 * Overwrite every byte of an array.
	 * @param b	\b byte array to be overwritten.
	 */
   public static final void overwriteBuffer(final byte[] b)
   {
      // Every byte ends as 0xFF. The earlier writes are overwritten in the same pass.
      for(int i = 0; i < b.length; i++)
      {
         b[i] = (byte) 0xAA;
         b[i] = (byte) 0x55;
         b[i] = (byte) 0x00;
         b[i] = (byte) 0xFF;
      }
   }
   
   public static void putIntBE(int value, byte[] a, int offset)
   {
     int shift = 24;
     int i = 0;

     while (i < 4)
     {
        // Bytes are written most significant first. For example, 0x01020304 gives 01 02 03 04 at
        // the offset.
        a[offset++] = (byte) ((value >> shift) & 0xFF);
        shift -= 8;
        i++;
     }

   }

   public static void putLongBE(long value, byte[] a, int offset)
   {
	   int shift = 56;
	   int i = 0;

	   while (i < 8)
	   {
		  a[offset++] = (byte)((value >> shift) & 0xFF);
		  shift -= 8;
		  i++;
	   }

	}
   
   /**
    * Write value as short big endian.
    * @param valIn \b integer value to be written.
    * @param a     \b byte array destination.
    * @param offset \b offset into byte array
    * @return      \c offset value after bytes written to array.
    */
   public static final int putShortBE(final int valIn, final byte a[], int offset)
   {
      // Only the low 16 bits are written. Higher bits of valIn are dropped.
      a[offset++] = (byte)(valIn >> 8);
      a[offset++] = (byte)(valIn);
      return offset;
   }
   
   /** Remove excess buffer space from byte array to allow tight storage of large data
    * @param b \b byte array.  Array greater than or equal to size.
    * @param size \b number of bytes to truncate to.
    * @return \c byte array.  Array size 'size' containing data from start of 'b'.
    */
   public static byte[] trimBuffer(byte[] b, int size)
   {
      // The size must not exceed b.length, or the copy throws an exception.
      byte[] buffer = new byte[size];
      System.arraycopy(b, 0, buffer, 0, size);
      return buffer;
   }
}
