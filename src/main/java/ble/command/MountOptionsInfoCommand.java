/*
 * Labels the mount options bytes handled by MountOptionsCommand as type MOUNT_OPTIONS_INFO.
 */
package ble.command;

public class MountOptionsInfoCommand extends MountOptionsCommand implements Command {

    public MountOptionsInfoCommand(byte[] bytes) {
        super(bytes);
    }

    @Override
    public CommandType getType() {
        return CommandType.MOUNT_OPTIONS_INFO;
    }
}
