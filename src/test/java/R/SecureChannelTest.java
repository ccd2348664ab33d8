/*
 * Tests the secure channel together with the frame fragmenter and assembler. A fixed key and nonce
 * must give one known ciphertext fragment, and a two-fragment frame must be reassembled and
 * decrypted once. A frame with a changed MAC must be refused. Each channel is built from a device
 * holding a pairing key given in hex. Two channels with the same key talk once the sender takes
 * the receiver's application nonce as its device nonce.
 */
package R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.SparseArray;

import ble.command.Command;
import ble.command.CommandType;
import ble.command.FrameParser;
import ble.command.GenericCommand;
import ble.command.StatusInfo;
import ble.command.UserNameSet;

import de.eq3.ble.key.android.data.model.keyble.Device;

import firmware.update.FirmwareUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SecureChannelTest {

    /**
     * Fresh channel per call, so the app side and lock side in one test keep separate nonces and
     * counters.
     */
    private static SecureChannel channel(String key) {
        Device device = new Device();
        device.setPairKey(FirmwareUtils.hexToBytes(key));
        SecureChannel channel = new SecureChannel(RuntimeEnvironment.getApplication(), null);
        channel.loadPairingKey(device);
        return channel;
    }

    private static List<Command> receive(SparseArray<byte[]> fragments, SecureChannel channel) {
        List<Command> received = new ArrayList<>();
        FrameAssembler assembler = new FrameAssembler();
        assembler.addListener(received::add);
        // Fragments go in from the highest index down; the second test's assertions show that
        // index 1 holds the frame's start with the command type.
        for (int i = fragments.size() - 1; i >= 0; i--) {
            assembler.receive(fragments.get(i), channel);
        }
        return received;
    }

    @Test
    public void encryptsTheLocksStatusInfoAsTheProtocolVectorGives() {
        SecureChannel lock = channel("000102030405060708090a0b0c0d0e0f");
        lock.setDeviceNonce(FirmwareUtils.hexToBytes("0102030405060708"));

        // Key and nonce are fixed, so the encrypted status frame has to match the expected bytes
        // exactly.
        Command frame = lock.encrypt(new StatusInfo(FirmwareUtils.hexToBytes("7100030012180000")));

        SparseArray<byte[]> fragments = new FrameFragmenter().fragment(frame);
        assertEquals(1, fragments.size());
        assertEquals("8083D135740807DDE4C7000173AEB99A", FirmwareUtils.bytesToHex(fragments.get(0)));
    }

    @Test
    public void fragmentedSecuredFrameIsReassembledAndDecryptedOnce() {
        String key = "01080f161d242b323940474e555c636a";
        SecureChannel app = channel(key);
        SecureChannel lock = channel(key);
        // The app encrypts with the nonce the lock issued, which is what lets the lock decrypt it.
        app.setDeviceNonce(lock.getApplicationNonce());

        SparseArray<byte[]> fragments = new FrameFragmenter().fragment(app.encrypt(new UserNameSet(3, "Front door")));
        assertEquals(2, fragments.size());
        assertEquals((byte) 0x81, fragments.get(1)[0]);
        assertEquals(CommandType.USER_NAME_SET.getCode(), fragments.get(1)[1]);

        List<Command> received = receive(fragments, lock);
        assertEquals(1, received.size());
        UserNameSet nameSet = (UserNameSet) received.get(0);
        assertEquals(3, nameSet.getBytes()[0]);
        assertEquals("Front door", new String(nameSet.getBytes(), 1, 10));

        // the same counter again is refused
        assertEquals(0, receive(fragments, lock).size());
    }

    @Test
    public void frameWithBadMacIsRefused() {
        String key = "01080f161d242b323940474e555c636a";
        SecureChannel app = channel(key);
        SecureChannel lock = channel(key);
        app.setDeviceNonce(lock.getApplicationNonce());

        byte[] body = app.encrypt(new StatusInfo(new byte[6])).getBytes();
        // Flipping one bit of the last byte must make decrypt return null.
        body[body.length - 1] ^= 1;

        assertNull(lock.decrypt(new GenericCommand(CommandType.STATUS_INFO, body)));
        // Restoring the bit shows the refused frame did not use up the counter. The same body now
        // decrypts to eight zero bytes, this time parsed through FrameParser.
        body[body.length - 1] ^= 1;
        assertArrayEquals(new byte[8], lock.decrypt(FrameParser.parse(CommandType.STATUS_INFO.getCode(), body)).getBytes());
    }
}
