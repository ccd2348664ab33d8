/*
 * Rebuilds frames from incoming BLE fragments: receive appends each fragment's bytes to one shared
 * buffer. When the fragment with index 0 arrives, it parses the type byte and bytes with
 * FrameParser, passes the result through SecureChannel.decrypt and hands the command to every
 * registered FrameListener. The low 7 bits of a fragment's first byte count the fragments still to
 * come, and bit 0x80 marks a frame's first fragment, which also carries the type byte. Fragments
 * must arrive in falling index order, and buffer, fragmentIndex and frameType carry the partial
 * frame between calls.
 */
package R;

import ble.command.Command;
import ble.command.FrameParser;

import firmware.update.FirmwareUtils;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

/**
 * This assembler take the input fragments, adds them until a frame is finished, parses it and sends it to all listeners.
 */
public class FrameAssembler {

    private Set<FrameListener> listeners = new HashSet<FrameListener>();
    private ByteBuffer buffer;
    private int fragmentIndex = 0;
    private byte frameType;

    public FrameAssembler() {
        // The fixed capacity caps an assembled frame at 200 payload bytes; a longer frame makes
        // put throw BufferOverflowException.
        buffer = ByteBuffer.allocate(200);
    }

    public void addListener(FrameListener listener) {
        listeners.add(listener);
    }

    /**
     * @param in received fragment
     * @param secureChannel channel used to decrypt the completed frame
     * @return true if more fragments of this frame are expected, false if the frame is complete or the fragment was unexpected
     */
    public boolean receive(byte[] in, SecureChannel secureChannel) {
        int index = in[0] & 0x7f;
        boolean hasMoreIndexes = (in[0] & 0x80) != 0;
        // A start fragment always discards any partial frame, so a frame interrupted midway is
        // dropped when the next one begins.
        if (hasMoreIndexes) {
            ((Buffer) buffer).clear();
            fragmentIndex = index;
            frameType = in[1];
            for (int i = 2; i < in.length; ++i) {
                buffer.put(in[i]);
            }
        } else if (fragmentIndex - 1 != index) {
            Log.d(getClass().getSimpleName(), "Unexpected fragment received: " + index + " - " + fragmentIndex);
            return false;
        } else {
            fragmentIndex = index;
            for (int i = 1; i < in.length; ++i) {
                buffer.put(in[i]);
            }
        }

        // Index 0 means nothing follows, so a single-fragment frame whose first byte is 0x80
        // completes at once.
        if (index == 0) {
            ((Buffer) buffer).flip();
            byte[] data = new byte[buffer.limit()];
            buffer.get(data);
            Log.d(getClass().getSimpleName(), "Received frame: " + Integer.toHexString(frameType) + " data: " + FirmwareUtils.bytesToHex(data));
            Command command = secureChannel.decrypt(FrameParser.parse(frameType, data));
            if (command != null) {
                for (FrameListener listener : listeners) {
                    listener.onFrameReceived(command);
                }
            } else {
                Log.d(getClass().getSimpleName(), "Unexpected frame type (" + Integer.toHexString(frameType) + ") or wrong encryption ");
            }
        }

        return index != 0;
    }

    public boolean hasPartialFrame() {
        // fragmentIndex is back at 0 after a frame's last fragment, so this is false between
        // frames.
        return fragmentIndex != 0;
    }
}
