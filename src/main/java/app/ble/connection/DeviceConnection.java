/*
 * Keeps one Bluetooth LE connection to the device named by deviceId and copies what the device
 * reports into its persisted Device record. sendCommand encrypts outgoing commands with the
 * SecureChannel and queues them. sendNextCommand splits each command into fragments, and
 * sendFragment writes them one at a time, moving on only when the last write has completed
 * (written) and the device has answered (responded). Completed incoming frames reach
 * onFrameReceived, whose handlers update the record and often queue follow-up commands. While
 * firmwareImage is set, a separate step machine driven by onUpgradeWritten and onUpgradeResponse
 * flashes the chip, and normal command sending pauses.
 */
package app.ble.connection;

import ble.command.AnswerCommand;
import ble.command.AnswerWithSecurity;
import ble.command.AnswerWithoutSecurity;
import ble.command.AutoRelockCommand;
import ble.command.BootloaderData;
import ble.command.BootloaderStatus;
import ble.command.Command;
import ble.command.CommandType;
import ble.command.ConnectionInfo;
import ble.command.ConnectionRequest;
import ble.command.FragmentAck;
import ble.command.LogInfoCommand;
import ble.command.LogRequestCommand;
import ble.command.MountOptionsCommand;
import ble.command.PairingRequest;
import ble.command.StatusInfo;
import ble.command.StatusRequest;
import ble.command.UserInfoCommand;
import ble.command.UserListInfo;
import ble.command.UserNameSet;
import ble.command.UserProgInfo;

import ble.gatt.GattUuids;

import R.FrameAssembler;
import R.FrameFragmenter;
import R.FrameListener;
import R.SecureChannel;

import firmware.update.FirmwareImage;
import firmware.update.FirmwareUtils;
import firmware.update.FlashCommand;
import firmware.update.FlashStep;
import firmware.update.MessageReader;
import firmware.update.ResultCode;
import firmware.update.UpgradeCommand;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;

import de.eq3.ble.key.android.data.cache.PersistenceProvider;
import de.eq3.ble.key.android.data.model.Origin;
import de.eq3.ble.key.android.data.model.keyble.Device;
import de.eq3.ble.key.android.data.model.keyble.ErrorCode;
import de.eq3.ble.key.android.data.model.keyble.FirmwareUpdateState;
import de.eq3.ble.key.android.data.model.keyble.UserInfo;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;

/**
 * This class holds a connection to a device.
 */
class DeviceConnection implements FrameListener {

    private final Context context;

    /**
     * Bound to the main looper. Every characteristic write, retry timer and delayed command in
     * this class is posted here, so they run one after another on that thread.
     */
    private final Handler handler;

    private final PersistenceProvider persistenceProvider;

    /**
     * Key for every lookup of the Device record. The record is read again on each event rather
     * than held in a field.
     */
    private final String deviceId;

    /**
     * The constructor registers this object as its listener, so completed frames arrive in
     * onFrameReceived. While it holds a partial frame, sendNextCommand starts nothing new and
     * sendFragmentResponse keeps acknowledging.
     */
    private final FrameAssembler commandTransceiver = new FrameAssembler();
    /**
     * Encrypts queued commands, holds the nonces and pairing key, and builds pairing requests. It
     * is reset when the state drops to DISCONNECTED or CONNECTING_REQUESTED, and whenever a
     * bootloader status arrives.
     */
    private final SecureChannel commandProcessor;
    /**
     * Turns a command into a SparseArray of fragment byte arrays keyed from 0. It also wraps a
     * single FragmentAck.
     */
    private final FrameFragmenter commandFragmenter = new FrameFragmenter();

    /**
     * May be null or replaced at any time through setGatt. Write paths check it when preparing a
     * write, and most posted runnables check it again when the write actually runs.
     */
    private BluetoothGatt gatt;
    private BluetoothDevice bluetoothDevice;

    /**
     * Only DISCONNECTED and CONNECTING_REQUESTED change behaviour here. setState clears the queue
     * for both, and cleanupOldDevice acts only when DISCONNECTED.
     */
    private ConnectionState state = ConnectionState.DISCONNECTED;

    /**
     * Number of timed-out resends of the current fragment. It resets when a new command or a
     * different fragment is sent. After three resends the command is abandoned.
     */
    private int retryCount = 0;
    /**
     * Increases with every fragment write. Each send timer captures its value and acts only if no
     * later fragment was sent in the meantime, so older timers do nothing.
     */
    private int sentFragments = 0;
    // The command currently being sent
    private Command currentCommand;
    // The send fragments list
    private SparseArray<byte[]> fragments;
    // The last fragment number we sent
    private int currentFragment;
    // The queue which hold the pending commands to send
    private final Queue<Command> pendingCommands = new ArrayDeque<>();

    /**
     * Milliseconds timestamp given by setLastFoundTime. A value of 0 means unset, and
     * cleanupOldDevice then skips the device.
     */
    private long lastFoundTime;
    /**
     * Stored by registerPairing. handleConnectionInfo builds a pairing request only when this key
     * is exactly 16 bytes long.
     */
    private byte[] cardKey;
    /**
     * User number taken from the connection info during pairing and saved on the device once the
     * answer accepts it. The start value 255 equals the user id that handleConnectionInfo treats
     * as an error.
     */
    private int userNumber = 255;

    // true once the last write has completed
    private boolean written = false;
    // true if the last written command was answered by the chip
    private boolean responded = false;

    /**
     * Source of bootloader messages for an application update. It is created when the bootloader
     * reports ready, and each later status with an update available pulls the next message until
     * isDone.
     */
    private MessageReader messageReader = null;

    /**
     * Set while a chip upgrade runs. It holds the current FlashStep, blocks sendNextCommand, and
     * abortUpgrade clears it.
     */
    private FirmwareImage firmwareImage = null;

    /**
     * Registering as listener before any data flows ensures that frames completed by the
     * FrameAssembler are delivered to onFrameReceived.
     */
    DeviceConnection(Context context, PersistenceProvider persistenceProvider, String deviceId) {
        this.context = context;
        this.handler = new Handler(context.getMainLooper());
        this.persistenceProvider = persistenceProvider;
        this.deviceId = deviceId;
        this.commandTransceiver.addListener(this);
        this.commandProcessor = new SecureChannel(context, persistenceProvider);
    }

    /**
     * Starts the chip upgrade and returns whether setup began; a second call while an image is
     * loaded returns true without restarting. It drops queued commands, loads the image, turns off
     * command notifications and turns on upgrade control notifications. Then, after 100 ms, it
     * writes the client configuration descriptor as step WRITE_DESCRIPTOR. It aborts and returns
     * false if the device record is missing, the control characteristic is absent or notifications
     * cannot be enabled.
     */
    public boolean startUpgrade() {
        if (firmwareImage != null) return true;
        boolean result = true;
        try {
            // Clearing the queue and currentCommand discards any half-sent command.
            // sendNextCommand stays blocked while firmwareImage is set, so no command frames are
            // written during the upgrade.
            pendingCommands.clear();
            currentCommand = null;
            firmwareImage = new FirmwareImage(context);
            final Device device = persistenceProvider.getPersistence().getDevice(deviceId);
            if (device == null) {
                abortUpgrade(false);
                return false;
            }

            // Local notifications on the command notify characteristic are switched off before the
            // upgrade channel is enabled.
            BluetoothGattCharacteristic characteristic = GattUtils.findCharacteristic(gatt, GattUuids.commandServiceUuid, GattUuids.commandNotifyUuid);
            if (characteristic != null) {
                gatt.setCharacteristicNotification(characteristic, false);
            }

            final BluetoothGattCharacteristic indication = GattUtils.findCharacteristic(gatt, GattUuids.upgradeServiceUuid, GattUuids.upgradeControlUuid);
            if (indication == null || !gatt.setCharacteristicNotification(indication, true)) {
                abortUpgrade(false);
                return false;
            }
            // Write 0x0200 to the client characteristic configuration to enable indications
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // With written false and responded true, the next advanceUpgrade call proceeds
                    // as soon as a write completion arrives through onUpgradeWritten.
                    written = false;
                    responded = true;
                    firmwareImage.setState(FlashStep.WRITE_DESCRIPTOR);
                    device.setFirmwareUpdateState(FirmwareUpdateState.BLE_CHIP_UPDATE_IN_PROGRESS);
                    device.setFirmwareUpdateProgress(0.0);
                    persistenceProvider.getPersistence().updateDevice(device, Origin.SELF, false);

                    BluetoothGattDescriptor descriptor = indication.getDescriptor(GattUuids.clientConfigUuid);
                    // The two setValue calls run in order and the second replaces the first, so
                    // the value written is ENABLE_INDICATION_VALUE. A missing descriptor or any
                    // false result aborts the upgrade.
                    if (descriptor == null ||
                            !descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) ||
                            !descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE) ||
                            !gatt.writeDescriptor(descriptor)) {
                        abortUpgrade(false);
                    }
                }
            }, 100L);
        } catch (IOException e) {
            // Loading the image threw, so the image is dropped and the method reports failure.
            result = false;
            firmwareImage = null;
            Log.e(getClass().getSimpleName(), "Could not initialize BLE Chip Upgrade", e);
        }
        if (!result) {
            abortUpgrade(false);
        }
        return result;
    }

    /**
     * Moves the chip upgrade one step, but only once the last write has completed and any needed
     * response has arrived; otherwise it returns and waits for the other callback. Each step sets
     * the next FlashStep before writing, and the send watchdogs compare against it. The order is:
     * PREPARE_DOWNLOAD 200 ms after the descriptor, then DOWNLOAD with the image size, then the
     * firmware chunks, then VERIFY with the CRC one second after the last chunk. The answer to
     * VERIFY ends the upgrade as a success.
     */
    private void advanceUpgrade() {
        Log.d(getClass().getSimpleName(), "UpgraderState: " + (firmwareImage == null ? null : firmwareImage.getState()) + " written: " + written + " responded: " + responded);
        if (firmwareImage == null || !written || !responded) {
            return;
        }
        switch (firmwareImage.getState()) {

            // An UNKNOWN step cannot be advanced, so the upgrade fails.
            case UNKNOWN:
                abortUpgrade(false);
                break;
            case WRITE_DESCRIPTOR:
                // Put it into prepare download mode
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        firmwareImage.setState(FlashStep.SEND_PREPARE_DOWNLOAD);
                        sendChipUpgradeCommand(new UpgradeCommand(FlashCommand.PREPARE_DOWNLOAD));
                    }
                }, 200L);
                break;
            case SEND_PREPARE_DOWNLOAD:
                // Send firmware size in download mode
                firmwareImage.setState(FlashStep.SEND_DOWNLOAD);
                sendChipUpgradeCommand(new UpgradeCommand(FlashCommand.DOWNLOAD, firmwareImage.getSize()));
                break;
            case SEND_DOWNLOAD:
                // Send firmware
                firmwareImage.setState(FlashStep.SEND_FIRMWARE);
                sendChipUpgradeData();
                break;
            // Each completed chunk either sends the next chunk or, once the image reports done,
            // schedules VERIFY. The state stays SEND_FIRMWARE during the one second wait.
            case SEND_FIRMWARE:
                if (firmwareImage.isDone()) {
                    // Send firmware crc
                    // Wait for 1 second before sending verify command
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            firmwareImage.setState(FlashStep.SEND_VERIFY);
                            sendChipUpgradeCommand(new UpgradeCommand(FlashCommand.VERIFY, firmwareImage.getCrc()));
                        }
                    }, 1000L);
                } else {
                    sendChipUpgradeData();
                }
                // Progress is saved to the record after every chunk step, including the last one.
                Device device = persistenceProvider.getPersistence().getDevice(deviceId);
                if (device != null) {
                    device.setFirmwareUpdateProgress(firmwareImage.getProgress());
                    persistenceProvider.getPersistence().updateDevice(device, Origin.SELF, false);
                }
                break;
            // Reaching here means VERIFY was written and answered with OK or CONTINUE_SEND_CHUNKS.
            // abortUpgrade(true) disconnects and records NO_ERROR.
            case SEND_VERIFY:
                // Done, disconnect
                abortUpgrade(true);
                break;
        }
    }

    /**
     * Ends the upgrade, successful or not. It disables upgrade notifications, disconnects, writes
     * NO_ERROR or BLE_CHIP_UPGRADE_ERROR with state UNKNOWN to the record, and clears
     * firmwareImage. With no image set it does nothing, so later calls from watchdogs or callbacks
     * have no effect.
     */
    private void abortUpgrade(boolean success) {
        if (firmwareImage != null) {
            BluetoothGattCharacteristic characteristic = GattUtils.findCharacteristic(gatt, GattUuids.upgradeServiceUuid, GattUuids.upgradeControlUuid);
            if (characteristic != null) gatt.setCharacteristicNotification(characteristic, false);
            if (gatt != null) {
                gatt.disconnect();
            }
            Device device = persistenceProvider.getPersistence().getDevice(deviceId);
            if (device != null) {
                device.setErrorCode(success ? ErrorCode.NO_ERROR : ErrorCode.BLE_CHIP_UPGRADE_ERROR);
                device.setFirmwareUpdateState(FirmwareUpdateState.UNKNOWN);
                persistenceProvider.getPersistence().updateDevice(device, Origin.SELF, false);
            }
            firmwareImage = null;
        }
    }

    /**
     * Writes one control command as the command code followed by its payload; for example, a
     * 4-byte payload gives 5 bytes with the code at index 0. Clearing written and responded makes
     * advanceUpgrade wait for both the write completion and an accepted result code. A 5 s
     * watchdog is armed alongside the write.
     */
    private void sendChipUpgradeCommand(final UpgradeCommand upgradeCommand) {
        if (gatt == null || gatt.getService(GattUuids.upgradeServiceUuid) == null || firmwareImage == null) {
            Log.d(getClass().getSimpleName(), "Could not send BLE chip upgrade command, no gatt available or upgrade aborted for command " + upgradeCommand.getFlashCommand());
            abortUpgrade(false);
            return;
        }

        byte[] data = new byte[upgradeCommand.getPayload().length + 1];
        data[0] = upgradeCommand.getFlashCommand().toByte();
        System.arraycopy(upgradeCommand.getPayload(), 0, data, 1, upgradeCommand.getPayload().length);
        Log.d(getClass().getSimpleName(), "Send BLE chip upgrade command: " + FirmwareUtils.bytesToHex(data));
        // The caller has already set the new step before this call, so the watchdog aborts if
        // advanceUpgrade has not moved past that step within 5 s. Once the upgrade ends,
        // firmwareImage is null and the watchdog does nothing.
        final FlashStep step = firmwareImage.getState();
        final BluetoothGattCharacteristic characteristic = GattUtils.findCharacteristic(gatt, GattUuids.upgradeServiceUuid, GattUuids.upgradeControlUuid);
        if (characteristic != null) {
            written = false;
            responded = false;
            characteristic.setValue(data);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (firmwareImage != null && step.equals(firmwareImage.getState())) {
                        Log.e(getClass().getSimpleName(), "Missing progress for chip upgrade command: " + step);
                        abortUpgrade(false);
                    }
                }
            }, 5000L);
            // The write is posted, so it runs on the handler thread after this method returns.
            // gatt is checked again because it may have been cleared in between.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == null) {
                        Log.d(getClass().getSimpleName(), "Could not send BLE chip upgrade command, no gatt available or upgrade aborted for command " + upgradeCommand.getFlashCommand());
                        abortUpgrade(false);
                    } else {
                        gatt.writeCharacteristic(characteristic);
                    }
                }
            });
        } else {
            Log.e(getClass().getSimpleName(), "Could not send BLE chip upgrade comman, the services may not be discovered correctly");
            abortUpgrade(false);
        }
    }

    /**
     * Writes the next firmware chunk to the upgrade data characteristic. It arms a 3 s watchdog
     * that aborts if the position has not moved and the step is still SEND_FIRMWARE.
     * advanceUpgrade calls this again after each chunk finishes.
     */
    private void sendChipUpgradeData() {
        if (gatt == null || gatt.getService(GattUuids.upgradeServiceUuid) == null || firmwareImage == null) {
            Log.d(getClass().getSimpleName(), "Could not send BLE chip upgrade data, no gatt available or upgrade aborted");
            abortUpgrade(false);
            return;
        }

        byte[] data = firmwareImage.nextChunk();
        Log.d(getClass().getSimpleName(), "Send BLE chip upgrade data: " + FirmwareUtils.bytesToHex(data));
        // Position after taking this chunk. It decides whether a response is awaited and serves as
        // the watchdog's stall marker.
        final int progress = firmwareImage.getPosition();
        final BluetoothGattCharacteristic characteristic = GattUtils.findCharacteristic(gatt, GattUuids.upgradeServiceUuid, GattUuids.upgradeDataUuid);
        if (characteristic != null) {
            written = false;
            // A response is only expected for every 8th data packet
            responded = progress % 8 != 0;
            characteristic.setValue(data);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (firmwareImage != null && progress == firmwareImage.getPosition() && firmwareImage.getState() == FlashStep.SEND_FIRMWARE) {
                        Log.e(getClass().getSimpleName(), "Missing progress for chip upgrade data: " + progress);
                        abortUpgrade(false);
                    }
                }
            }, 3000L);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    gatt.writeCharacteristic(characteristic);
                }
            });
        } else {
            Log.e(getClass().getSimpleName(), "Could not send BLE chip upgrade data, the services may not be discovered correctly");
            abortUpgrade(false);
        }
    }

    /**
     * Takes the next queued command and starts sending it, or clears the current command when the
     * queue is empty. It does nothing while an incoming frame is only partly received or a chip
     * upgrade runs. It is reached after an answer, after a failed send, or from sendCommand when
     * the queue was idle.
     */
    private void sendNextCommand() {
        if (commandTransceiver.hasPartialFrame() || firmwareImage != null) return;
        written = false;
        responded = false;
        retryCount = 0;
        if (pendingCommands.size() >= 1) {
            currentCommand = pendingCommands.poll();
            // Fragments go out from the highest index down. With three fragments, currentFragment
            // becomes 3 and sendFragment(3) writes index 2; later write completions or
            // acknowledgements walk down through indices 1 and 0.
            fragments = commandFragmenter.fragment(currentCommand);
            currentFragment = fragments.size();
            sendFragment(currentFragment);
        } else {
            currentCommand = null;
            fragments = null;
            currentFragment = 0;
        }
    }

    /**
     * Writes the fragment at index fragmentNumber minus 1 and stores that index in
     * currentFragment, so the sendFragment(currentFragment) call in onDataWritten moves to the
     * next lower index. An invalid number or missing fragment only logs and returns, leaving the
     * command current. A missing service or characteristic skips to the next command.
     */
    private void sendFragment(final int fragmentNumber) {
        written = false;
        responded = false;
        if (fragmentNumber < 1) {
            Log.d(getClass().getSimpleName(), "Could not send fragment, invalid last fragment number " + fragmentNumber + " for command " + currentCommand.getType());
            return;
        }
        final byte[] data = fragments.get(fragmentNumber - 1);
        if (data == null) {
            Log.d(getClass().getSimpleName(), "Could not send fragment, no fragment exist with the number " + (fragmentNumber - 1) + " for command " + currentCommand.getType());
            return;
        }
        // The first send of an index resets the retry count; a resend of the same index keeps
        // counting.
        if (currentFragment != (fragmentNumber - 1)) {
            retryCount = 0;
        }
        currentFragment = fragmentNumber - 1;
        if (gatt == null || gatt.getService(GattUuids.commandServiceUuid) == null) {
            Log.d(getClass().getSimpleName(), "Could not send fragment, no gatt available for command " + currentCommand.getType());
            sendNextCommand();
            return;
        }
        Log.d(getClass().getSimpleName(), "Send fragment: " + FirmwareUtils.bytesToHex(data));
        final BluetoothGattCharacteristic characteristic = GattUtils.findCharacteristic(gatt, GattUuids.commandServiceUuid, GattUuids.commandWriteUuid);
        if (characteristic != null) {
            // Tag for this write. The timers below act only if it is still the latest fragment
            // sent.
            final int messageNumber = ++sentFragments;
            characteristic.setValue(data);
            if (currentCommand instanceof BootloaderData) {
                // Firmware write
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (messageNumber == sentFragments && currentCommand != null) {
                            Device device = persistenceProvider.getPersistence().getDevice(deviceId);
                            if (device != null) {
                                device.setFirmwareUpdateState(FirmwareUpdateState.APPLICATION_ERROR);
                                device.setErrorCode(ErrorCode.APPLICATION_ERROR);
                                persistenceProvider.getPersistence().updateDevice(device, Origin.SELF, false);
                            }
                            if (gatt != null) gatt.disconnect();
                        }
                    }
                }, 5000L);
            } else {
                // For other commands, a write not reported complete within 5 s is resent up to
                // three times. The fourth timeout abandons the command and moves on to the next
                // one.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (messageNumber == sentFragments && currentCommand != null && !written) {
                            Log.d(getClass().getSimpleName(), "Resend last fragment " + fragmentNumber);
                            retryCount++;
                            if (retryCount <= 3) {
                                sendFragment(fragmentNumber);
                            } else {
                                Log.d(getClass().getSimpleName(), "Could not send fragment retry counter exceeded " + currentCommand.getType());
                                sendNextCommand();
                            }
                        }
                    }
                }, 5000L);
            }
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (gatt == null) {
                        if (currentCommand != null) {
                            Log.d(getClass().getSimpleName(), "Could not send fragment, no gatt available for command " + currentCommand.getType());
                            sendNextCommand();
                        }
                    } else {
                        gatt.writeCharacteristic(characteristic);
                    }
                }
            });
        } else {
            Log.e(getClass().getSimpleName(), "Could not send fragment, the services may not be discovered correctly");
            sendNextCommand();
        }
    }

    /**
     * Applies an answer to the stored device. While pairing is requested, an enabled answer
     * completes pairing: it stores the encrypted pair key and the user number, marks the first
     * user when the answer is valid, and turns on auto-connect only if this is the sole stored
     * device. It then queues a status request and, 1 s later, a user name set to Build.MODEL. A
     * disabled answer during pairing records WRONG_CARD_KEY_OR_PAIRING_NOT_ENABLED. Outside
     * pairing, an enabled answer clears the error, and a disabled one on an unconnected device
     * records UNKNOWN_USER.
     */
    private void handlePairingAnswer(AnswerCommand answerCommand) {
        Device device = persistenceProvider.getPersistence().getDevice(deviceId);
        if (device != null && device.isPairingRequested() && answerCommand.isEnabled()) {
            device.setPairingRequested(false);
            device.setPaired(true);
            device.setPairKey(getCommandProcessor().encryptPairingKey(device));
            device.setUserNumber(userNumber);
            device.setFirstUser(answerCommand.isValid());
            device.setAutoConnect(persistenceProvider.getPersistence().getDevices().size() == 1);
            device.setErrorCode(ErrorCode.NO_ERROR);
            persistenceProvider.getPersistence().updateDevice(device, Origin.SELF, true);
            sendCommand(new StatusRequest());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendCommand(new UserNameSet(userNumber, Build.MODEL));
                }
            }, 1000L);
        } else if (device != null && device.isPairingRequested()) {
            device.setErrorCode(ErrorCode.WRONG_CARD_KEY_OR_PAIRING_NOT_ENABLED);
            persistenceProvider.getPersistence().updateDevice(device, Origin.SELF, false);
        } else if (device != null && answerCommand.isEnabled()) {
            device.setErrorCode(ErrorCode.NO_ERROR);
            persistenceProvider.getPersistence().updateDevice(device, Origin.SELF, false);
        } else if (device != null && !answerCommand.isEnabled() && !device.isConnected()) {
            device.setErrorCode(ErrorCode.UNKNOWN_USER);
            persistenceProvider.getPersistence().updateDevice(device, Origin.SELF, false);
        }
    }

    /**
     * Handles a bootloader status. It marks the device not connected, resets the secure channel
     * and stores the version split into nibbles; for example, 0x23 gives major 2 and minor 3. When
     * the bootloader is ready during an application update, it loads the messages and sends the
     * first one. Later statuses with an update available send the next message, and once all are
     * sent an inactive bootloader counts as failure.
     */
    private void handleBootloaderState(BootloaderStatus bootloaderStatus) {
        final Device device = persistenceProvider.getPersistence().getDevice(deviceId);
        if (device != null) {
            device.setConnected(false);
            getCommandProcessor().reset();
            Log.d(getClass().getSimpleName(), "Received bootloader state: " + bootloaderStatus.toString());
            device.setBootloaderMajorVersion(bootloaderStatus.getBootloaderVersion() >> 4 & 0xF);
            device.setBootloaderMinorVersion(bootloaderStatus.getBootloaderVersion() & 0xF);
            if (bootloaderStatus.isReady() && device.getFirmwareUpdateState() == FirmwareUpdateState.APPLICATION_UPDATE_IN_PROGRESS) {
                try {
                    messageReader = new MessageReader(context);
                    device.setFirmwareUpdateProgress(messageReader.getProgress());
                    sendCommand(messageReader.nextMessage());
                } catch (IOException e) {
                    Log.d(getClass().getSimpleName(), "Could not load firmware image", e);
                    e.printStackTrace();
                }
            } else if (bootloaderStatus.isUpdateAvailable() && messageReader != null) {
                device.setFirmwareUpdateProgress(messageReader.getProgress());
                if (messageReader.isDone()) {
                    if (!bootloaderStatus.isBootloaderActive()) {
                        device.setFirmwareUpdateState(FirmwareUpdateState.APPLICATION_ERROR);
                        device.setErrorCode(ErrorCode.APPLICATION_ERROR);
                    }
                } else {
                    if (!messageReader.isDone()) sendCommand(messageReader.nextMessage());
                }
            } else if (bootloaderStatus.isFirmwareValid()) {
                // A valid firmware reported outside the two update paths above is recorded as an
                // application error.
                device.setFirmwareUpdateState(FirmwareUpdateState.APPLICATION_ERROR);
                device.setErrorCode(ErrorCode.APPLICATION_ERROR);
            } else {
                Log.d(getClass().getSimpleName(), "Received unhandled bootloader state: " + bootloaderStatus.toString());
            }

            // Whatever branch ran above, an active bootloader sets the update state to UNKNOWN,
            // replacing any state set above. A connection request with the stored user number
            // follows 2 s later.
            if (bootloaderStatus.isBootloaderActive()) {
                device.setFirmwareUpdateState(FirmwareUpdateState.UNKNOWN);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sendCommand(new ConnectionRequest(device.getUserNumber(), getCommandProcessor().getApplicationNonce()));
                    }
                }, 2000L);
            }
            persistenceProvider.getPersistence().updateDevice(device, Origin.SELF, false);
        }
    }

    /**
     * Stores the device nonce, then chooses a path by pairing state and user id. A paired device
     * answered with user id 255 gets UNKNOWN_USER, and a pairing attempt with 255 gets
     * MAXIMUM_USER_REACHED. Otherwise a paired device loads its key, records its versions and
     * update availability, and requests status. A pairing attempt with a 16-byte card key takes
     * the offered user number and sends a pairing request. Anything else is only logged.
     */
    private void handleConnectionInfo(ConnectionInfo connectionInfo) {
        getCommandProcessor().setDeviceNonce(connectionInfo.getDeviceNonce());
        final Device device = persistenceProvider.getPersistence().getDevice(deviceId);
        // The 255 checks come first, so neither the paired branch nor the pairing branch below
        // runs for that user id.
        if (device != null && device.getPairKey() != null && !device.isPairingRequested() && connectionInfo.getUserId() == 255) {
            device.setErrorCode(ErrorCode.UNKNOWN_USER);
            persistenceProvider.getPersistence().updateDevice(device, Origin.SELF, false);
        } else if (device != null && device.isPairingRequested() && connectionInfo.getUserId() == 255) {
            device.setErrorCode(ErrorCode.MAXIMUM_USER_REACHED);
            persistenceProvider.getPersistence().updateDevice(device, Origin.SELF, false);
        } else if (device != null && device.getPairKey() != null && !device.isPairingRequested()) {
            getCommandProcessor().loadPairingKey(device);
            device.setBootloaderMajorVersion(connectionInfo.getBootloaderVersion() >> 4 & 0xF);
            device.setBootloaderMinorVersion(connectionInfo.getBootloaderVersion() & 0xF);
            device.setApplicationMajorVersion(connectionInfo.getApplicationVersion() >> 4 & 0xF);
            device.setApplicationMinorVersion(connectionInfo.getApplicationVersion() & 0xF);
            if (FirmwareUtils.isUnsupportedVersion(connectionInfo.getApplicationVersion(), device.getBleChipMajorVersion(), device.getBleChipMinorVersion())) {
                device.setFirmwareUpdateState(FirmwareUpdateState.UPDATE_AVAILABLE);
            } else {
                device.setFirmwareUpdateState(FirmwareUpdateState.UP_TO_DATE);
            }
            device.setErrorCode(ErrorCode.NO_ERROR);
            persistenceProvider.getPersistence().updateDevice(device, Origin.SELF, false);
            sendCommand(new StatusRequest());
        } else if (device != null && device.isPairingRequested() && cardKey != null && cardKey.length == 16) {
            // Kept in the field so handlePairingAnswer can save it once the device accepts the
            // pairing.
            userNumber = connectionInfo.getUserId();
            device.setModelVersion(1);
            device.setEncIdSupport(true);
            PairingRequest pairingRequest = getCommandProcessor().createPairingRequest(device, userNumber, cardKey);
            device.setErrorCode(ErrorCode.NO_ERROR);
            sendCommand(pairingRequest);
        } else {
            if (device != null) {
                Log.d(getClass().getSimpleName(), "Received connection info of device " + deviceId + " with invalid state (no paring or card key)");
            } else {
                Log.d(getClass().getSimpleName(), "Received connection info of unknown device " + deviceId);
            }
        }
    }

    /**
     * Handle an incoming status info command.
     * @param statusInfo The received status info
     */
    private void handleStatusInfo(StatusInfo statusInfo) {
        final Device device = persistenceProvider.getPersistence().getDevice(deviceId);
        if (device != null) {
            // Marking the device connected is what lets sendCommand accept secured commands other
            // than status requests.
            device.setConnected(true);
            device.setErrorCode(ErrorCode.NO_ERROR);
            device.setBootloaderMajorVersion(statusInfo.getBootloaderVersion() >> 4 & 0xF);
            device.setBootloaderMinorVersion(statusInfo.getBootloaderVersion() & 0xF);
            device.setApplicationMajorVersion(statusInfo.getApplicationVersion() >> 4 & 0xF);
            device.setApplicationMinorVersion(statusInfo.getApplicationVersion() & 0xF);
            // Update availability depends on the reported application version together with the
            // stored BLE chip version.
            if (FirmwareUtils.isUnsupportedVersion(statusInfo.getApplicationVersion(), device.getBleChipMajorVersion(), device.getBleChipMinorVersion())) {
                device.setFirmwareUpdateState(FirmwareUpdateState.UPDATE_AVAILABLE);
            } else {
                device.setFirmwareUpdateState(FirmwareUpdateState.UP_TO_DATE);
            }
            device.setControllable(statusInfo.isControllable());
            device.setOwnUserType(statusInfo.getUserRightType());
            device.setLowBat(statusInfo.isLowBat());
            device.setSystemTimeInvalid(statusInfo.isSystemTimeInvalid());
            device.setPairingEnabled(statusInfo.isPairingEnabled());
            device.setAutoRelockByProgActive(statusInfo.isAutoRelockByProgActive());
            device.setAutoRelockActive(statusInfo.isAutoRelockActive());
            device.setUnlockReady(statusInfo.isUnlockReady());
            device.setLockStatus(statusInfo.getLockStatus());

            persistenceProvider.getPersistence().updateDevice(device, Origin.SELF, false);
        }
    }

    SecureChannel getCommandProcessor() {
        return commandProcessor;
    }

    BluetoothGatt getGatt() {
        return gatt;
    }

    /**
     * Starts pairing with the given card key and label, creating a Device record if none exists. A
     * device that is already paired with a key gets ALREADY_PAIRED and keeps its label. Otherwise
     * pairingRequested is set, which handleConnectionInfo and handlePairingAnswer check. Returns
     * the saved record's error code, which for a new request is whatever code it already held.
     */
    ErrorCode registerPairing(byte[] cardKey, String name) {
        this.cardKey = cardKey;
        Device device = persistenceProvider.getPersistence().getDevice(deviceId);
        if (device == null) {
            device = new Device();
            device.setId(deviceId);
        }
        if (device.isPaired() && device.getPairKey() != null) {
            device.setErrorCode(ErrorCode.ALREADY_PAIRED);
        } else {
            device.setLabel(name);
            device.setPairingRequested(true);
        }
        persistenceProvider.getPersistence().updateDevice(device, Origin.SELF, false);
        return device.getErrorCode();
    }

    /**
     * Encrypts and queues a command. It is dropped when the record is missing, when encrypt
     * returns null, or when the type is secured and the device is not connected. Status requests
     * are the exception to the last rule, because their answer is what marks the device connected.
     */
    void sendCommand(Command command) {
        final Device device = persistenceProvider.getPersistence().getDevice(deviceId);
        if (device != null && (!command.getType().isSecured() || device.isConnected() || command.getType() == CommandType.STATUS_REQUEST)) {
            command = commandProcessor.encrypt(command);
            if (command != null) {
                pendingCommands.add(command);
                // Only a command entering an idle queue starts sending; later ones wait until
                // sendNextCommand runs after each answer.
                if (pendingCommands.size() == 1 && currentCommand == null) {
                    sendNextCommand();
                }
            }
        }
    }

    /**
     * Acknowledges a received fragment while the incoming frame is still partial. If the previous
     * write has not completed, it tries again every 100 ms and stops once the frame completes or
     * gatt is null. Clearing written marks the acknowledgement as the write in flight; the
     * fragment at key 0 is the one written.
     */
    public void sendFragmentResponse(final FragmentAck ack) {
        if (written && gatt != null && commandTransceiver.hasPartialFrame()) {
            written = false;
            final BluetoothGattCharacteristic characteristic = GattUtils.findCharacteristic(gatt, GattUuids.commandServiceUuid, GattUuids.commandWriteUuid);
            if (characteristic != null) {
                byte[] data = commandFragmenter.fragment(ack).get(0);
                characteristic.setValue(data);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        gatt.writeCharacteristic(characteristic);
                    }
                });
            }
        } else if (gatt != null && commandTransceiver.hasPartialFrame()) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendFragmentResponse(ack);
                }
            }, 100L);
        }
    }

    /**
     * Stores the state. DISCONNECTED and CONNECTING_REQUESTED also reset the secure channel and
     * drop the queued and current commands, so the next connection starts with an empty queue.
     * Each call also runs cleanupOldDevice.
     */
    void setState(ConnectionState state) {
        this.state = state;
        if (state == ConnectionState.DISCONNECTED || state == ConnectionState.CONNECTING_REQUESTED) {
            getCommandProcessor().reset();
            pendingCommands.clear();
            currentCommand = null;
            fragments = null;
            currentFragment = 0;
        }
        cleanupOldDevice();
    }

    /**
     * Forgets the BluetoothDevice when disconnected and last found more than 300000 ms ago. For
     * example, a device found at t=1000000 ms is cleared from t=1300001 ms.
     */
    void cleanupOldDevice() {
        if (state == ConnectionState.DISCONNECTED && lastFoundTime != 0 && lastFoundTime + 300000L < System.currentTimeMillis()) {
            Log.d(getClass().getSimpleName(), "Cleanup old found device: " + deviceId);
            lastFoundTime = 0L;
            bluetoothDevice = null;
        }
    }

    /**
     * Handles completion of a command-channel write. Sending continues only if the device has also
     * answered: the next lower fragment while currentFragment is at least 1, otherwise the next
     * command. If the answer is still pending, onFrameReceived continues once it arrives.
     */
    void onDataWritten(byte[] data) {
        written = true;
        if (responded) {
            if (currentFragment >= 1) {
                sendFragment(currentFragment);
            } else {
                sendNextCommand();
            }
        }
    }

    /**
     * Marks an upgrade write complete; advanceUpgrade proceeds only if the response side is also
     * satisfied.
     */
    public void onUpgradeWritten() {
        written = true;
        advanceUpgrade();
    }

    /**
     * OK and CONTINUE_SEND_CHUNKS count as the awaited response. Any other result code aborts the
     * upgrade as failed.
     */
    public void onUpgradeResponse(byte resultCode) {
        if (resultCode == ResultCode.OK.toByte() || resultCode == ResultCode.CONTINUE_SEND_CHUNKS.toByte()) {
            responded = true;
            advanceUpgrade();
        } else {
            Log.d(getClass().getSimpleName(), "Upgrade got unexpected response: " + Integer.toHexString(resultCode));
            abortUpgrade(false);
        }
    }

    ConnectionState getState() {
        return state;
    }

    FrameAssembler getTransceiver() {
        return commandTransceiver;
    }

    void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.bluetoothDevice = bluetoothDevice;
    }

    String getDeviceId() {
        return deviceId;
    }

    void setLastFoundTime(long lastFoundTime) {
        this.lastFoundTime = lastFoundTime;
    }

    /**
     * Dispatches a completed incoming frame by type. Most answers set responded and, if the last
     * write has also completed, send the next command; otherwise onDataWritten does so when the
     * write completes. The Device record is read once here for the cases that update it directly.
     */
    @Override
    public void onFrameReceived(Command command) {
        Log.d(getClass().getSimpleName(), "Received command: " + command.getType());
        final Device device = persistenceProvider.getPersistence().getDevice(deviceId);
        switch (command.getType()) {
            case FRAGMENT_ACK:
                FragmentAck ack = (FragmentAck) command;
                Log.d(getClass().getSimpleName(), "Device: " + deviceId + " send next fragment: " + ack.getFragmentNumber());
                // The device names the fragment it wants next. If the write has completed it is
                // sent at once; otherwise onDataWritten sends the next lower index from
                // currentFragment.
                responded = true;
                if (written) {
                    sendFragment(ack.getFragmentNumber());
                }
                break;
            case ANSWER_WITHOUT_SECURITY:
                handlePairingAnswer((AnswerWithoutSecurity) command);
                responded = true;
                if (written) {
                    sendNextCommand();
                }
                break;
            case ANSWER_WITH_SECURITY:
                handlePairingAnswer((AnswerWithSecurity) command);
                responded = true;
                if (written) {
                    sendNextCommand();
                }
                break;
            case CONNECTION_INFO:
                handleConnectionInfo((ConnectionInfo) command);
                responded = true;
                if (written) {
                    sendNextCommand();
                }
                break;
            case STATUS_CHANGED_NOTIFICATION:
                // A change notification is not treated as an answer, so responded stays as it was;
                // this case only queues a new status request.
                sendCommand(new StatusRequest());
                break;
            case BOOTLOADER_STATUS:
                responded = true;
                handleBootloaderState((BootloaderStatus) command);
                if (written) {
                    sendNextCommand();
                }
                break;
            case STATUS_INFO:
                responded = true;
                handleStatusInfo((StatusInfo) command);
                if (written) {
                    sendNextCommand();
                }
                break;
            case MOUNT_OPTIONS_INFO:
                responded = true;
                if (device != null) {
                    device.setMountOptions(((MountOptionsCommand) command).getMountOptions());
                    persistenceProvider.getPersistence().updateDevice(device, Origin.SELF, false);
                }
                // After the mount options are stored, a status request is queued as well.
                sendCommand(new StatusRequest());
                if (written) {
                    sendNextCommand();
                }
                break;
            case USER_LIST_INFO:
                responded = true;
                if (device != null) {
                    for (UserInfo info : ((UserListInfo) command).getUserInfos()) {
                        device.putUserInfo(info);
                    }
                    persistenceProvider.getPersistence().updateDevice(device, Origin.SELF, false);
                }
                if (written) {
                    sendNextCommand();
                }
                break;
            case USER_INFO:
                responded = true;
                if (device != null) {
                    device.putUserInfo(((UserInfoCommand) command).getUserInfo());
                    persistenceProvider.getPersistence().updateDevice(device, Origin.SELF, false);
                }
                if (written) {
                    sendNextCommand();
                }
                break;
            case USER_PROG_INFO:
                responded = true;
                if (device != null) {
                    device.setSingleUserWeekProfile(((UserProgInfo) command).getProgByDay());
                    persistenceProvider.getPersistence().updateDevice(device, Origin.SELF, false);
                }
                if (written) {
                    sendNextCommand();
                }
                break;
            case AUTO_RELOCK_PROG_INFO:
                responded = true;
                if (device != null) {
                    device.setAutoRelockProg(((AutoRelockCommand) command).getRelockProg());
                    persistenceProvider.getPersistence().updateDevice(device, Origin.SELF, false);
                }
                if (written) {
                    sendNextCommand();
                }
                break;
            case LOG_INFO:
                responded = true;
                if (device != null) {
                    LogInfoCommand logInfo = (LogInfoCommand) command;
                    device.addLogEntries(logInfo.getEntries());
                    device.setLogListComplete(logInfo.isComplete());
                    // Further entries are requested while the log is incomplete, the status is
                    // below 9 and no abort is flagged. A status of 3 queues LogRequestCommand(4),
                    // and a status of 8 queues 9, the highest this asks for.
                    if (!logInfo.isComplete() && logInfo.getStatus() < 9 && !device.isLogListAbort()) {
                        sendCommand(new LogRequestCommand(logInfo.getStatus() + 1));
                    }
                    persistenceProvider.getPersistence().updateDevice(device, Origin.SELF, false);
                }
                if (written) {
                    sendNextCommand();
                }
                break;
            case DAYLIGHT_SAVING_TIME_OPTIONS_INFO:
                // Daylight saving options count as an answer only; nothing is stored.
                responded = true;
                if (written) {
                    sendNextCommand();
                }
                break;
            // Other types are ignored and leave responded unchanged.
            default:
                break;
        }
    }
}
