/*
 * Holds one GATT characteristic for a service, keyed by its characteristic and service UUIDs, with
 * a 250-byte write buffer and a 250-byte read buffer. The constructor turns the access type into
 * platform property and permission bits and builds the BluetoothGattCharacteristic. Incoming bytes
 * go into the write buffer through write. swapBuffers then makes those bytes the read buffer,
 * where read and getReadData return them. The bytes at and past each buffer's length stay zero,
 * because every clear zeroes exactly the used prefix and writes never leave stale data behind.
 */
package com.telmerex.ble.core;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.Arrays;
import java.util.UUID;

/**
 * A GATT characteristic of a service with a read buffer and a write buffer
 * of up to 250 bytes each.
 */

final class BleCharacteristic
{
    private byte[] readBuffer;
    private byte[] writeBuffer;
    private int readLength;
    private int writeLength;
    private int maxLength;
    private UUID characteristicUuid;
    private UUID serviceUuid;
    private BluetoothGattCharacteristic gattCharacteristic;
    private BleTypes.AccessType accessType;

    /* Ensure the library singleton exists */
    static
    {
        BleLibSingleton.getInstance();
    }

    /**
     * Creates the characteristic and its GATT counterpart.
     *
     * @param characteristicUuid a 128-bit universal unique identifier for
     *                           the current characteristic.
     * @param serviceUuid        a 128-bit universal unique identifier for
     *                           the advertising service.
     * @param accessType         the GATT type.
     *                           Possible values: `BleAccessReadOnly`,
     *                           `BleAccessWriteOnly`, `BleAccessReadWrite`.
     * @throws BleException .
     */
    public BleCharacteristic(UUID characteristicUuid, UUID serviceUuid, BleTypes.AccessType accessType) throws BleException
    {
        this.characteristicUuid = characteristicUuid;
        // write clamps against maxLength, so it must not exceed the 250-byte arrays allocated
        // next.
        this.maxLength = 250;
        this.accessType = accessType;
        this.serviceUuid = serviceUuid;
        this.readBuffer = new byte[250];
        this.writeBuffer = new byte[250];
        this.readLength = 0;
        this.writeLength = 0;
        int property = 0;
        int permission = 0;

        // BleAccessNotSet is rejected first with its own message, so it never reaches the switch.
        if (this.accessType == BleTypes.AccessType.BleAccessNotSet)
        {
            throw new BleException("Error during BluetoothCharacteristic init, set Access condition.");
        }

        // ReadWrite ORs both bits into the property and the permission, so the characteristic
        // accepts reads and writes.
        switch (this.accessType)
        {
            case BleAccessReadOnly:
                property = BluetoothGattCharacteristic.PROPERTY_READ;
                permission = BluetoothGattCharacteristic.PERMISSION_READ;
                break;

            case BleAccessWriteOnly:
                property = BluetoothGattCharacteristic.PROPERTY_WRITE;
                permission = BluetoothGattCharacteristic.PERMISSION_WRITE;
                break;

            case BleAccessReadWrite:
                property = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;
                permission = BluetoothGattCharacteristic.PERMISSION_READ| BluetoothGattCharacteristic.PERMISSION_WRITE;
                break;

            default:
                throw new BleException("Error during BluetoothCharacteristic init");
        }

        // Any exception from the platform constructor is wrapped, so callers only have to handle
        // BleException.
        try {
            this.gattCharacteristic = new BluetoothGattCharacteristic(this.characteristicUuid, property, permission);

        } catch (Exception e) {
            throw new BleException("Error during BluetoothCharacteristic init", e);
        }
    }

    public final void reset()
    {
        // Zeroing only up to each length is enough to clear a buffer, because bytes past the
        // length are already zero.
        Arrays.fill(writeBuffer, 0, writeLength, (byte) 0);
        writeLength = 0;

        Arrays.fill(readBuffer, 0, readLength, (byte) 0);
        readLength = 0;
    }

    public final void write(byte[] buffer, int writeOffset)
    {

        if ((buffer == null) || (writeOffset < 0) || (writeOffset > maxLength))
        {
            return;
        }

        // Data past the buffer end is dropped silently. For example, writeOffset 240 with 20 input
        // bytes gives count min(20, 10) = 10, which fills bytes 240 to 249.
        int count = Math.min(buffer.length, maxLength - writeOffset);

        System.arraycopy(buffer, 0, writeBuffer, writeOffset, count);

        // The length grows to the furthest byte written. A later, shorter write inside it never
        // shrinks it.
        writeLength = Math.max(writeLength, writeOffset + count);

    }

    public final byte[] read(int readOffset)
    {
        byte[] returnValue = {};

        // A readOffset equal to readLength, or outside 0 to readLength, yields an empty array
        // rather than an exception.
        if ((readOffset >= 0) && (readOffset <= readLength))
        {
            returnValue = Arrays.copyOfRange(readBuffer, readOffset, readLength);
        }

        return returnValue;
    }

    /**
     * Clear the write buffer.
     */
    public final void clearWriteBuffer()
    {
        Arrays.fill(writeBuffer, 0, writeLength, (byte) 0);
        writeLength = 0;
    }

    /**
     * Switches between read and write buffer.
     * Clears the new write buffer, up to the old read length, after switching.
     */
    public final void swapBuffers()
    {
        // Each length is swapped along with its array, so it stays with its own data. After the
        // swap, the bytes written through write become what read and getReadData return.
        int oldReadLength = readLength;
        readLength = writeLength;
        writeLength = oldReadLength;

        byte[] tmp = readBuffer;
        readBuffer = writeBuffer;
        writeBuffer = tmp;

        // writeLength now holds the old read length, so this call zeroes exactly the former read
        // data.
        clearWriteBuffer();
    }

    /**
     * Getter method on readbuffer.
     *
     * @return copy of readbuffer.
     */
    public final byte[] getReadData()
    {
        return Arrays.copyOfRange(readBuffer, 0, readLength);
    }

    public final int getReadLength()
    {
        return readLength;
    }


    @Override
    public final boolean equals(Object obj)
    {
        boolean returnValue = false;
        if (obj instanceof BleCharacteristic)
        {

            if (obj == this)
            {
                returnValue = true;
            }
            else
            {
                BleCharacteristic other = (BleCharacteristic) obj;

                // Identity is only the pair of UUIDs: the same characteristic UUID under two
                // services gives two unequal objects.
                if (other.characteristicUuid.equals(this.characteristicUuid) && other.serviceUuid.equals(this.serviceUuid))
                {
                    returnValue = true;
                }
            }
        }

        return returnValue;
    }

    @Override
    public final int hashCode()
    {
        int characterUuidHash = 0;
        if (characteristicUuid != null)
        {
            characterUuidHash = characteristicUuid.hashCode();
        }

        int serviceUuidHash = 0;
        if (serviceUuid != null)
        {
            serviceUuidHash = serviceUuid.hashCode();
        }
        // The hash is 181 * (characteristic hash + 181) + service hash, with a null UUID counted
        // as 0. It uses the same two fields as equals.
        final int prime = 181;
        return prime * (characterUuidHash + prime) + serviceUuidHash;
    }

    public final int getMaxLength()
    {
        return maxLength;
    }

    @Override
    public final String toString()
    {
        String returnValue = "Bluetooth Characteristic with UUID " + this.gattCharacteristic.getUuid() + " and " + this.maxLength + " Bytes";

        return returnValue;
    }

    public final UUID getCharacteristicUuid() {
        // This is read back from the GATT object, which the constructor built from
        // characteristicUuid.
        return gattCharacteristic.getUuid();
    }

    public final BluetoothGattCharacteristic getGattCharacteristic()
    {
        return gattCharacteristic;
    }
}
