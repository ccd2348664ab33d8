/*
 * Carries one byte that asks for a page of the log, keeping the page number both in the payload
 * and in a field.
 */
package ble.command;

public class LogRequestCommand extends RawCommand implements Command {

    private final int page;

    public LogRequestCommand(int page) {
        super(new byte[1]);
        // The page is truncated to a byte, e.g. 300 becomes 44.
        data[0] = (byte) page;
        this.page = page;
    }

    @Override
    public CommandType getType() {
        return CommandType.LOG_REQUEST;
    }

    public LogRequestCommand(byte[] bytes) {
        super(bytes);
        page = bytes[0];
    }
}
