/*
 * Encrypts and decrypts per-device byte arrays with one key kept in AndroidKeyStore under a fixed
 * alias. encrypt creates the key on first use if the alias is missing, encrypts with the preferred
 * method and then records that method on the Device. decrypt reads the method recorded on the
 * Device to choose the algorithm, so the two calls must see the same Device record. Both
 * directions look keys up through getKeyEntry and build ciphers through getCipher. Failures are
 * logged and surface as a null result rather than an exception.
 */
package app.core;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import de.eq3.ble.key.android.data.model.keyble.Device;

import java.math.BigInteger;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

/**
 * Encrypts device data with the key stored under keyAlias in AndroidKeyStore. Method codes:
 * Device.ENC_MODEL_NONE means stored as is, ENC_MODEL_PRE_M means RSA, ENC_MODEL_SINCE_M means
 * AES.
 */
public class KeyStoreCipher {

    /**
     * The RSA pair and the AES key would share this alias, so whichever key is created first is
     * the only one present. A lookup for the other type then gets null from getKeyEntry.
     */
    private final String keyAlias = "eqlck";
    private final Context context;

    public KeyStoreCipher(Context context) {
        this.context = context;
    }

    /**
     * Any method code other than RSA or AES creates no key.
     */
    private void ensureKey() {
        // This is reached only from encryptForDevice when the alias is absent, so an existing key
        // is never replaced.
        int method = preferredMethod();

        switch (method) {
            case Device.ENC_MODEL_PRE_M:
                createRsaKey();
                break;
            case Device.ENC_MODEL_SINCE_M:
                createAesKey();
                break;
        }
    }

    private void createRsaKey() {
        try {
            GregorianCalendar end = new GregorianCalendar();
            // The self-signed certificate for the RSA pair is valid for 100 years from creation.
            end.add(Calendar.YEAR, 100);

            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(this.context)
                    .setAlias(this.keyAlias)
                    .setStartDate(new GregorianCalendar().getTime())
                    .setEndDate(end.getTime())
                    .setSerialNumber(BigInteger.valueOf(Math.abs(96748968)))
                    .setSubject(new X500Principal("CN=eqlck"))
                    .setKeySize(3072)
                    .build();

            // The generated pair is stored under the alias by the provider, so the returned
            // KeyPair is not kept; later calls fetch it again by alias.
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            keyPairGenerator.initialize(spec);
            keyPairGenerator.generateKeyPair();
        } catch (Exception ex) {
            // Errors are swallowed here; the caller only notices later, when getKeyEntry returns
            // null.
            Log.e("Keystore", "", ex);
        }
    }

    private void createAesKey() {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // The keystore refuses deterministic modes like ECB unless randomized encryption is
            // switched off. Block mode and padding must match getCipher(Device.ENC_MODEL_SINCE_M).
            keyGenerator.init(new KeyGenParameterSpec.Builder(this.keyAlias, KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                    .setKeySize(256)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setRandomizedEncryptionRequired(false)
                    .setUserAuthenticationRequired(false)
                    .build());
            keyGenerator.generateKey();
        } catch (Exception ex) {
            Log.e("Keystore", "", ex);
        }
    }

    public byte[] decrypt(Device device, byte[] encrypted) {
        // Checks run in this order: recorded method equals the preferred one, then unencrypted,
        // then any other recorded method. For example, a device marked ENC_MODEL_PRE_M still
        // decrypts with RSA while AES is preferred.
        int preferredMethod = this.preferredMethod();
        int encryptionMethod = device.getEncMethod();

        if (encryptionMethod == preferredMethod) {
            return this.decryptByMethod(encrypted, preferredMethod);
        }
        if (encryptionMethod == Device.ENC_MODEL_NONE) {
            // A copy is returned, so a caller modifying the result does not change the input
            // array.
            return Arrays.copyOf(encrypted, encrypted.length);
        }

        return this.decryptByMethod(encrypted, encryptionMethod);
    }

    private byte[] decryptByMethod(byte[] encrypted, int method) {
        switch (method) {
            case Device.ENC_MODEL_PRE_M:
                return this.rsaDecrypt(encrypted);
            case Device.ENC_MODEL_SINCE_M:
                return this.aesDecrypt(encrypted);
        }

        // An unknown method code returns the input array itself, not a copy.
        return encrypted;
    }

    private byte[] rsaDecrypt(byte[] encrypted) {
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) getKeyEntry(Device.ENC_MODEL_PRE_M);

        try {
            Cipher cipher = getCipher(Device.ENC_MODEL_PRE_M);
            // A missing or mismatched key leaves the entry null; the resulting exception here is
            // caught, so the method returns null.
            cipher.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());
            return cipher.doFinal(encrypted);
        } catch (Exception ex) {
            Log.e("Keystore", "", ex);
        }

        return null;
    }

    private byte[] aesDecrypt(byte[] encrypted) {
        KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) getKeyEntry(Device.ENC_MODEL_SINCE_M);

        try {
            Cipher cipher = getCipher(Device.ENC_MODEL_SINCE_M);
            cipher.init(Cipher.DECRYPT_MODE, secretKeyEntry.getSecretKey());
            return cipher.doFinal(encrypted);
        } catch (Exception ex) {
            Log.e("Keystore", "", ex);
        }

        return null;
    }

    private int preferredMethod() {
        // Fixed to AES, so new encryptions always create an AES key and mark the device
        // ENC_MODEL_SINCE_M.
        return Device.ENC_MODEL_SINCE_M;
    }

    public byte[] encrypt(Device device, byte[] data) {
        return this.encryptForDevice(device, data);
    }

    /**
     * Only the presence of the alias is checked, not whether it holds the key type the preferred
     * method needs. Any failure before or during encryption returns null and leaves the device's
     * method unchanged.
     */
    private byte[] encryptForDevice(Device device, byte[] source) {
        int preferredMethod = this.preferredMethod();
        byte[] encrypted;

        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore must be loaded with a null parameter before aliases can be queried.
            ks.load(null);

            if (!ks.containsAlias(this.keyAlias)) {
                this.ensureKey();
            }

            switch (preferredMethod) {
                case Device.ENC_MODEL_PRE_M:
                    encrypted = rsaEncrypt(source);
                    break;
                case Device.ENC_MODEL_SINCE_M:
                    encrypted = aesEncrypt(source);
                    break;
                default:
                    // For any other method code, the data is passed through unencrypted.
                    encrypted = source;
                    break;
            }
        } catch (Exception ex) {
            Log.e("Keystore", "", ex);
            return null;
        }
        // A null result from rsaEncrypt or aesEncrypt means the cipher step failed, so the device
        // is not marked.
        if (encrypted == null) {
            return null;
        }

        // a failure to record the method still hands back the encrypted data
        try {
            // The method is recorded only after encryption succeeded, so the device's code matches
            // the bytes actually returned.
            device.setEncMethod(preferredMethod);
        } catch (Exception ex) {
            Log.e("Keystore", "", ex);
        }

        return encrypted;
    }

    private byte[] rsaEncrypt(byte[] source) {
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) getKeyEntry(Device.ENC_MODEL_PRE_M);
        // The keystore entry holds the private key, so encryption takes the public key from the
        // entry's certificate.
        PublicKey publicKey = privateKeyEntry.getCertificate().getPublicKey();

        try {
            Cipher cipher = getCipher(Device.ENC_MODEL_PRE_M);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            // With a 3072-bit key and PKCS#1 padding, plaintext is limited to 384 - 11 = 373
            // bytes. Longer input throws, which is caught, and the method returns null.
            return cipher.doFinal(source);
        } catch (Exception ex) {
            Log.e("Keystore", "", ex);
        }

        return null;
    }

    private byte[] aesEncrypt(byte[] source) {
        KeyStore.SecretKeyEntry secretKeyEntry = (KeyStore.SecretKeyEntry) getKeyEntry(Device.ENC_MODEL_SINCE_M);

        try {
            Cipher cipher = getCipher(Device.ENC_MODEL_SINCE_M);
            cipher.init(Cipher.ENCRYPT_MODE, secretKeyEntry.getSecretKey());
            // PKCS7 pads to whole 16-byte blocks: 20 bytes become 32, and exactly 16 bytes also
            // become 32.
            return cipher.doFinal(source);
        } catch (Exception ex) {
            Log.e("Keystore", "", ex);
        }

        return null;
    }

    private Cipher getCipher(int algorithm) throws NoSuchAlgorithmException, NoSuchPaddingException {
        switch (algorithm) {
            case Device.ENC_MODEL_PRE_M:
                // These transformations must match the block mode and padding the keys were
                // generated with.
                return Cipher.getInstance("RSA/NONE/PKCS1Padding");
            case Device.ENC_MODEL_SINCE_M:
                return Cipher.getInstance("AES/ECB/PKCS7Padding");
            default:
                return null;
        }
    }

    private KeyStore.Entry getKeyEntry(int algorithm) {
        KeyStore ks;
        KeyStore.Entry installedEntry;
        try {
            ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);
            installedEntry = ks.getEntry(this.keyAlias, null);
            // The entry type is checked so that the casts in the callers never fail. A missing
            // alias or a key of the other type yields null.
            if (algorithm == Device.ENC_MODEL_PRE_M && installedEntry instanceof KeyStore.PrivateKeyEntry) return installedEntry;
            if (algorithm == Device.ENC_MODEL_SINCE_M && installedEntry instanceof KeyStore.SecretKeyEntry) return installedEntry;
        } catch (Exception ex) {
            Log.e("Keystore", "", ex);
        }

        return null;
    }
}
