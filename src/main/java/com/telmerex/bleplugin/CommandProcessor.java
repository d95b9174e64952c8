/*
 * Decodes length-prefixed command frames for a file-access protocol and builds the matching
 * response frames. processCommand checks the frame header and dispatches on the command code in
 * byte 1 to one handler per command. Each handler either returns a frame of length byte, command
 * code, status byte and payload, or throws CardStatusException carrying a ready-made error frame.
 * The state field records progress from ready through file selection to read-only or read-write
 * authentication. selectFile, selectAuthKey and authenticateFile must run in that order before
 * readBinary and writeBinary are accepted and before exchangeMessage switches to encrypted,
 * MAC-protected payloads.
 */
package com.telmerex.bleplugin;

import com.calrolix.secureelement.SeConnectionException;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class CommandProcessor {

  /**
   * The declaration order matches the state byte that getState reports, 0 to 3.
   */
  public enum State {
    eIDC_State_ready,
    eIDC_State_file_selected,
    eIDC_State_file_rw_authenticated,
    eIDC_State_file_ro_authenticated
  }

  /**
   * Set by selectFile and authenticateFile, and set back to ready by getVersion and by every
   * failure that processCommand catches.
   */
  private State state;

  private TelmerexFile fileSystem;

  private AuthSession crypto;

  /**
   * The entry chosen by the last successful selectFile. Later commands also require
   * fileSystem.matchesKey on its key, so it must still agree with the file the file system holds.
   */
  private AliasEntry selectedFile;

  /**
   * Set by selectAuthKey (true for selector 0, false for 1) and read by authenticateFile to pick
   * which authenticated state to enter.
   */
  private boolean readOnlyKey;

  /**
   * This class only clears it, through reset.
   */
  private PendingBuffer pendingBuffer;

  public CommandProcessor(PendingBuffer pendingBuffer) throws SeConnectionException {
    this.state = State.eIDC_State_ready;
    this.readOnlyKey = false;
    this.fileSystem = new TelmerexFile();
    this.crypto = new AuthSession();
    this.pendingBuffer = pendingBuffer;
  }

  /**
   * Builds tag, one length byte, then the payload; for example tag 0x01 with a 3-byte payload
   * gives 01 03 followed by the three bytes. Only the low 8 bits of the length are stored.
   */
  private static byte[] wrapTlv(int tag, byte[] payload) {
    byte[] result = new byte[2 + payload.length];
    result[0] = (byte) tag;
    result[1] = (byte) payload.length;
    System.arraycopy(payload, 0, result, 2, payload.length);
    return result;
  }

  private final byte[] computeMac(ByteArrayOutputStream out) {
    // The MAC covers every byte already buffered in out, so callers append it last, after the
    // header and payload.
    return this.crypto.computeMac(out.toByteArray(), out.size());
  }

  private boolean verifyMac(byte[] command) throws CardStatusException {
    boolean result = false;
    ByteBuffer buffer = ByteBuffer.wrap(command);
    byte[] providedMac = new byte[8];

    // The last 8 bytes of a command are the MAC over all the bytes before them, including the
    // length byte and the code. A command of 8 bytes or fewer is always rejected.
    int dataLength = command.length - providedMac.length;
    if (dataLength > 0) {
      // Calculate the MAC for the command.
      byte[] expectedMac = this.crypto.computeMac(command, dataLength);
      // Extract the MAC from the command.
      ((Buffer) buffer).position(dataLength);
      buffer.get(providedMac, 0, providedMac.length);

      // Verify the matching of the two MACs.
      if (Arrays.equals(expectedMac, providedMac)) {
        result = true;
      }
    }

    return result;
  }

  public void reset() {
    // Closes the file system and drops pending chunks, but leaves state, selectedFile and the
    // crypto session as they are.
    this.fileSystem.close();
    this.pendingBuffer.clearChunks();
  }

  public final byte[] buildErrorResponse(byte[] cmdData) {
    // Used for unknown command codes: length 2, the echoed code, then status 0x05. This path does
    // not reset the state or the crypto session.
    return new byte[] { 0x02, cmdData[1], 0x05 };
  }

  public byte[] processCommand(byte[] cmdData, int expectedFileId)
  {
    byte[] output;

    try {

      if (cmdData == null) {
        throw new CardStatusException((byte) 0x01);
      }

      if (cmdData.length < 0x02) {
        throw new CardStatusException((byte) 0x01);
      }

      // cmdData[0] counts the bytes that follow it, so an n-byte frame holds n - 1 there; a
      // getState frame, for example, is 01 00.
      if (((cmdData[0] & 0x0FF) + 0x01) != cmdData.length) {
        throw new CardStatusException((byte) 0x01);
      }

      // 0xF0 and 0xF1 need the byte cast because Java bytes are signed. These two codes drive key
      // selection and authentication.
      switch (cmdData[1]) {

        case (byte) 0x0F0:
          output = this.selectAuthKey(cmdData);
          break;

        case (byte) 0x0F1:
          output = this.authenticateFile(cmdData);
          break;

        case 0x0000:
          output = this.getState(cmdData);
          break;

        case 0x0001:
          output = this.getVersion(cmdData);
          break;

        case 0x0002:
          output = this.selectFile(cmdData, expectedFileId);
          break;

        case 0x0003:
          output = this.readBinary(cmdData);
          break;

        case 0x0004:
          output = this.writeBinary(cmdData);
          break;

        case 0x0005:
          output = this.exchangeMessage(cmdData);
          break;

        default:
          output = buildErrorResponse(cmdData);
          break;

      }

    }
     catch (CardStatusException e) {
      // Every handler turns its failures into CardStatusException, so any rejected command drops
      // authentication and resets the crypto session before the stored error frame is returned.
      this.state = State.eIDC_State_ready;
      this.crypto.reset();
      output = e.getResponse();
    }

    return output;
  }

  public final byte[] getState(byte[] cmdData) {
    byte[] output = new byte[4];
    int cmdLength = cmdData[0] & 0x00FF;
    // Initialize error status to 1 (Error comand).
    byte statusByte = 0x01;
    byte telmerexState = 0;

    try {
      // getState takes no arguments, so the only valid frame is 01 00.
      if (cmdLength != 0x01) {
        throw new CardStatusException((byte) 0x02);
      }

      if (cmdLength + 1 != cmdData.length) {
        throw new CardStatusException((byte) 0x02);
      }

      switch (this.state) {

        case eIDC_State_ready:
          telmerexState = 0x00;
          break;

        case eIDC_State_file_selected:
          telmerexState = 0x01;
          break;

        case eIDC_State_file_rw_authenticated:
          telmerexState = 0x02;
          break;

        case eIDC_State_file_ro_authenticated:
          telmerexState = 0x03;
          break;

        default:
          throw new CardStatusException((byte) 0x01);
      }

      // Reply is length 3, code 0x00, status 0 and the state byte; after a read-write
      // authentication it is 03 00 00 02.
      output = new byte[] { (byte) 0x03, (byte) 0x00, (byte) 0x00, telmerexState };

    }
     catch (Exception e) {

      if (e instanceof CardStatusException) {
        statusByte = ((CardStatusException) e).getStatusByte();
      }

      // The error frame has the same shape, with the status in the third byte and a state byte of
      // 0.
      output = new byte[] { (byte) 0x03, (byte) 0x00, statusByte, (byte) 0x00 };
      throw new CardStatusException(statusByte, output);

    }

    return output;
  }

  public final byte[] selectFile(byte[] cmdData, int expectedFileId) {
    ByteArrayOutputStream response = new ByteArrayOutputStream(0x10);

    byte[] signatureTlv;
    byte[] fileKey;
    byte[] counterTlv;

    int cmdLength = cmdData[0] & 0x00FF;
    // Initialize error status to 1 (Error comand).
    byte statusByte = 0x01;

    try {

      // 0x11 = 17 bytes: the code plus a 16-byte file key.
      if (cmdLength != 0x11) {
        throw new CardStatusException((byte) 0x02);
      }

      if (cmdLength + 1 != cmdData.length) {
        throw new CardStatusException((byte) 0x02);
      }

      // Selection is performed, state can change.
      this.state = State.eIDC_State_file_selected;
      // The state has already moved to file_selected at this point; if any check below fails,
      // processCommand puts it back to ready.
      fileKey = new byte[16];
      counterTlv = new byte[2];
      System.arraycopy(cmdData, 2, fileKey, 0, 16);

      // Only the key's first 4 bytes, read big-endian, are compared with expectedFileId; the
      // remaining 12 bytes still take part in the lookup.
      if (ByteUtils.toIntOrZero(fileKey) != expectedFileId) {
        throw new CardStatusException((byte) 0x01);
      }
      // Find AliasEntry through UID.
      AliasEntry file = FileSelector.getInstance().findFile(fileKey);

      // Check for the existence of the file.
      if (file == null) {
        // Error in case the file does not exist.
        throw new CardStatusException((byte) 0x80);
      }
      // Let the file system take the key of the file.
      if (!this.fileSystem.selectByKey(file.getKey())) {
        // Status 0x80 covers both an unknown key and a file system that refuses the key.
        // FileSelector.findFile maps a key whose bytes 4 to 15 are zero to the active file.
        throw new CardStatusException((byte) 0x80);
      }
      selectedFile = file;

      statusByte = 0x00; // No errors.

      signatureTlv = wrapTlv(0x00, this.fileSystem.getSignature());
      short counterValue = this.fileSystem.getCounter();
      counterTlv[0] = (byte) (counterValue >> 8);
      counterTlv[1] = (byte) counterValue;
      // The counter TLV is tag 0x01, length 2, then the counter big-endian; a counter of 0x0102
      // gives 01 02 01 02.
      counterTlv = new byte[] { (byte) 0x01, (byte) 0x02, counterTlv[0], counterTlv[1] };
      // The length byte counts code and status (2) plus both TLVs. With a 32-byte signature that
      // is 34 + 2 + 4 = 40, for a 41-byte frame.
      response.write((byte) (signatureTlv.length + 2 + counterTlv.length));
      response.write((byte) 0x02);
      response.write(statusByte);
      response.write(signatureTlv);
      response.write(counterTlv);
      return response.toByteArray();

    }
     catch (Exception e) {

      if (e instanceof CardStatusException) {
        statusByte = ((CardStatusException) e).getStatusByte();
      }
      else {
        statusByte = 0x01;
      }

      // Error frame: length 2, code 0x02, status.
      response.write((byte) 0x02);
      response.write((byte) 0x02);
      response.write(statusByte);
      throw new CardStatusException(statusByte, response.toByteArray());

    }
  }

  public final byte[] getVersion(byte[] cmdData) {
    ByteArrayOutputStream response = new ByteArrayOutputStream(0x10);
    int cmdLength = cmdData[0] & 0x00FF;
    // Initialize error status to 1 (Error comand).
    byte statusByte = 0x01;
    byte[] version;
    byte[] devId;

    try {
      // 7 bytes: the code plus six argument bytes, of which only the first two are checked.
      if (cmdLength != 0x07) {

        throw new CardStatusException((byte) 0x02);
      }

      if (cmdLength + 1 != cmdData.length) {
        throw new CardStatusException((byte) 0x02);
      }

      // State ready
      this.reset();
      this.state = State.eIDC_State_ready;
      // reset and the move to ready happen before the argument checks, so a correctly sized but
      // rejected getVersion still closes the file and clears pending chunks.
      if ((cmdData[2] & 0x00FF) != 0x00) {
        throw new CardStatusException((byte) 0x01);
      }
      if ((cmdData[3] & 0x00FF) != 0x04) {
        throw new CardStatusException((byte) 0x02);
      }

      statusByte = 0x00; // No errors.
      version = SettingsManager.getInstance().getVersionNumber();
      // Check that the SDK has returned successfully.
      if (version != null) {
        // Keeps the low nibble of the first version byte and forces the high nibble to 2, so 0x15
        // becomes 0x25. This rewrites the array that getVersionNumber returned.
        version[0] = (byte) ((byte) (version[0] & 0x0F) | (byte) 0x20);
      }

      else {
        throw new CardStatusException((byte) 0x01);
      }

      version = wrapTlv(0x00, version);

      devId = wrapTlv(0x01, SettingsManager.getInstance().getUniqueDeviceID());
      // Length byte: version TLV plus device ID TLV plus 2 for the code and status.
      response.write((byte) (version.length + 2 + devId.length));
      response.write(0x01);
      response.write(statusByte);
      response.write(version);
      response.write(devId);
      return response.toByteArray();

    }
     catch (Exception e) {

      if (e instanceof CardStatusException) {
        statusByte = ((CardStatusException) e).getStatusByte();
      }
      else {
        statusByte = 0x01;
      }

      response.write((byte) 0x02);
      response.write((byte) 0x01);
      response.write(statusByte);
      throw new CardStatusException(statusByte, response.toByteArray());

    }

  }

  public final byte[] readBinary(byte[] cmdData) {

    ByteArrayOutputStream out = new ByteArrayOutputStream(200 + 1);
    ByteArrayOutputStream fileInfo;
    // A read frame is always 12 after the length byte: code, 2-byte offset, 1-byte length and the
    // 8-byte MAC.
    int cmdLength = cmdData[0] & 0x00FF;
    // Initialize error status to 1 (no state).
    byte statusByte = 0x01;

    int offset, len, readLen;
    byte[] data;

    try {

      // Check the length of the command.
      if (cmdLength != 12) {
        throw new CardStatusException((byte) 0x02);
      }

      // Check the consistency between claimed length and actual
      // data
      if (cmdLength + 1 != cmdData.length) {
        throw new CardStatusException((byte) 0x02);
      }

      // Check the current state.
      if (!((this.state == State.eIDC_State_file_ro_authenticated) || (this.state == State.eIDC_State_file_rw_authenticated))) {
        // 0x04 means the file is not authenticated with either key.
        throw new CardStatusException((byte) 0x04);
      }

      // Verify the Mac of the command.

      if (!this.verifyMac(cmdData)) {
        // 0x80 reports a MAC mismatch.
        throw new CardStatusException((byte) 0x80);
      }

      // Check that the current selected file is there.
      if (selectedFile == null) {
        throw new CardStatusException((byte) 0x81);
      }

      if (!this.fileSystem.matchesKey(selectedFile.getKey())) {
        throw new CardStatusException((byte) 0x81);
      }

      // The offset is big-endian in bytes 2 and 3 and the length is in byte 4. For example, 00 20
      // 30 reads 48 bytes at offset 32.
      offset = ((cmdData[2] & 0x000000FF) << 8) | cmdData[3] & 0x000000FF;
      len = cmdData[4] & 0x000000FF;

      // Reject an offset or a length that is not a multiple of 16.
      if ((offset % 16) != 0) {
        throw new CardStatusException((byte) 0x03);
      }

      if ((len % 16) != 0) {
        throw new CardStatusException((byte) 0x03);
      }

      // Reads are capped at 224 bytes, that is 14 blocks of 16.
      if (len > 224) {
        throw new CardStatusException((byte) 0x03);
      }
      // A read must end inside the file, so offset 256 with length 32 needs a file of at least 288
      // bytes.
      if (offset + len > this.fileSystem.getLength()) {
        throw new CardStatusException((byte) 0x03);

      }

      statusByte = 0x00; // No errors.
      // Actual read operation
      data = this.fileSystem.readBytes(len, offset);
      // readBytes takes the length first, then the offset. A null or short result is reported as
      // the generic status 0x01.
      if (data == null) {
        throw new CardStatusException((byte) 0x01);
      }
      readLen = data.length;
      if (readLen != len) {
        throw new CardStatusException((byte) 0x01);
      }

      fileInfo = new ByteArrayOutputStream();
      // Before replying, the UI listener receives message type 4 with the file's wcaid and
      // qualifier as TLVs 0x00 and 0x01.
      fileInfo.write(wrapTlv(0x00, this.fileSystem.getWcaidBytes()));
      fileInfo.write(wrapTlv(0x01, this.fileSystem.getQualifierBytes()));
      SettingsManager.getInstance().getSdkListener().sendMessageToUI(4, fileInfo.toByteArray());
      // For len 32 this byte is 43 and the whole frame, MAC included, is 44 bytes. The MAC covers
      // this header, the read length and the data.
      out.write((byte) (len + 3 + 8)); // payload len + status bytes + mac
                                       // len.
      out.write(0x03);
      out.write(statusByte);
      out.write(readLen);
      out.write(data);
      out.write(this.computeMac(out));

      return out.toByteArray();

    }
     catch (Exception e) {

      if (e instanceof CardStatusException) {
        statusByte = ((CardStatusException) e).getStatusByte();
      }
      else {
        statusByte = 0x01;
      }

      // The error frame carries a zero read length so that its header has the same shape as a
      // success.
      out.write((byte) 0x03);
      out.write((byte) 0x03);
      out.write(statusByte);
      out.write((byte) 0x00);
      throw new CardStatusException(statusByte, out.toByteArray());

    }

  }

  public final byte[] writeBinary(byte[] cmdData) {
    ByteArrayOutputStream out = new ByteArrayOutputStream(0x0A);

    int offset;
    int len;

    byte[] dataToWrite;
    // Initialize error status to 1 (no state).
    byte statusByte = 0x01;

    try {
      // Check the length of the command. 12 is the min length of a
      // write command, that is when
      // not even a single byte is to be sent.
      if ((cmdData[0] & 0x00FF) < 12 + 1 || (cmdData[0] & 0x00FF) > 235 + 1) {
        throw new CardStatusException((byte) 0x02);
      }
      // Check the consistency between claimed length and actual
      // data
      if ((cmdData[0] & 0x00FF) + 1 != cmdData.length) {
        throw new CardStatusException((byte) 0x02);
      }

      // Check the current state.
      if (this.state != State.eIDC_State_file_rw_authenticated) {
        // A read-only session is rejected with 0x80; any state that is not authenticated is
        // rejected with 0x04.
        if (!(this.state == State.eIDC_State_file_ro_authenticated)) {
          throw new CardStatusException((byte) 0x04);
        }
        else {
          throw new CardStatusException((byte) 0x80);
        }
      }

      // Verify the Mac of the command.
      if (!this.verifyMac(cmdData)) {
        throw new CardStatusException((byte) 0x80);
      }

      // Check that the current selected file is there.
      if (selectedFile == null) {
        throw new CardStatusException((byte) 0x81);
      }

      if (!this.fileSystem.matchesKey(selectedFile.getKey())) {
        throw new CardStatusException((byte) 0x81);
      }

      // Offset and length of the data to write.
      offset = ((cmdData[2] & 0x000000FF) << 8) | cmdData[3] & 0x000000FF;
      // The data bytes actually present are cmdData.length - 5 - 8, the span between the 5-byte
      // header and the MAC. A 45-byte frame, for example, carries 32, so len may not exceed 32.
      len = cmdData[4] & 0x000000FF;
      // The length byte must lie between 1 and 224, be a multiple of 16, stay inside the file and
      // not exceed the data bytes the frame carries before its MAC.
      if (len <= 0 || len > 236 - 12 || len > cmdData.length - 5 - 8) {
        throw new CardStatusException((byte) 0x03);
      }

      // return error in case attempt is made to write beyond the
      // limits of the requested file.
      if (offset + len > this.fileSystem.getLength()) {
        throw new CardStatusException((byte) 0x03);
      }

      if ((offset % 16) != 0) {
        throw new CardStatusException((byte) 0x03);
      }

      if ((len % 16) != 0) {
        throw new CardStatusException((byte) 0x03);
      }

      // Write to file.
      dataToWrite = new byte[len];
      // Data starts at byte 5. When the frame carries more than len bytes before the MAC, the
      // extra bytes are ignored.
      System.arraycopy(cmdData, 5, dataToWrite, 0, len);
      statusByte = 0x00; // No errors.
      // The status is set to 0 before writeAt runs; if writeAt throws, the catch replaces it with
      // the exception's status or 0x01.
      this.fileSystem.writeAt(dataToWrite, offset);
      // Fixed 11-byte reply: length 0x0A, code 0x04, status, then an 8-byte MAC over the first
      // three bytes.
      out.write((byte) 0x0A);
      out.write(0x04);
      out.write(statusByte);
      out.write(this.computeMac(out));

      return out.toByteArray();

    }
     catch (Exception e) {

      if (e instanceof CardStatusException) {
        statusByte = ((CardStatusException) e).getStatusByte();
      }
      else {
        statusByte = 0x01;
      }

      out.write((byte) 0x02);
      out.write((byte) 0x04);
      out.write(statusByte);
      throw new CardStatusException(statusByte, out.toByteArray());

    }

  }

  public final byte[] exchangeMessage(byte[] cmdData)
  {
    // 219 is only the initial capacity; the stream grows as needed.
    ByteArrayOutputStream out = new ByteArrayOutputStream(219);
    ByteArrayOutputStream padded;

    int len, lengthToSend;
    byte[] requestedData;
    byte[] data;
    byte[] receivedData;
    short requestedDataLen;
    boolean secureMessaging;
    byte statusByte = 0x01;

    len = cmdData[0] & 0x00FF;
    // Either authenticated state, read-only or read-write, turns on encryption and MACs in both
    // directions.
    boolean authenticatedState = ((this.state == State.eIDC_State_file_rw_authenticated) || this.state == State.eIDC_State_file_ro_authenticated);
    if (authenticatedState) {
      secureMessaging = true;
    }

    else {
      secureMessaging = false;
    }

    try {

      // Secure frames need at least the code, the length byte and the 8-byte MAC. The allowed
      // ranges are 10 to 218 in secure mode and 2 to 202 in plain mode.
      if (len < (secureMessaging ? 10 : 2) || len > (secureMessaging ? 218 : 202)) {
        throw new CardStatusException((byte) 0x02);
      }

      if (len + 1 != cmdData.length) {
        throw new CardStatusException((byte) 0x02);
      }

      // cmdData[2] is the plaintext length, at most 200. In secure mode the ciphertext can be
      // longer than this because of padding.
      lengthToSend = cmdData[2] & 0x00FF; // Avoid
                                                // issues
                                                // with
                                                // unsigned
                                                // to
                                                // signed
                                                // conversions.
      if (lengthToSend <= 200) {
        data = new byte[lengthToSend];
      }

      else {
        throw new CardStatusException((byte) 0x03);
      }

      if (secureMessaging) {
        // The ciphertext runs from byte 3 up to the MAC. The length check above guarantees at
        // least 11 bytes, so this size is never negative.
        byte[] encryptedCmd = new byte[cmdData.length - 8 - 3];
        System.arraycopy(cmdData, 3, encryptedCmd, 0, encryptedCmd.length);
        // check the command to be long enough to contain at least
        // the header + a mac.
        if (cmdData.length < (8 + 3)) {
          throw new CardStatusException((byte) 0x02);

        }

        // Decrypt data
        if (cmdData.length != 8 + 3) {
          // Only the first lengthToSend decrypted bytes are kept, which drops the padding. A
          // decrypted block shorter than that makes arraycopy throw, and the catch reports status
          // 0x01.
          receivedData = this.crypto.decryptMessage(encryptedCmd); // Decrypt
          System.arraycopy(receivedData, 0, data, 0, data.length);
        }
        else if (data.length > 0) {
          // A declared payload needs ciphertext to carry it.
          throw new CardStatusException((byte) 0x03);
        }

        // The MAC covers the encrypted frame and is checked after decryption. A mismatch here
        // gives status 0x01, not 0x80.
        if (!this.verifyMac(cmdData)) {
          throw new CardStatusException((byte) 0x01);
        }

      }

      else {
        // In plain mode, a lengthToSend larger than the bytes after byte 3 makes arraycopy throw,
        // which is reported as 0x01. Surplus trailing bytes are ignored.
        System.arraycopy(cmdData, 3, data, 0, data.length);
      }

      if (data.length > 0) {
        // Type 0 passes the received data to the UI. An empty message sends type 3 with no data
        // instead.
        SettingsManager.getInstance().getSdkListener().sendMessageToUI(0, data);
      }

      else {
        SettingsManager.getInstance().getSdkListener().sendMessageToUI(3, null);
      }
      // The reply body is whatever message getNextMessageFromQueue returns next.
      requestedData = SettingsManager.getInstance().getNextMessageFromQueue();
      requestedDataLen = (short) (requestedData.length);
      if (secureMessaging) {

        padded = new ByteArrayOutputStream(requestedDataLen);
        padded.write(requestedData);
        // Write padding, if necessary
        if( requestedDataLen % 16 != 0)
          {
            // Pads with zeros to the next multiple of 16: a 20-byte message becomes 32 bytes,
            // while a 32-byte message stays at 32.
            int paddedLength = requestedDataLen + ( 16 - ( requestedDataLen % 16 ) );
            for(int i = 0; i < paddedLength - requestedDataLen; i++)
              padded.write(0);
          }
        // An empty message is sent as it is, without encryption.
        if (padded.size() > 0) {
          data = padded.toByteArray();
          requestedData = crypto.encryptMessage(data); // encrypt
        }

      }

      statusByte = 0x00; // No errors.

      if (secureMessaging) {
        // For example, a 20-byte message encrypted to 32 bytes gives a length byte of 43.
        out.write(requestedData.length + 3 + 8); // payload len +
                                                 // status byte
                                                 // + len byte +
                                                 // mac len.
      }

      else {
        out.write(requestedData.length + 3); // payload len +
                                             // status byte + len
                                             // byte.

      }

      out.write(0x05);
      out.write(statusByte);
      // This is the plaintext length before padding, written as its low 8 bits, so the peer knows
      // how much of the decrypted block to keep.
      out.write(requestedDataLen);
      out.write(requestedData);

      if (secureMessaging) {
        // The MAC covers everything written so far, ciphertext included.
        out.write(this.computeMac(out));
      }

      return out.toByteArray();

    }
     catch (Exception e) {

      if (e instanceof CardStatusException) {
        statusByte = ((CardStatusException) e).getStatusByte();
      }
      else {
        statusByte = 0x01;
      }

      out.write((byte) 0x03);
      out.write((byte) 0x05);
      out.write(statusByte);
      out.write((byte) 0x00);
      throw new CardStatusException(statusByte, out.toByteArray());

    }

  }

  public final byte[] selectAuthKey(byte[] cmdData) {
    ByteArrayOutputStream out = new ByteArrayOutputStream(3);
    byte[] data;
    byte statusByte = 0x01;

    try {
      // Length 2: the code plus one key selector byte.
      if ((cmdData[0] & 0x00FF) != 2) {
        throw new CardStatusException((byte) 0x02);
      }

      if ((cmdData[0] & 0x00FF) + 1 != cmdData.length) {
        throw new CardStatusException((byte) 0x02);
      }

      // A file must be selected. Authenticated states are accepted too, so a session can
      // authenticate again.
      if (!((this.state == State.eIDC_State_file_selected) || (this.state == State.eIDC_State_file_ro_authenticated) || (this.state == State.eIDC_State_file_rw_authenticated))) {
        throw new CardStatusException((byte) 0x01);
      }

      // Reject a key selector above 1.
      if (cmdData[2] > 1) {
        throw new CardStatusException((byte) 0x03);
      }

      // If no file is selected, return an error.
      if (this.selectedFile == null) {
        throw new CardStatusException((byte) 0x81);
      }
      // Check whether the alias references an existing file.
      if (!this.fileSystem.matchesKey(this.selectedFile.getKey())) {
        throw new CardStatusException((byte) 0x81);
      }
      statusByte = 0x00; // No errors.

      // Selector 0 picks the read-only key and passes the file's salt to the crypto session;
      // selector 1 picks the read-write key and passes its IV. A negative selector byte passes the
      // > 1 check above and ends in the 0x01 branch.
      if (cmdData[2] == (byte) 0x00) {
        this.readOnlyKey = true;
        data = this.fileSystem.getSalt();
      }

      else {
        if (cmdData[2] == (byte) 0x01) {
          this.readOnlyKey = false;
          data = this.fileSystem.getIv();
        }

        else {
          throw new CardStatusException((byte) 0x01);
        }

      }
      // The reply carries whatever beginAuthentication returns, framed as length, 0xF0, status,
      // data. readOnlyKey stays set for the authenticateFile that follows.
      data = crypto.beginAuthentication(data);
      out.write(data.length + 2);
      out.write((byte) 0xF0);
      out.write(statusByte);
      out.write(data);
      return out.toByteArray();

    }
     catch (Exception e) {

      if (e instanceof CardStatusException) {
        statusByte = ((CardStatusException) e).getStatusByte();
      }
      else {
        statusByte = 0x01;
      }

      out.write((byte) 0x02);
      out.write((byte) 0xF0);
      out.write(statusByte);
      throw new CardStatusException(statusByte, out.toByteArray());

    }
  }

  public final byte[] authenticateFile(byte[] cmdData) {

    ByteArrayOutputStream out = new ByteArrayOutputStream(16);
    byte[] data;
    byte statusByte = 0x01;

    try {
      // 33 bytes: the code plus a 32-byte response.
      if ((cmdData[0] & 0x00FF) != 33) {
        throw new CardStatusException((byte) 0x02);
      }

      if ((cmdData[0] & 0x00FF) + 1 != cmdData.length) {
        throw new CardStatusException((byte) 0x02);
      }

      if (!((this.state == State.eIDC_State_file_selected) || (this.state == State.eIDC_State_file_ro_authenticated) || (this.state == State.eIDC_State_file_rw_authenticated))) {
        throw new CardStatusException((byte) 0x01);
      }

      data = new byte[32];
      // The 32 bytes after the code go to verifyResponse, and its result becomes the reply
      // payload. If it throws, the catch builds an error frame and processCommand returns the
      // processor to ready.
      System.arraycopy(cmdData, 2, data, 0, 32);
      // Let the crypto session check the response.
      data = crypto.verifyResponse(data);

      statusByte = 0x00; // No errors.
      out.write(data.length + 2);
      out.write((byte) 0xF1);
      out.write(statusByte);
      out.write(data);

      // The new state follows the key picked by the last selectAuthKey.
      if (this.readOnlyKey) {
        this.state = State.eIDC_State_file_ro_authenticated;
      }

      else {
        this.state = State.eIDC_State_file_rw_authenticated;
      }

      return out.toByteArray();

    }
     catch (Exception e) {

      if (e instanceof CardStatusException) {
        statusByte = ((CardStatusException) e).getStatusByte();
      }
      else {
        statusByte = 0x01;
      }

      out.write((byte) 0x02);
      out.write((byte) 0xF1);
      out.write(statusByte);
      throw new CardStatusException(statusByte, out.toByteArray());

    }

  }

}
