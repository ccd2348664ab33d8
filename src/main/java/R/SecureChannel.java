/*
 * Protects commands exchanged with a device. Outgoing secured commands are padded, given a 4-byte
 * CBC-MAC tag and encrypted in counter mode with the pairing key. Incoming ones are decrypted the
 * same way and accepted only if the tag matches and their counter is above the last accepted one.
 * Outgoing traffic uses the device nonce and sendCounter, incoming traffic the application nonce
 * and lastReceivedCounter, so nonces and key must be set before encrypt or decrypt succeed. The
 * key comes either from createPairingRequest, which draws a new one, or from loadPairingKey, which
 * restores a stored one.
 */
package R;

import ble.command.CommandType;
import ble.command.Command;
import ble.command.FrameParser;
import ble.command.GenericCommand;
import ble.command.PairingRequest;

import firmware.update.FirmwareUtils;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import app.core.KeyStoreCipher;

import de.eq3.ble.key.android.data.cache.PersistenceProvider;
import de.eq3.ble.key.android.data.model.keyble.Device;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and authenticates secured commands with AES in CCM mode.
 *
 * Each secured command carries its command type, a security counter that has to increase
 * within a session, and a 4 byte authentication value.
 */
public class SecureChannel {

    private static SecureRandom random = new SecureRandom();
    private Context context;
    private KeyStoreCipher keyStoreCipher;
    private PersistenceProvider persistenceProvider;

    private byte[] applicationNonce;
    private byte[] deviceNonce;

    /**
     * Highest counter accepted by decrypt; any later frame must exceed it, which rejects replays.
     */
    private int lastReceivedCounter = 0;
    /**
     * Counter for outgoing secured commands; it is incremented before each use, so the first
     * command after reset carries 1.
     */
    private int sendCounter = 0;
    /**
     * Raw key as drawn or restored; this is the value encryptPairingKey stores.
     */
    private byte[] sessionKey;
    /**
     * Key actually used for tags and encryption; it equals sessionKey unless
     * applyDeviceIdEncryption transforms it.
     */
    private byte[] pairingKey;

    public SecureChannel(final Context context, final PersistenceProvider persistenceProvider) {
        this.context = context;
        this.keyStoreCipher = new KeyStoreCipher(context);
        this.persistenceProvider = persistenceProvider;
    }

    /**
     * Builds the 13-byte nonce: the type code, 8 peer nonce bytes, two zero bytes and the low 16
     * bits of the counter big-endian, e.g. counter 0x0102 gives bytes 11 and 12 of 0x01 and 0x02.
     * The callers check that the peer nonce is 8 bytes, which is exactly what fits between the
     * type byte and the zero bytes.
     */
    private byte[] buildNonce(final CommandType command, final byte[] nonce, final int counter) {
        byte[] byteNonce = new byte[13];
        byteNonce[0] = command.getCode();
        System.arraycopy(nonce, 0, byteNonce, 1, nonce.length);
        byteNonce[9] = 0;
        byteNonce[10] = 0;
        byteNonce[11] = (byte) ((counter >> 8) & 0xFF);
        byteNonce[12] = (byte) ((counter) & 0xFF);
        return byteNonce;
    }


    /**
     * Computes a 4-byte tag in CCM style. The input is zero-padded to whole 16-byte blocks and
     * chained through AES from block B0, which holds the flags, the nonce and a 2-byte length. The
     * first 4 bytes of the result are then XORed with the first 4 bytes of the encrypted counter
     * block A0, which holds flags 1, the nonce and counter 0. E.g. 23 input bytes pad to 32 and
     * take two chaining rounds, while an empty input takes none and only B0 is encrypted.
     */
    private byte[] computeMac(final byte[] toEncrypt,
                              final CommandType command,
                              final byte[] peerNonce,
                              final int counter,
                              final byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] nonce = buildNonce(command, peerNonce, counter);

        byte[] x;

        int k = 16;
        int offset = 0;
        int blocks = 0;

        if (toEncrypt.length % k == 0) {
            blocks = toEncrypt.length;
        } else {
            blocks = (toEncrypt.length + k) - (toEncrypt.length % k);
        }

        byte[] currentDataBlock = new byte[k];
        byte[] toEncryptBuffer = new byte[blocks];

        System.arraycopy(toEncrypt, offset, toEncryptBuffer, 0, toEncrypt.length);

        // Flags 9 puts (4 - 2) / 2 = 1 in bits 3 to 5 for a 4-byte tag and 2 - 1 = 1 in bits 0 to
        // 2 for the 2-byte length field in bytes 14 and 15.
        currentDataBlock[0] = 9; // len(M) || len(m) = flags
        currentDataBlock[14] = (byte) ((toEncrypt.length >> 8) & 0xFF); // len(m)
        currentDataBlock[15] = (byte) ((toEncrypt.length) & 0xFF); // len(m)
        System.arraycopy(nonce, 0, currentDataBlock, 1, nonce.length);

        x = aesEncryptBlock(currentDataBlock, key);

        // blocks counts bytes, not blocks, so blocks / k is the number of 16-byte rounds.
        for (int i = 0; i < blocks / k; ++i) {
            for (int j = 0; j < k; ++j) {
                currentDataBlock[j] = (byte) (x[j] ^ toEncryptBuffer[j + i * k]);
            }
            byte[] res2 = aesEncryptBlock(currentDataBlock, key);
            System.arraycopy(res2, 0, x, 0, res2.length);
        }

        byte[] xXorresult = new byte[4];
        for (int i = 0; i < 4; ++i) {
            xXorresult[i] = x[i];
        }

        // All 16 bytes are rewritten here, so nothing left from the chaining loop carries into A0.
        int i = 0;
        currentDataBlock[0] = 1;
        currentDataBlock[14] = (byte) ((i >> 8) & 0xFF);
        currentDataBlock[15] = (byte) ((i) & 0xFF);
        System.arraycopy(nonce, 0, currentDataBlock, 1, nonce.length);
        x = aesEncryptBlock(currentDataBlock, key);

        for (int c = 0; c < 4; ++c) {
            xXorresult[c] ^= x[c];
        }
        return xXorresult;
    }

    /**
     * Encrypts in counter mode: input block i is XORed with AES of counter block A(i+1), holding
     * flags 1, the nonce and a big-endian counter starting at 1, since counter 0 masks the tag in
     * computeMac. XOR is its own inverse, so decrypt calls this same method to recover plaintext.
     * The output has exactly the input length; e.g. 20 bytes use counters 1 and 2 and only 4 bytes
     * of the second keystream block.
     */
    private byte[] encryptPayload(final byte[] toEncrypt,
                                  final CommandType command,
                                  final byte[] peerNonce,
                                  final int counter,
                                  final byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        byte[] nonce = buildNonce(command, peerNonce, counter);

        int k = 16;
        int blocks = 0;

        if (toEncrypt.length % k == 0) {
            blocks = toEncrypt.length;
        } else {
            blocks = (toEncrypt.length + k) - (toEncrypt.length % k);
        }

        byte[] a_i = new byte[k];
        a_i[0] = 1;
        a_i[14] = 0;
        a_i[15] = 0;
        System.arraycopy(nonce, 0, a_i, 1, nonce.length);

        byte[] result = new byte[toEncrypt.length];

        for (int i = 0; i < blocks / k; ++i) {
            a_i[14] = (byte) ((((i + 1) >> 8) & 0xFF));
            a_i[15] = (byte) (((i + 1) & 0xFF));

            byte[] s_i = aesEncryptBlock(a_i, key);

            for (int c = 0; c < k; ++c) {
                // Stops at the input's end, so the rounded-up block count never writes past the
                // result.
                if (c + i * k >= toEncrypt.length) {
                    break;
                }

                result[i * k + c] = (byte) (s_i[c] ^ toEncrypt[i * k + c]);
            }
        }

        return result;
    }

    /**
     * Runs one raw AES block operation; every caller passes exactly 16 bytes, as NoPadding
     * requires, and a fresh Cipher is created per call.
     */
    private byte[] aesEncryptBlock(byte[] data, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher;

        cipher = Cipher.getInstance("AES/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));

        byte[] encryptedData = cipher.doFinal(data);
        return encryptedData;
    }


    /**
     * Any cipher failure is logged and the payload comes back unchanged; NoPadding needs a payload
     * length that is a multiple of 16, which the 16-byte pairing key meets.
     */
    private byte[] applyDeviceIdEncryption(final Device device, final byte[] payload) {
        byte[] data = payload;
        if (device.isEncIdSupport()) { // devices with enc-id support get the key bound to the Android ID
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if(deviceId != null) {
                byte[] bytes = deviceId.getBytes();
                if (bytes.length == 16) { // the Android ID is only usable as AES key when it is 16 bytes long
                    try {
                        final Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(bytes, "AES"));
                        data = cipher.doFinal(data);
                    } catch (Exception e) {
                        Log.e("", "", e);
                    }
                }
            }
        }
        return data;
    }

    /**
     * Draws a fresh random key, keeping the raw copy in sessionKey and the derived one in
     * pairingKey, so later encrypt and decrypt calls already use the new key; the derived key is
     * the one returned for the request.
     */
    private byte[] generatePairingKey(Device device) {
        pairingKey = new byte[16];
        random.nextBytes(pairingKey);
        sessionKey = pairingKey;
        pairingKey = applyDeviceIdEncryption(device, pairingKey);
        return pairingKey;
    }

    /**
     * Starts a new session by clearing the nonces and both counters while keeping the keys;
     * getApplicationNonce then draws a new nonce, and the device nonce must be set again before
     * encrypt works.
     */
    public void reset() {
        this.applicationNonce = null;
        this.deviceNonce = null;
        sendCounter = 0;
        lastReceivedCounter = 0;
    }

    /**
     * Decrypts and verifies the specified secured command.
     * @param command Received command; commands that are not secured are returned unchanged
     * @return Decrypted command, or null if it could not be decrypted or verified
     */
    public Command decrypt(final Command command) {
        // Null, unsecured types and secured commands not wrapped as GenericCommand pass through
        // unchanged.
        if (command == null || !command.getType().isSecured() || !(command instanceof GenericCommand)) {
            return command;
        }

        if (applicationNonce == null || applicationNonce.length != 8 || pairingKey == null || pairingKey.length != 16) {
            Log.e(getClass().getSimpleName(), "Could not decrypt frame, missing application nonce or pairing key");
            return null;
        }
        GenericCommand genericCommand = (GenericCommand) command;

        // Replay check: after counter 5 has been accepted, a frame with counter 5 or lower is
        // refused and 6 is accepted.
        if (genericCommand.getSecurityCounter() <= lastReceivedCounter) {
            Log.e(getClass().getSimpleName(), "Could not decrypt frame, the device security counter is lower than previous received");
            return null;
        }

        try {

            // Incoming frames are keyed on the application nonce; applying the counter-mode step
            // to the received ciphertext yields the plaintext, which is what this array holds.
            byte[] encrypted = encryptPayload(genericCommand.getPayload(), genericCommand.getType(), applicationNonce, genericCommand.getSecurityCounter(), pairingKey);
            // The tag covers the plaintext, as in encrypt, so it can only be checked after
            // decryption.
            byte[] mac = computeMac(encrypted, genericCommand.getType(), applicationNonce, genericCommand.getSecurityCounter(), pairingKey);

            if (Arrays.equals(mac, genericCommand.getSignature())) {
                // The counter advances only after the tag matches, so a frame that fails
                // verification cannot raise it.
                lastReceivedCounter = genericCommand.getSecurityCounter();
                return FrameParser.create(genericCommand.getType(), encrypted);
            } else {
                Log.e(getClass().getSimpleName(), "Could not decrypt frame, authentication does not match calculated: " + FirmwareUtils.bytesToHex(mac) + " received: " + FirmwareUtils.bytesToHex(genericCommand.getSignature()));
                return null;
            }


        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Could not decrypt frame", e);
            return null;
        }
    }

    /**
     * Encrypts the specified command using the AES method
     * @param command Command object to be encrypted; commands that are not secured are returned unchanged
     * @return Encrypted Command object, or null if an error occurs
     */
    public Command encrypt(final Command command) {
        if (command == null || !command.getType().isSecured()) {
            return command;
        }
        if (deviceNonce == null || deviceNonce.length != 8 || pairingKey == null || pairingKey.length != 16) {
            Log.e(getClass().getSimpleName(), "Could not encrypt frame, missing device nonce or pairing key");
            return null;
        }
        try {
            // The counter rises after the checks but before encryption and stays raised even if
            // encryption then fails.
            this.sendCounter++;
            // pad to at least 8 bytes, beyond that to 8 plus a multiple of 15
            int length = 8;
            int dataLength = command.getBytes().length;
            // E.g. 5 bytes pad to 8, 10 bytes (extra 2) pad to 15 - 2 + 10 = 23, and 23 bytes
            // (extra 15) stay at 23.
            if (dataLength >= 8) {
                int extra = dataLength - 8;
                length = extra % 15 != 0 ? 15 - extra % 15 + dataLength : dataLength;
            }

            byte[] padded = new byte[length];
            System.arraycopy(command.getBytes(), 0, padded, 0, command.getBytes().length);

            // The tag is computed over the padded plaintext with the device nonce and the same
            // counter as the encryption, mirroring decrypt.
            byte[] mac = computeMac(padded, command.getType(), this.deviceNonce, this.sendCounter, pairingKey);

            byte[] encrypted = encryptPayload(padded, command.getType(), this.deviceNonce, this.sendCounter, pairingKey);
            return new GenericCommand(command.getType(), encrypted, sendCounter, mac);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Could not encrypt frame", e);
            return null;
        }
    }

    /**
     * Creates a pairing request for the device
     * @param device Device the new pairing key is generated for
     * @param keyIndex Index sent as first byte of the request
     * @param cardKey Key used to encrypt and sign the request
     * @return Pairing request Command object or null if an error occurs
     */
    public PairingRequest createPairingRequest(final Device device, final int keyIndex, final byte[] cardKey) {
        // Only the device nonce is needed here, since the pairing key is created in this call and
        // the request is keyed with cardKey.
        if (this.deviceNonce == null || this.deviceNonce.length != 8) {
            Log.e(getClass().getSimpleName(), "Could not generate pairing request, missing device nonce");
            return null;
        }

        this.sendCounter++;
        // This replaces sessionKey and pairingKey before the request is built, and they stay
        // replaced even if building it fails.
        final byte[] newPairingKey = generatePairingKey(device);

        try {
            // The tagged request is 23 bytes: the key index, the 16-byte derived key and 6 zero
            // bytes. The tag covers all of it, but only the 16 key bytes are encrypted and passed
            // into the request.
            byte[] requestData = new byte[23];
            requestData[0] = (byte) keyIndex;
            System.arraycopy(newPairingKey, 0, requestData, 1, newPairingKey.length);

            final byte[] mac = computeMac(requestData, CommandType.PAIRING_REQUEST, deviceNonce, sendCounter, cardKey);
            final byte[] encrypted = encryptPayload(newPairingKey, CommandType.PAIRING_REQUEST, deviceNonce, sendCounter, cardKey);

            return new PairingRequest(keyIndex, encrypted, sendCounter, mac);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName(), "Could not generate pairing request, error during creation", e);
            return null;
        }
    }

    /**
     * Returns the application nonce, generating a random one on first use.
     */
    public byte[] getApplicationNonce() {
        // Generated lazily, once per session; reset clears it, so the next call draws a new one.
        if (applicationNonce == null) {
            applicationNonce = new byte[8];
            random.nextBytes(applicationNonce);
        }
        return applicationNonce;
    }


    /**
     * Returns the raw pairing key encrypted by the key store cipher for the given device.
     * @param device Device the key belongs to
     */
    public byte[] encryptPairingKey(Device device) {
        // Uses the raw sessionKey rather than the derived pairingKey, so loadPairingKey can derive
        // pairingKey again from the stored form.
        return keyStoreCipher.encrypt(device, sessionKey);
    }

    /**
     * Loads the stored pairing key of the device and derives the key used for encryption.
     * @param device Device whose stored pairing key is used
     */
    public void loadPairingKey(Device device) {
        // Restores the raw key, then derives pairingKey the same way generatePairingKey does,
        // keeping both fields consistent.
        sessionKey = keyStoreCipher.decrypt(device, device.getPairKey());
        pairingKey = applyDeviceIdEncryption(device, sessionKey);
    }

    /**
     * No length check here; encrypt and createPairingRequest refuse a nonce that is not 8 bytes.
     */
    public void setDeviceNonce(byte[] deviceNonce) {
        this.deviceNonce = deviceNonce;
    }
}
