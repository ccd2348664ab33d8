/*
 * Decodes a log page: byte 0 is a status, followed by entries of 7 bytes each. Parsing stops when
 * the bytes run out, after the tenth entry, or at an entry whose action byte is 0xFF. Each entry
 * yields a timestamp, user info, a user number, an action and an execution result. complete
 * records whether the log ended on this page.
 */
package ble.command;

import de.eq3.ble.key.android.data.model.keyble.LogAction;
import de.eq3.ble.key.android.data.model.keyble.LogEntry;
import de.eq3.ble.key.android.data.model.keyble.LogExecution;
import de.eq3.ble.key.android.data.model.keyble.LogUserInfo;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class LogInfoCommand extends RawCommand implements Command {

    private final int status;
    private final List<LogEntry> entries;
    private final boolean complete;

    public LogInfoCommand(byte[] bytes) {
        super(bytes);
        status = bytes.length > 0 ? bytes[0] : 0;
        boolean endReached = false;
        entries = new ArrayList<LogEntry>();

        int offset = 1;
        // Each round needs 7 whole bytes; e.g. 15 bytes give entries at offsets 1 and 8, and
        // offset 15 stops because 22 > 15, so trailing partial bytes are ignored.
        for (int i = 0; i < 10 && offset + 7 <= bytes.length; ++i) {
            int year = 2000 + (bytes[offset] & 0xff);
            int month = bytes[offset + 1] & 0xff;
            int day = bytes[offset + 2] & 0xff;
            int hour = bytes[offset + 3] & 0xff;
            int minute = bytes[offset + 4] & 0xff;


            // Hour and minute both 0xFF mean no timestamp and give a null date; the month is
            // 1-based in the data but 0-based in GregorianCalendar.
            GregorianCalendar date = (minute == 0xFF && hour == 0xFF) ? null : new GregorianCalendar(year, month - 1, day, hour, minute);
            // Byte 5 packs user info in its high nibble and the user number in its low nibble.
            LogUserInfo logUserInfo = LogUserInfo.getByValue(bytes[offset + 5] >> 4 & 0xF);
            int user = bytes[offset + 5] & 0xF;
            if ((bytes[offset + 6] & 0xff) == 0xff) {
                // 0xFF marks the end of the log
                endReached = true;
                break;
            }
            // Byte 6 holds the action in bits 4 to 6 and the execution result in bits 0 and 1; the
            // masks also drop the sign extension from the shift.
            LogAction action = LogAction.getByValue(bytes[offset + 6] >> 4 & 7);
            LogExecution logExecution = LogExecution.getByValue(bytes[offset + 6] & 3);
            entries.add(new LogEntry(date, logUserInfo, user, action, logExecution));

            offset += 7;
        }
        // Either the end marker or that status value marks the log as finished.
        complete = endReached || status == 0x09;
    }

    @Override
    public CommandType getType() {
        return CommandType.LOG_INFO;
    }

    public List<LogEntry> getEntries() {
        return entries;
    }

    public int getStatus() {
        return status;
    }

    public boolean isComplete() {
        return complete;
    }
}
