/*
 * Turns a type byte and a payload into a command object. parse handles raw received frames: an
 * unknown type yields null, a secured type is wrapped as a GenericCommand still holding
 * ciphertext, and an unsecured one is built at once through create. SecureChannel.decrypt later
 * calls create itself with the verified plaintext, so create is the single place that maps each
 * type to its class.
 */
package ble.command;

import android.util.Log;

public abstract class FrameParser {

    /**
     * The null returned for an unknown code passes through decrypt unchanged, and FrameAssembler
     * then logs it instead of notifying listeners.
     */
    public static Command parse(byte command, byte[] payload) {
        CommandType type = CommandType.fromCode(command);
        if (type == null) {
            Log.e(FrameParser.class.getSimpleName(), "Could not determine command type: " + command);
            return null;
        }
        if (type.isSecured()) {
            return new GenericCommand(type, payload);
        } else {
            return create(type, payload);
        }
    }

    /**
     * Every constant except the three daylight saving time types and FACTORY_RESET has its own
     * case; those four fall to the default.
     */
    public static Command create(final CommandType type, final byte[] bytes) {
        switch (type) {
            case FRAGMENT_ACK:
                return new FragmentAck(bytes);
            case CONNECTION_REQUEST:
                return new ConnectionRequest(bytes);
            case CONNECTION_INFO:
                return new ConnectionInfo(bytes);
            case ANSWER_WITHOUT_SECURITY:
                return new AnswerWithoutSecurity(bytes);
            case PAIRING_REQUEST:
                return new PairingRequest(bytes);
            case STATUS_CHANGED_NOTIFICATION:
                return new StatusChangedNotification(bytes);
            case CLOSE_CONNECTION:
                return new CloseConnection(bytes);
            case BOOTLOADER_START_APP:
                return new BootloaderStartApp(bytes);
            case BOOTLOADER_DATA:
                return new BootloaderData(bytes);
            case BOOTLOADER_STATUS:
                return new BootloaderStatus(bytes);
            case ANSWER_WITH_SECURITY:
                return new AnswerWithSecurity(bytes);
            case STATUS_REQUEST:
                return new StatusRequest(bytes);
            case STATUS_INFO:
                return new StatusInfo(bytes);
            case MOUNT_OPTIONS_REQUEST:
                return new MountOptionsRequest(bytes);
            case MOUNT_OPTIONS_INFO:
                return new MountOptionsInfoCommand(bytes);
            case MOUNT_OPTIONS_SET:
                return new MountOptionsSet(bytes);
            case COMMAND:
                return new CommandMode(bytes);
            case AUTO_RELOCK_SET:
                return new AutoRelockSet(bytes);
            case PAIRING_SET:
                return new PairingSet(bytes);
            case USER_LIST_REQUEST:
                return new UserListRequest(bytes);
            case USER_LIST_INFO:
                return new UserListInfo(bytes);
            case USER_REMOVE:
                return new UserRemove(bytes);
            case USER_INFO_REQUEST:
                return new UserInfoRequest(bytes);
            case USER_INFO:
                return new UserInfoCommand(bytes);
            case USER_NAME_SET:
                return new UserNameSet(bytes);
            case USER_OPTIONS_SET:
                return new UserOptionsSet(bytes);
            case USER_PROG_REQUEST:
                return new UserProgRequest(bytes);
            case USER_PROG_INFO:
                return new UserProgInfo(bytes);
            case USER_PROG_SET:
                return new UserProgSet(bytes);
            case AUTO_RELOCK_PROG_REQUEST:
                return new AutoRelockProgRequest(bytes);
            case AUTO_RELOCK_PROG_INFO:
                return new AutoRelockProgInfo(bytes);
            case AUTO_RELOCK_PROG_SET:
                return new AutoRelockProgSet(bytes);
            case KEY_BLE_APPLICATION_BOOTLOADER_CALL:
                return new BootloaderCall(bytes);
            case LOG_REQUEST:
                return new LogRequestCommand(bytes);
            case LOG_INFO:
                return new LogInfoCommand(bytes);
            default:
                // Fallback that keeps the type and exposes the bytes as given without interpreting
                // them; both parameters are final, which lets this anonymous class capture them.
                return new Command() {
                    @Override
                    public CommandType getType() {
                        return type;
                    }

                    @Override
                    public byte[] getBytes() {
                        return bytes;
                    }
                };
        }
    }
}
