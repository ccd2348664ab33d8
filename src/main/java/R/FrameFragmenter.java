/*
 * Splits a command's bytes into 16-byte fragments in the layout FrameAssembler reads back. The
 * first fragment gives one byte to the type code, so it holds 14 data bytes and each later one
 * holds 15. Fragments are keyed by their remaining-count index; SparseArray keeps keys ascending,
 * so the first fragment to send has the highest key.
 */
package R;

import ble.command.Command;

import android.util.SparseArray;

/**
 * Splits a command into fragments of 16 bytes. Each fragment starts with the number of fragments
 * still to follow; the first fragment is marked with 0x80 and also carries the command type.
 */
public class FrameFragmenter {
    public SparseArray<byte[]> fragment(Command input) {

        final SparseArray<byte[]> fragments = new SparseArray<>();

        final byte[] indata = input.getBytes();

        // The extra byte is the type code. E.g. 20 data bytes give totalLen 21 and two fragments:
        // 0x81, the type and 14 bytes, then 0x00 with the last 6 bytes and 9 zero bytes.
        final int totalLen = indata.length + 1;

        int numFrames = totalLen / 15;

        if (totalLen % 15 != 0) {
            numFrames += 1;
        }

        int infoIndex = 0;
        boolean first = true;

        for (int i = 0; i < numFrames; i++) {
            final int leftIndex = numFrames - i - 1;

            final byte[] fragment = new byte[16];

            int dataOffset = 1;

            if (first) {
                fragment[0] = (byte) ((leftIndex & 0x7F) | 0x80);
                fragment[1] = input.getType().getCode();
                dataOffset = 2;
                first = false;
            } else {
                fragment[0] = (byte) (leftIndex & 0x7F);
            }

            int copyLen = 16 - dataOffset;

            if (infoIndex + copyLen > indata.length) {
                copyLen = indata.length - infoIndex;
            }

            System.arraycopy(indata, infoIndex, fragment, dataOffset, copyLen);
            infoIndex += copyLen;
            fragments.put(leftIndex, fragment);
        }

        return fragments;
    }
}
