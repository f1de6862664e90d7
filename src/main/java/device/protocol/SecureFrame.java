/*
 * Protects a byte payload in one of three ways chosen by ProtectionMode: AES-CBC encryption with a
 * random IV, an AES-CMAC tag, or a SHA-256 digest. A frame is built either from an explicit mode,
 * key and data, or from a challenge whose first byte picks CMAC or SHA-256 and whose body is
 * joined with the key. encode() stores a two-byte header of mode code and result length followed
 * by the result, while decryptIfCbc() instead stores the bare plaintext. getEncoded() returns
 * whatever the last of these calls stored, or null if neither ran.
 */
package device.protocol;

import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;

public class SecureFrame {
    /**
     * Key used by hmacSha256 whenever the caller passes a null key, in place of a SecretKeySpec.
     */
    public static class HmacKey implements SecretKey {
        @Override
        public String getAlgorithm() {
            return "HMAC";
        }

        @Override
        public String getFormat() {
            return "RAW";
        }

        @Override
        public byte[] getEncoded() {
            return new byte[0];
        }
    }

    /**
     * Size of the prefix encode() writes: one mode code byte, then one result length byte.
     */
    public static int headerLength() {
        return 2;
    }

    private final byte[] data;
    private final byte[] key;
    private final ProtectionMode type;

    /**
     * Stays null until encode() or decryptIfCbc() assigns it.
     */
    private byte[] encodedData;

    private void setEncoded(byte[] encoded) {
        this.encodedData = encoded;
    }

    public SecureFrame(ProtectionMode type, byte[] key, byte[] data) {
        this.key = key;
        this.type = type;
        this.data = data;
    }

    /**
     * Byte 0 of the challenge selects the mode and byte 1 is skipped; the remaining bytes followed
     * by the key form the input, so {1, n, a, b} with a 16-byte key gives 18 bytes of CMAC input.
     * Any mode code other than CMAC or SHA-256 throws IllegalArgumentException.
     */
    public SecureFrame(byte[] key, byte[] challenge) {

        byte[] dataNoHeader = Arrays.copyOfRange(challenge, headerLength(), challenge.length);

        byte[] data = new byte[dataNoHeader.length + key.length];
        System.arraycopy(dataNoHeader, 0, data, 0, dataNoHeader.length);
        System.arraycopy(key, 0, data, dataNoHeader.length, key.length);

        if(challenge[0] == ProtectionMode.AES_CMAC.getCode()) { this.type = ProtectionMode.AES_CMAC; }
        else if(challenge[0] == ProtectionMode.SHA_256.getCode()) { this.type = ProtectionMode.SHA_256; }
        else { throw new IllegalArgumentException(); }

        this.key = key;
        this.data = data;
    }

    /**
     * Computes HMAC-SHA256 over data and returns its first len bytes; a failure while obtaining or
     * initialising the MAC prints the stack trace and yields null.
     */
    public static byte[] hmacSha256(byte[] key, byte[] data, int len) {
        byte[] res = null;
        try {
            final Mac sha256_HMAC = Mac.getInstance("HmacSHA256");

            final Key secretKey = key == null ? new HmacKey() : new SecretKeySpec(key, "HmacSHA256");

            sha256_HMAC.init(secretKey);

            byte[] fullRes = sha256_HMAC.doFinal(data);

            res = new byte[len];
            System.arraycopy(fullRes, 0, res, 0, len);

        }
        catch(Exception e) {
            e.printStackTrace();
        }

        return res;
    }

    /**
     * Expects data laid out as a 16-byte IV followed by ciphertext, the layout encryptCbc
     * produces. The key is cut or zero-padded to 16 bytes for AES-128. Any failure, such as data
     * shorter than one block or bad padding, prints the trace and returns null.
     */
    public byte[] decryptCbc() {
        byte[] cryptedData = null;
        try {
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            final SecretKeySpec skey = new SecretKeySpec(Arrays.copyOf(key, 16), "AES");

            byte[] iv = new byte[cipher.getBlockSize()];
            byte[] enc = new byte[data.length - cipher.getBlockSize()];

            System.arraycopy(data, 0, iv, 0, cipher.getBlockSize());
            System.arraycopy(data, cipher.getBlockSize(), enc, 0, data.length - cipher.getBlockSize());

            final IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

            cipher.init(Cipher.DECRYPT_MODE, skey, ivParameterSpec);

            cryptedData = cipher.doFinal(enc);

        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return cryptedData;
    }

    public byte[] encryptCbc() {
        byte[] cryptedData = null;
        try {
            final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            final SecretKeySpec skey = new SecretKeySpec(Arrays.copyOf(key, 16), "AES");
            // A fresh random IV on each call makes two encryptions of the same data differ.
            final SecureRandom secureRandom = new SecureRandom();
            byte[] iv = new byte[cipher.getBlockSize()];
            secureRandom.nextBytes(iv);

            final IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

            cipher.init(Cipher.ENCRYPT_MODE, skey, ivParameterSpec);

            // PKCS5 padding rounds up to whole 16-byte blocks and always adds some, so 20 input
            // bytes give 32 and 16 give 32, making the output 48 bytes.
            byte[] enc = cipher.doFinal(data);

            // random IV followed by the ciphertext
            cryptedData = new byte[iv.length + enc.length];

            System.arraycopy(iv, 0, cryptedData, 0, iv.length);
            System.arraycopy(enc, 0, cryptedData, iv.length, enc.length);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return cryptedData;
    }

    public byte[] cmac() {
        // Zero-pads to the next multiple of 16 and always adds at least one byte: 0 bytes become
        // 16, and 16 or 20 become 32.
        byte[] data_ = Arrays.copyOf(data, (data.length / 16 + 1) * 16);
        // The key is cut or zero-padded to 16 bytes, so only its first 16 bytes count.
        final KeyParameter keyParameter = new KeyParameter(Arrays.copyOf(key, 16));
        final AESEngine aesEngine = new AESEngine();
        final CMac cmac = new CMac(aesEngine);

        cmac.init(keyParameter);
        cmac.update(data_, 0, data_.length);

        // With the default AES block size the tag is 16 bytes.
        byte[] res = new byte[cmac.getMacSize()];
        cmac.doFinal(res, 0);

        return res;
    }

    /**
     * Returns the 32-byte digest of data, with no key involved, or null if SHA-256 is unavailable.
     */
    public byte[] sha256() {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        digest.update(data);
        return digest.digest();
    }

    /**
     * Only the CBC mode is reversed; in CMAC and SHA-256 modes encodedData is left unchanged. The
     * stored value has no two-byte header and is null if decryption failed.
     */
    public void decryptIfCbc() {
        if(type == ProtectionMode.AES_CBC_WITH_IV) {
            setEncoded(decryptCbc());
        }
    }

    public void encode() {
        byte[] cryptedData;
        if (type == ProtectionMode.AES_CBC_WITH_IV) {
            cryptedData = encryptCbc();
        }
        else if (type == ProtectionMode.AES_CMAC) {
            cryptedData = cmac();
        }
        else if (type == ProtectionMode.SHA_256) {
            cryptedData = sha256();
        }
        else {
            // Any other mode leaves encodedData untouched.
            return;
        }

        byte[] outData = new byte[headerLength() + cryptedData.length];
        // For CMAC the output is {1, 16, sixteen tag bytes}, 18 bytes in all.
        outData[0] = (byte) type.getCode();
        // The length is stored in one byte, so values above 255 keep only their low eight bits.
        outData[1] = (byte) cryptedData.length;
        System.arraycopy(cryptedData, 0, outData, headerLength(), cryptedData.length);

        setEncoded(outData);
    }

    public byte[] getEncoded() {
        return encodedData;
    }

    /**
     * Each code is written as the first byte of encode() output and is compared against byte 0 of
     * a challenge.
     */
    public enum ProtectionMode {
        AES_CMAC(1),
        SHA_256(2),
        AES_CBC_WITH_IV(4);

        final int code;
        ProtectionMode(int i) {
            this.code = i;
        }
        public int getCode() {
            return code;
        }
    }
}
