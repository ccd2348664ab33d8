package host;

import R.FrameAssembler;
import R.FrameFragmenter;
import R.SecureChannel;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import ble.command.Command;
import ble.command.CommandType;
import ble.command.FrameParser;
import ble.gatt.GattUuids;

import de.eq3.ble.key.android.data.model.keyble.Device;

import firmware.update.FirmwareUtils;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.zip.CRC32;

/**
 * Stand-in for the door lock: a BLE peripheral that the app reaches through Robolectric's
 * Bluetooth shadows (ShadowLockScanner finds it, ShadowLockGatt carries the GATT calls). It keeps
 * its own state (card key, pairing mode, eight user slots with names, rights, keys and week
 * profiles, lock status, mount options, automatic-lock program, event log, firmware versions) and
 * answers every frame from that state as the app's protocol classes define the frames, posting
 * each callback on the main looper as a real Bluetooth stack does.
 */
public class Lock {

    public static final int NO_RIGHTS = 0, TIMER_RIGHTS = 1, PERMANENT_RIGHTS = 2, MASTER_RIGHTS = 3;
    public static final int UNLOCKED = 2, LOCKED = 3, OPENED = 4;
    static final byte ACCEPTED = 0x01, REFUSED = (byte) 0x81;
    /** Commands only a user with master rights may give; others are refused. */
    private static final Set<CommandType> MASTER_ONLY = EnumSet.of(CommandType.MOUNT_OPTIONS_SET,
            CommandType.PAIRING_SET, CommandType.USER_REMOVE, CommandType.USER_OPTIONS_SET,
            CommandType.USER_PROG_SET, CommandType.AUTO_RELOCK_PROG_SET,
            CommandType.KEY_BLE_APPLICATION_BOOTLOADER_CALL);

    /** One of the lock's eight user slots; a slot without a key is free. */
    public static class User {
        public String name = "";
        public int rights;
        public byte[] key;
        public final byte[][] week = new byte[7][10];
    }

    public final String address;
    public final byte[] cardKey = new byte[16];
    public final String serial;
    public boolean pairingEnabled = true;
    public int lockStatus = LOCKED;
    public final User[] users = new User[8];
    public byte[] mountOptions = {0x03, 0x02};
    public byte[] autoRelockProg = new byte[7];
    /** Entries of 7 bytes as LOG_INFO carries them, the oldest first. */
    public final List<byte[]> log = new ArrayList<>();
    public int bootloaderVersion = 0x12;
    public int applicationVersion = 0x17;
    public int chipMajor = 1;
    public int chipMinor = 5;
    /** The BLE chip's image as last installed; its bytes 2 and 3 are its version. */
    public byte[] chipImage;
    /** A fault of the chip's flash: the first byte of an image is stored wrong. */
    public boolean storageFault;
    /** The records the bootloader received in its last run. */
    public final List<byte[]> bootloaderRecords = new ArrayList<>();

    final BluetoothGattService commandService =
            new BluetoothGattService(GattUuids.commandServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    final BluetoothGattService upgradeService =
            new BluetoothGattService(GattUuids.upgradeServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    final BluetoothGattCharacteristic commandWrite = characteristic(commandService, GattUuids.commandWriteUuid,
            BluetoothGattCharacteristic.PROPERTY_WRITE);
    final BluetoothGattCharacteristic commandNotify = characteristic(commandService, GattUuids.commandNotifyUuid,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    final BluetoothGattCharacteristic upgradeControl = characteristic(upgradeService, GattUuids.upgradeControlUuid,
            BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_INDICATE);
    final BluetoothGattCharacteristic upgradeData = characteristic(upgradeService, GattUuids.upgradeDataUuid,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE);
    final BluetoothGattCharacteristic version = characteristic(upgradeService, GattUuids.versionUuid,
            BluetoothGattCharacteristic.PROPERTY_READ);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Calendar clock = Calendar.getInstance();

    // the session of the connected app
    private BluetoothGatt gatt;
    private boolean notifying;
    private SecureChannel channel;
    private FrameAssembler assembler;
    private int slot = 255;
    private final Deque<byte[]> outgoing = new ArrayDeque<>();
    private boolean awaitingAck;
    private boolean indicating;
    private ByteArrayOutputStream download;
    private int downloadSize;
    private int chunks;
    private boolean bootloader;

    public Lock(long seed) {
        Random random = new Random(seed);
        random.nextBytes(cardKey);
        StringBuilder builder = new StringBuilder("00:1A:22");
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            builder.append(String.format(":%02X", random.nextInt(256)));
        }
        for (int i = 0; i < 10; i++) {
            name.append("ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".charAt(random.nextInt(36)));
        }
        address = builder.toString();
        serial = name.toString();
        for (int i = 0; i < users.length; i++) {
            users[i] = new User();
        }
    }

    /** The text of the QR code on the lock's card: address, card key and serial number. */
    public String qrText() {
        return "M" + address.replace(":", "") + "K" + FirmwareUtils.bytesToHex(cardKey) + serial;
    }

    public boolean isConnected() {
        return gatt != null;
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, java.util.UUID uuid, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(GattUuids.clientConfigUuid,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    private BluetoothGattCallback callback() {
        return ((ShadowBluetoothGatt) Shadow.extract(gatt)).getGattCallback();
    }

    // ---- GATT, called by the shadows

    void connected(BluetoothGatt gatt) {
        this.gatt = gatt;
        notifying = false;
        indicating = false;
        bootloader = false;
        channel = new SecureChannel(RuntimeEnvironment.getApplication(), null);
        assembler = new FrameAssembler();
        assembler.addListener(this::onFrame);
        slot = 255;
        outgoing.clear();
        awaitingAck = false;
        post(() -> callback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED));
    }

    /** Drops the link, whichever side ends it. */
    void disconnected() {
        final BluetoothGatt old = gatt;
        if (old != null) {
            final BluetoothGattCallback callback = callback();
            gatt = null;
            post(() -> callback.onConnectionStateChange(old, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
        }
    }

    List<BluetoothGattService> services() {
        return Arrays.asList(commandService, upgradeService);
    }

    void servicesRequested() {
        final BluetoothGatt current = gatt;
        post(() -> callback().onServicesDiscovered(current, BluetoothGatt.GATT_SUCCESS));
    }

    /**
     * The lock starts or stops sending as soon as the app calls setCharacteristicNotification,
     * unlike a real GATT server, which sends notifications and indications only after the client
     * has written the client configuration descriptor.
     */
    void notificationsSet(BluetoothGattCharacteristic characteristic, boolean enable) {
        if (characteristic == commandNotify) {
            notifying = enable;
        } else if (characteristic == upgradeControl) {
            indicating = enable;
        }
    }

    void descriptorRead(BluetoothGattDescriptor descriptor) {
        final BluetoothGatt current = gatt;
        post(() -> callback().onDescriptorRead(current, descriptor, BluetoothGatt.GATT_SUCCESS));
    }

    void characteristicRead(BluetoothGattCharacteristic characteristic) {
        if (characteristic == version) {
            characteristic.setValue(new byte[] {0, 0, (byte) chipMajor, (byte) chipMinor});
        }
        final BluetoothGatt current = gatt;
        post(() -> callback().onCharacteristicRead(current, characteristic, BluetoothGatt.GATT_SUCCESS));
    }

    /**
     * The value written to the descriptor is never looked at, so writing it neither turns sending
     * on nor off.
     */
    void descriptorWritten(BluetoothGattDescriptor descriptor) {
        final BluetoothGatt current = gatt;
        post(() -> callback().onDescriptorWrite(current, descriptor, BluetoothGatt.GATT_SUCCESS));
    }

    void characteristicWritten(BluetoothGattCharacteristic characteristic) {
        final byte[] value = characteristic.getValue().clone();
        final BluetoothGatt current = gatt;
        post(() -> {
            // a write still under way when the link drops is lost with it
            if (gatt != current) {
                return;
            }
            callback().onCharacteristicWrite(current, characteristic, BluetoothGatt.GATT_SUCCESS);
            if (characteristic == commandWrite) {
                if (assembler.receive(value, channel)) {
                    deliver(new FrameFragmenter().fragment(frame(CommandType.FRAGMENT_ACK, value[0])).get(0));
                }
            } else if (characteristic == upgradeControl) {
                onUpgradeCommand(value);
            } else if (characteristic == upgradeData) {
                onUpgradeChunk(value);
            }
        });
    }

    /**
     * Every callback runs on the main looper here, unlike Android, where BluetoothGatt calls a
     * callback on a Binder thread unless a Handler was passed to connectGatt.
     */
    private void post(Runnable runnable) {
        handler.post(runnable);
    }

    // ---- frames

    private static Command frame(CommandType type, byte... body) {
        return FrameParser.create(type, body);
    }

    /** Queues a frame for the app; each fragment but the last waits for the app's ack. */
    private void send(Command command) {
        SparseArray<byte[]> fragments = new FrameFragmenter().fragment(channel.encrypt(command));
        for (int i = fragments.size() - 1; i >= 0; i--) {
            outgoing.add(fragments.valueAt(i));
        }
        sendNext();
    }

    private void sendNext() {
        while (!awaitingAck && !outgoing.isEmpty() && gatt != null) {
            byte[] fragment = outgoing.poll();
            awaitingAck = (fragment[0] & 0x7F) != 0;
            deliver(fragment);
        }
    }

    private void deliver(final byte[] fragment) {
        final BluetoothGatt current = gatt;
        post(() -> {
            if (notifying && gatt == current) {
                commandNotify.setValue(fragment);
                callback().onCharacteristicChanged(current, commandNotify);
            }
        });
    }

    private void answer(boolean accepted) {
        send(frame(CommandType.ANSWER_WITH_SECURITY, accepted ? ACCEPTED : REFUSED));
    }

    private void statusChanged() {
        send(frame(CommandType.STATUS_CHANGED_NOTIFICATION, (byte) 0));
    }

    private boolean isMaster() {
        return slot < 8 && users[slot].rights == MASTER_RIGHTS;
    }

    private void onFrame(Command command) {
        byte[] body = command.getBytes();
        if (MASTER_ONLY.contains(command.getType()) && !isMaster()) {
            answer(false);
            return;
        }
        switch (command.getType()) {
            case FRAGMENT_ACK:
                awaitingAck = false;
                sendNext();
                break;
            case CONNECTION_REQUEST:
                onConnectionRequest(body);
                break;
            case PAIRING_REQUEST:
                onPairingRequest(body);
                break;
            case STATUS_REQUEST:
                clock.set(2000 + body[0], body[1] - 1, body[2], body[3], body[4], body[5]);
                send(frame(CommandType.STATUS_INFO, statusInfo()));
                break;
            case MOUNT_OPTIONS_SET:
                mountOptions = Arrays.copyOf(body, 2);
                // a changed setting is answered with the lock's new state
            case MOUNT_OPTIONS_REQUEST:
                send(frame(CommandType.MOUNT_OPTIONS_INFO, mountOptions.clone()));
                break;
            case COMMAND:
                onCommand(body[0]);
                break;
            case PAIRING_SET:
                pairingEnabled = body[0] != 0;
                answer(true);
                statusChanged();
                break;
            case USER_LIST_REQUEST:
                byte[] list = new byte[8 * 21];
                for (int i = 0; i < 8; i++) {
                    System.arraycopy(userEntry(i), 0, list, i * 21, 21);
                }
                send(frame(CommandType.USER_LIST_INFO, list));
                break;
            case USER_REMOVE:
            case USER_NAME_SET:
            case USER_OPTIONS_SET:
                if (!onUserChange(command.getType(), body)) {
                    answer(false);
                    break;
                }
            case USER_INFO_REQUEST:
                send(frame(CommandType.USER_INFO, userEntry(body[0] & 0x0F)));
                break;
            case USER_PROG_SET:
                for (int day = 0; day < 7; day++) {
                    if ((body[1] & (1 << day)) != 0) {
                        users[body[0] & 0x0F].week[day] = Arrays.copyOfRange(body, 2, 12);
                    }
                }
            case USER_PROG_REQUEST:
                byte[] prog = new byte[71];
                prog[0] = body[0];
                for (int day = 0; day < 7; day++) {
                    System.arraycopy(users[body[0] & 0x0F].week[day], 0, prog, 1 + day * 10, 10);
                }
                send(frame(CommandType.USER_PROG_INFO, prog));
                break;
            case AUTO_RELOCK_PROG_SET:
                autoRelockProg = Arrays.copyOf(body, 7);
            case AUTO_RELOCK_PROG_REQUEST:
                send(frame(CommandType.AUTO_RELOCK_PROG_INFO, autoRelockProg.clone()));
                break;
            case LOG_REQUEST:
                send(frame(CommandType.LOG_INFO, logPage(body[0])));
                break;
            case KEY_BLE_APPLICATION_BOOTLOADER_CALL:
                answer(true);
                // the MCU restarts into its bootloader, the link stays up
                bootloader = true;
                bootloaderRecords.clear();
                send(frame(CommandType.BOOTLOADER_STATUS, (byte) 0x02, (byte) 1, (byte) bootloaderVersion));
                break;
            case BOOTLOADER_DATA:
                onBootloaderRecord(body);
                break;
            case CLOSE_CONNECTION:
                break;
            default:
                answer(false);
                break;
        }
    }

    /** Removes, renames or sets the rights of a user; false when this user may not. */
    private boolean onUserChange(CommandType type, byte[] body) {
        int number = body[0] & 0x0F;
        if (type == CommandType.USER_NAME_SET && (isMaster() || number == slot)) {
            users[number].name = new String(body, 1, 20, StandardCharsets.UTF_8).trim();
        } else if (type == CommandType.USER_OPTIONS_SET) {
            users[number].rights = (body[0] >> 4) & 0x03;
        } else if (type == CommandType.USER_REMOVE && number != slot) {
            users[number] = new User();
        } else {
            return false;
        }
        return true;
    }

    /**
     * A record of the application firmware: [number, count, version the firmware installs,
     * data]. Each record is acknowledged with "send the next"; the last one also reports that the
     * bootloader is done and the new firmware runs.
     */
    private void onBootloaderRecord(byte[] record) {
        if (!bootloader) {
            return;
        }
        bootloaderRecords.add(record.clone());
        boolean last = record[0] == record[1];
        if (last) {
            bootloader = false;
            applicationVersion = record[2];
        }
        send(frame(CommandType.BOOTLOADER_STATUS, (byte) (last ? 0x09 : 0x01), (byte) 1, (byte) bootloaderVersion));
    }

    /** The chip's upgrade control point: prepare, download (size), verify (CRC-32). */
    private void onUpgradeCommand(byte[] command) {
        switch (command[0]) {
            case 1:
                download = new ByteArrayOutputStream();
                chunks = 0;
                indicate(0);
                break;
            case 2:
                downloadSize = (command[1] & 0xFF) << 8 | (command[2] & 0xFF);
                indicate(0);
                break;
            case 3:
                byte[] image = download.toByteArray();
                CRC32 crc = new CRC32();
                crc.update(image);
                if (image.length == downloadSize && (int) crc.getValue() == ByteBuffer.wrap(command, 1, 4).getInt()) {
                    // the chip restarts with the new image
                    chipImage = image;
                    chipMajor = image[2];
                    chipMinor = image[3];
                    indicate(0);
                } else {
                    indicate(3);
                }
                break;
            default:
                indicate(1);
                break;
        }
    }

    private void onUpgradeChunk(byte[] chunk) {
        if (storageFault && chunks == 0) {
            chunk[0] ^= 1;
        }
        download.write(chunk, 0, chunk.length);
        // the chip asks for more after every eighth chunk
        if (++chunks % 8 == 0) {
            indicate(9);
        }
    }

    private void indicate(final int resultCode) {
        final BluetoothGatt current = gatt;
        post(() -> {
            if (indicating && gatt == current) {
                upgradeControl.setValue(new byte[] {(byte) resultCode});
                callback().onCharacteristicChanged(current, upgradeControl);
            }
        });
    }

    private void onConnectionRequest(byte[] body) {
        // every connection request opens a new session
        channel = new SecureChannel(RuntimeEnvironment.getApplication(), null);
        int user = body[0] & 0xFF;
        channel.setDeviceNonce(Arrays.copyOfRange(body, 1, 9));
        byte[] lockNonce = channel.getApplicationNonce();
        slot = 255;
        if (user < 8 && users[user].key != null) {
            slot = user;
            Device keyHolder = new Device();
            keyHolder.setPairKey(users[user].key);
            channel.loadPairingKey(keyHolder);
        } else if (user == 255) {
            for (int i = 0; i < 8 && slot == 255; i++) {
                if (users[i].key == null) {
                    slot = i;
                }
            }
        }
        byte[] info = new byte[12];
        info[0] = (byte) slot;
        System.arraycopy(lockNonce, 0, info, 1, 8);
        info[10] = (byte) bootloaderVersion;
        info[11] = (byte) applicationVersion;
        send(frame(CommandType.CONNECTION_INFO, info));
    }

    /** [slot, card-key encrypted new key (16), 6 zero bytes, counter (2), MAC (4)]. */
    private void onPairingRequest(byte[] body) {
        byte[] nonce = new byte[13];
        nonce[0] = CommandType.PAIRING_REQUEST.getCode();
        System.arraycopy(channel.getApplicationNonce(), 0, nonce, 1, 8);
        nonce[11] = body[23];
        nonce[12] = body[24];
        byte[] key = Arrays.copyOf(ccm(cardKey, nonce, Arrays.copyOfRange(body, 1, 17)), 16);
        byte[] signed = new byte[23];
        signed[0] = body[0];
        System.arraycopy(key, 0, signed, 1, 16);
        byte[] mac = Arrays.copyOfRange(ccm(cardKey, nonce, signed), 23, 27);
        boolean accepted = pairingEnabled && body[0] == slot && slot < 8
                && Arrays.equals(mac, Arrays.copyOfRange(body, 25, 29));
        byte answer = REFUSED;
        if (accepted) {
            boolean first = true;
            for (User user : users) {
                first &= user.key == null;
            }
            users[slot] = new User();
            users[slot].key = key;
            users[slot].rights = first ? MASTER_RIGHTS : PERMANENT_RIGHTS;
            Device keyHolder = new Device();
            keyHolder.setPairKey(key);
            channel.loadPairingKey(keyHolder);
            answer = first ? ACCEPTED : 0;
        } else {
            // a refused pairing ends the link; the app's next attempt starts a new one
            final BluetoothGatt refused = gatt;
            handler.postDelayed(() -> {
                if (gatt == refused) {
                    disconnected();
                }
            }, 500);
        }
        send(frame(CommandType.ANSWER_WITHOUT_SECURITY, answer));
    }

    /** AES-CCM with a 4-byte tag: the ciphertext followed by the tag. */
    private static byte[] ccm(byte[] key, byte[] nonce, byte[] data) {
        CCMBlockCipher cipher = new CCMBlockCipher(new AESEngine());
        cipher.init(true, new AEADParameters(new KeyParameter(key), 32, nonce));
        byte[] out = new byte[cipher.getOutputSize(data.length)];
        int length = cipher.processBytes(data, 0, data.length, out, 0);
        try {
            cipher.doFinal(out, length);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    private void onCommand(final int mode) {
        boolean allowed = slot < 8 && users[slot].rights != NO_RIGHTS;
        if (allowed) {
            lockStatus = mode == 0 ? LOCKED : mode == 1 ? UNLOCKED : OPENED;
            if (mode == 2) {
                // the latch falls back after the door was opened
                handler.postDelayed(() -> {
                    if (lockStatus == OPENED) {
                        lockStatus = UNLOCKED;
                        if (gatt != null) {
                            statusChanged();
                        }
                    }
                }, 3000);
            }
        }
        log.add(new byte[] {(byte) (clock.get(Calendar.YEAR) - 2000), (byte) (clock.get(Calendar.MONTH) + 1),
                (byte) clock.get(Calendar.DAY_OF_MONTH), (byte) clock.get(Calendar.HOUR_OF_DAY),
                (byte) clock.get(Calendar.MINUTE), (byte) (0x40 | slot), (byte) (mode << 4 | (allowed ? 0 : 1))});
        answer(allowed);
        statusChanged();
    }

    private byte[] statusInfo() {
        User user = slot < 8 ? users[slot] : new User();
        byte[] status = new byte[6];
        status[0] = (byte) ((user.rights != NO_RIGHTS ? 0x40 : 0) | user.rights << 4 | (slot & 0x0F));
        status[1] = (byte) (pairingEnabled ? 0x01 : 0);
        boolean relockByProg = false;
        for (byte b : autoRelockProg) {
            relockByProg |= b != 0;
        }
        status[2] = (byte) (lockStatus | (relockByProg ? 0x20 : 0));
        status[4] = (byte) bootloaderVersion;
        status[5] = (byte) applicationVersion;
        return status;
    }

    /** [flags (0x40: slot free, rights, number), name (20)]. */
    private byte[] userEntry(int number) {
        User user = users[number];
        byte[] entry = new byte[21];
        entry[0] = (byte) ((user.key == null ? 0x40 : 0) | user.rights << 4 | number);
        byte[] name = user.name.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(name, 0, entry, 1, Math.min(20, name.length));
        return entry;
    }

    /** Ten entries a page, the newest first; the page that holds the log's end carries the end mark. */
    private byte[] logPage(int page) {
        byte[] body = new byte[1 + 10 * 7];
        body[0] = (byte) page;
        int count = 0;
        for (int i = page * 10; i < log.size() && count < 10; i++, count++) {
            System.arraycopy(log.get(log.size() - 1 - i), 0, body, 1 + count * 7, 7);
        }
        if (count < 10) {
            body[1 + count * 7 + 6] = (byte) 0xFF;
            return Arrays.copyOf(body, 1 + (count + 1) * 7);
        }
        return body;
    }
}
