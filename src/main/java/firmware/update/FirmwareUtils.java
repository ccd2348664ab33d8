/*
 * Version gates for the update, plus helpers that turn a hex text resource into length-prefixed
 * byte records. readChunks reads the first line of a raw resource, decodes its hex into bytes and
 * splits those bytes into records. Each record starts with a two-byte length that counts itself.
 * The version checks compare against a component version of 23 and a major.minor of 1.5.
 */
package firmware.update;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public abstract class FirmwareUtils {

    private static final int minComponentVersionToAllowUpdate = 23;
    private static final int minMajorVersionNumberForNewFlash = 1;
    private static final int minMinorVersionNumberForNewFlash = 5;

    /**
     * True when major.minor is earlier than 1.5: 1.4 and 0.9 give true, while 1.5 and 2.0 give
     * false.
     */
    public static boolean isVersionBefore(int major, int minor) {
        return minMajorVersionNumberForNewFlash > major ||
                (minMajorVersionNumberForNewFlash == major && minMinorVersionNumberForNewFlash > minor);
    }

    public static boolean isBelowMinVersion(int version) {
        // Component versions 22 and below give true; 23 and above give false.
        return minComponentVersionToAllowUpdate > version;
    }

    public static boolean isUnsupportedVersion(int compVersion, int major, int minor) {
        return isBelowMinVersion(compVersion) || isVersionBefore(major, minor);
    }

    public static String bytesToHex(byte[] in) {
        StringBuilder builder = new StringBuilder();
        for (byte b : in) {
            // Two uppercase hex digits per byte, with a negative byte such as -1 printed as FF, so
            // the bytes 0x0A and -1 give 0AFF.
            builder.append(String.format("%02X", b));
        }
        return builder.toString();
    }

    public static byte[] hexToBytes(String string) {
        // A null string, which readFirstLine returns for an empty resource, decodes to an empty
        // array and so to an empty record list.
        if (null == string)
            return new byte[0];
        int length = string.length();
        // An odd length gets a leading zero: ABC becomes 0ABC, which gives the bytes 0x0A and
        // 0xBC.
        if ((length % 2) != 0) {
            string = "0" + string;
            length++;
        }
        byte[] data = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            data[i / 2] = (byte) ((Character.digit(string.charAt(i), 16) << 4)
                    + Character.digit(string.charAt(i + 1), 16));
        }
        return data;
    }

    private static String readFirstLine(Context context, int id) throws IOException {
        InputStream in = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        try {
            in = context.getResources().openRawResource(id);
            inputStreamReader = new InputStreamReader(in);
            reader = new BufferedReader(inputStreamReader, 8*1024);
            // Only the first line is used; anything after it is ignored.
            return reader.readLine();
        } finally {
            if (null != in) {
                in.close();
            }
            if (null != inputStreamReader) {
                inputStreamReader.close();
            }
            if (null != reader) {
                reader.close();
            }
        }
    }

    private static List<byte[]> splitChunks(byte[] data) {
        List<byte[]> chunks = new ArrayList<>();
        int offset = 0;
        while (offset < data.length) {
            // each chunk is prefixed with a big-endian 16-bit length
            int length = ((data[offset] & 0x00FF) << 8 | (0x00FF & data[offset + 1])) & 0x0000FFFF;
            // The length must be at least 2: 00 02 gives an empty payload, and a smaller value
            // makes the array size negative, which throws.
            byte[] chunk = new byte[length - 2];
            offset += 2;
            System.arraycopy(data, offset, chunk, 0, chunk.length);
            // The next record begins length bytes after this one's start. For 00 05 at offset 0,
            // the payload is bytes 2..4 and the next record is at 5.
            offset += length - 2;
            chunks.add(chunk);
        }
        return chunks;
    }

    public static List<byte[]> readChunks(Context context, int id) throws IOException {
        byte[] data = FirmwareUtils.hexToBytes(FirmwareUtils.readFirstLine(context, id));
        return FirmwareUtils.splitChunks(data);
    }

}
