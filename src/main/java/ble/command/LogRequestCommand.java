package ble.command;

public class LogRequestCommand extends RawCommand implements Command {

    private final int value;

    public LogRequestCommand(int value) {
        super(new byte[1]);
        data[0] = (byte) value;
        this.value = value;
    }

    @Override
    public CommandType getType() {
        return CommandType.LOG_REQUEST;
    }

    public LogRequestCommand(byte[] bytes) {
        super(bytes);
        value = bytes[0];
    }
}
