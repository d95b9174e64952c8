/*
 * Runs a challenge–response exchange with a card-side peer under a shared key, then derives
 * session MAC and encryption keys and chains later messages. beginAuthentication sends a random
 * 16-byte challenge encrypted with ECB and enters the challenge state. verifyResponse must come
 * next: it decrypts the reply, checks that the reply echoes the challenge, encrypts the peer's own
 * challenge as the answer and derives the keys. After that, encryptMessage, decryptMessage and
 * computeMac all advance one shared chainVector, so both sides must make their calls in the same
 * order.
 */
package com.telmerex.bleplugin;

import com.calrolix.secureelement.SeConnectionException;
import com.telmerex.ble.cryptolib.lib.CryptoException;
import com.telmerex.ble.cryptolib.lib.CryptoLib;

import java.nio.charset.Charset;
import java.util.Arrays;

final class AuthSession
{
    /**
     * Only verifyResponse reads this state, and it accepts a reply only in eCS_file_challenge.
     */
    public enum AuthState {
        eCS_file_not_authenticated,
        eCS_file_challenge,
        eCS_file_authenticated
    }
    private CryptoLib cryptoLib;
    /**
     * Running vector that holds the last ciphertext block of the previous encrypt or decrypt, or
     * the full CMAC of the previous computeMac; it is null until verifyResponse seeds it.
     */
    private byte[] chainVector;
    private byte[] macKey;
    private byte[] encKey;
    private byte[] challenge;
    /**
     * A fixed 16-byte ASCII label, used as the IV for decrypting the reply and, as a copy, as the
     * first chain vector.
     */
    private byte[] initVector = "IDCONNECT INIT V".getBytes(Charset.forName("US-ASCII"));
    /**
     * Both labels are 16 bytes; encrypting keyLabelC under the derived session key yields macKey,
     * and keyLabelE yields encKey.
     */
    private byte[] keyLabelC = "INITVECTOR KEY4C".getBytes(Charset.forName("US-ASCII"));
    private byte[] keyLabelE = "INITVECTOR KEY4E".getBytes(Charset.forName("US-ASCII"));
    private AuthState state;

    public AuthSession() throws SeConnectionException
    {
        try {
            cryptoLib = new CryptoLib();
        } catch (CryptoException e) {
            // A crypto set-up failure is wrapped as a connection failure, so constructing the
            // session throws only that one type.
            throw new SeConnectionException(e);
        }

        state = AuthState.eCS_file_not_authenticated;
    }

    public final void reset()
    {
        this.initVector = "IDCONNECT INIT V".getBytes(Charset.forName("US-ASCII"));
        this.state = AuthState.eCS_file_not_authenticated;
        this.macKey = null;
        this.encKey = null;
        this.challenge = null;
        this.chainVector = null;
    }

    public final byte[] beginAuthentication(byte[] encryptionKey) throws CardStatusException
    {
        byte[] response = null;

        try {
            // A fresh challenge is made on each call, so starting again replaces the outstanding
            // one and only the latest challenge passes verifyResponse.
            challenge = CryptoLib.randomBytes(16);

            // The long-term key stays loaded until verifyResponse replaces it with the session
            // key, so the reply decryption and the answer encryption both use it.
            cryptoLib.setKey(encryptionKey);
            response = cryptoLib.encryptEcb(this.challenge);
            this.state = AuthState.eCS_file_challenge;
        } catch (CryptoException e) {
            throw new CardStatusException((byte)1, e);
        }

        return response;
    }

    public final byte[] computeMac(byte[] message, int length) throws CardStatusException
    {
        byte[] mac = null;

        try {
            // Chaining from the previous MAC makes each MAC depend on every earlier computeMac
            // since authentication.
            cryptoLib.cmacInitAndUpdate(message, length, chainVector);
            mac = cryptoLib.cmacDoFinal();
            this.chainVector = mac;
        } catch (CryptoException e) {
            throw new CardStatusException((byte)-128, e);
        }

        // Only the first 8 bytes are returned, but the full MAC stays as the next chain vector.
        byte[] result = new byte[8];
        System.arraycopy(mac, 0, result, 0, 8);

        return result;
    }

    public final byte[] verifyResponse(byte[] response) throws CardStatusException
    {
        byte[] decryptedResponse = null;

        if (this.state != AuthState.eCS_file_challenge) {
            throw new CardStatusException((byte)1);
        }
        // The state drops to not-authenticated before any check, so a failed verify needs a new
        // beginAuthentication.
        this.state = AuthState.eCS_file_not_authenticated;

        // decrypt the card challenge
        try {
            decryptedResponse = cryptoLib.decryptCbc(response, initVector);
        } catch (CryptoException e) {
            throw new CardStatusException((byte)1, e);
        }

        // The reply must hold at least 32 bytes: the peer's challenge in bytes 0 to 15 and the
        // echo of our challenge in bytes 16 to 31. Any extra bytes are ignored.
        if (decryptedResponse == null || decryptedResponse.length < 32) {
            throw new CardStatusException((byte)1);
        }

        byte[] readerChallenge = new byte[16];
        System.arraycopy(decryptedResponse, 0, readerChallenge, 0, 16);

        byte[] cardChallenge = new byte[16];
        System.arraycopy(decryptedResponse, 16, cardChallenge, 0, 16);

        // evaluate the received response to the IFD's challenge.
        if (!Arrays.equals(this.challenge, cardChallenge))
        {
            throw new CardStatusException((byte)-128);
        }

        // compute response
        byte[] cardResponse = null;
        try {
            // The answer is the peer's challenge encrypted under the long-term key still loaded
            // from beginAuthentication.
            cardResponse = cryptoLib.encryptEcb(readerChallenge);
        } catch (CryptoException encryptException) {
            throw new CardStatusException((byte)1, encryptException);
        }

        // compute the session keys
        byte[] efSessionKey = new byte[16];
        // The session key is the XOR of the two challenges (for example, first bytes 0x12 and 0x34
        // give 0x26), so each side can derive it without it being sent.
        for (int i = 0; i < 16; i++) efSessionKey[i] = ((byte)(readerChallenge[i] ^ cardChallenge[i]));
        try {
            cryptoLib.setKey(efSessionKey);
            this.macKey = cryptoLib.encryptEcb(keyLabelC);
            this.encKey = cryptoLib.encryptEcb(keyLabelE);
        } catch (CryptoException e)
        {
            throw new CardStatusException((byte)1, e);
        }

        // reset the chain vector...
        if (this.initVector != null) {
            // Cloned so that chainVector never shares its array with initVector.
            chainVector = this.initVector.clone();
        }
        try {
            cryptoLib.cmacInit(macKey, chainVector);

            // From here the loaded key is encKey, which encryptMessage and decryptMessage use,
            // while macKey has been handed to cmacInit.
            cryptoLib.setKey(encKey);
        } catch (CryptoException e) {
            throw new CardStatusException((byte)1, e);
        }

        this.state = AuthState.eCS_file_authenticated;

        return cardResponse;
    }

    public final byte[] decryptMessage(byte[] encryptedMessage) throws CardStatusException
    {
        // the message length must be atleast 16 byte
        if (encryptedMessage.length < 16) {
            throw new CardStatusException((byte)1);
        }

        try {
            byte[] nextInitVector = new byte[16];
            // The last ciphertext block is saved before decrypting and becomes the IV for the next
            // message; for a 48-byte message that is bytes 32 to 47.
            System.arraycopy(encryptedMessage, encryptedMessage.length - 16, nextInitVector, 0, 16);
            byte[] decryptedMessage = cryptoLib.decryptCbc(encryptedMessage, this.chainVector);
            this.chainVector = nextInitVector;
            return decryptedMessage;
        } catch (Exception e) {
            throw new CardStatusException((byte)1, e);
        }
    }

    public final byte[] encryptMessage(byte[] plainMessage) throws CardStatusException
    {
        try {
            byte[] cipherText = cryptoLib.encryptCbc(plainMessage, this.chainVector);
            byte[] nextInitVector = new byte[16];
            // The same chaining applies to outgoing data: the last 16 ciphertext bytes (bytes 16
            // to 31 of a 32-byte result) seed the next call.
            System.arraycopy(cipherText, cipherText.length - 16, nextInitVector, 0, 16);
            this.chainVector = nextInitVector;
            return cipherText;
        } catch (Exception e) {
            throw new CardStatusException((byte)1, e);
        }
    }
}
