/*
 * Feeds hand-built bodies to FrameParser.create and checks the decoded commands: status info, the
 * user list, the weekly user program and the log. Each test sets only the bytes it needs in a
 * zero-filled array. The zero remainder is part of what is checked, as padding, unused slots or
 * default states.
 */
package ble.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.eq3.ble.key.android.data.model.keyble.DayOfWeek;
import de.eq3.ble.key.android.data.model.keyble.LockStatus;
import de.eq3.ble.key.android.data.model.keyble.LogAction;
import de.eq3.ble.key.android.data.model.keyble.LogEntry;
import de.eq3.ble.key.android.data.model.keyble.LogExecution;
import de.eq3.ble.key.android.data.model.keyble.LogUserInfo;
import de.eq3.ble.key.android.data.model.keyble.UserInfo;
import de.eq3.ble.key.android.data.model.keyble.UserProgDay;
import de.eq3.ble.key.android.data.model.keyble.UserRightType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FrameParserTest {

    @Test
    public void statusInfoGivesRightsLockStatusAndVersions() {
        // The two version numbers equal the body's fifth and sixth bytes, 0x12 and 0x17.
        StatusInfo info = (StatusInfo) FrameParser.create(CommandType.STATUS_INFO,
                new byte[] {0x71, 0x00, 0x0B, 0x00, 0x12, 0x17, 0, 0});

        assertTrue(info.isControllable());
        assertEquals(UserRightType.MASTER_RIGHTS, info.getUserRightType());
        assertEquals(LockStatus.LOCKED, info.getLockStatus());
        assertTrue(info.isUnlockReady());
        assertEquals(0x12, info.getBootloaderVersion());
        assertEquals(0x17, info.getApplicationVersion());
    }

    @Test
    public void userListInfoGivesOneUserPerEntryAndIgnoresPadding() {
        // Two user entries 21 bytes apart, at 0 and 21, fill 42 bytes. The last two bytes are
        // padding and must not produce a third user.
        byte[] body = new byte[44];
        body[0] = 0x32;
        System.arraycopy("Anna".getBytes(), 0, body, 1, 4);
        body[21] = 0x45;
        System.arraycopy("Ben".getBytes(), 0, body, 22, 3);

        List<UserInfo> users = ((UserListInfo) FrameParser.create(CommandType.USER_LIST_INFO, body)).getUserInfos();

        assertEquals(2, users.size());
        assertEquals(2, users.get(0).getUserNumber());
        // The name is read from the bytes after the entry's first byte and ends at the zero fill,
        // so no trailing zeros appear.
        assertEquals("Anna", users.get(0).getUserName());
        assertEquals(UserRightType.MASTER_RIGHTS, users.get(0).getUserRightType());
        assertFalse(users.get(0).isDeleted());
        assertEquals(5, users.get(1).getUserNumber());
        assertTrue(users.get(1).isDeleted());
    }

    @Test
    public void userProgInfoGivesSevenDaysInWireOrder() {
        // 71 bytes carry all seven days; only Tuesday's fields, from index 11, are set.
        byte[] body = new byte[71];
        // Tuesday: starts locked, open 08:00 (96 steps of 5 min) to 12:00 (144)
        body[11] = 1;
        body[12] = (byte) 0x86;
        body[13] = 0x00;
        body[14] = (byte) 0x90;

        Map<DayOfWeek, UserProgDay> week = ((UserProgInfo) FrameParser.create(CommandType.USER_PROG_INFO, body)).getProgByDay();

        assertEquals(7, week.size());
        // Every weekday is present even with all-zero bytes, and Monday's zeros give a false start
        // state.
        assertFalse(week.get(DayOfWeek.MONDAY).isStartState());
        UserProgDay tuesday = week.get(DayOfWeek.TUESDAY);
        assertTrue(tuesday.isStartState());
        assertTrue(tuesday.getTimes()[0].isState());
        // Times are compared in minutes after midnight, so the parser turns the wire steps into
        // minutes: 8 * 60 is 480.
        assertEquals(8 * 60, tuesday.getTimes()[0].getTimeOfDay());
        assertFalse(tuesday.getTimes()[1].isState());
        assertEquals(12 * 60, tuesday.getTimes()[1].getTimeOfDay());
        // A third time slot exists but is marked unused.
        assertFalse(tuesday.getTimes()[2].isTimeUsed());
        // Tuesday is bit 1 of the day mask, value 2.
        assertEquals(1 << 1, DayOfWeek.TUESDAY.getSetValue());
    }

    @Test
    public void logInfoGivesEntriesUntilTheEndMark() {
        // The body starts with a zero byte, followed by seven-byte entries at index 1 and index 8.
        byte[] body = new byte[29];
        body[0] = 0;
        byte[] first = {26, 12, 15, 9, 30, 0x42, 0x01};
        byte[] second = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x10, 0x22};
        System.arraycopy(first, 0, body, 1, 7);
        System.arraycopy(second, 0, body, 8, 7);
        body[21] = (byte) 0xFF;

        LogInfoCommand log = (LogInfoCommand) FrameParser.create(CommandType.LOG_INFO, body);

        // The log counts as complete, and parsing stops after two entries.
        assertTrue(log.isComplete());
        List<LogEntry> entries = log.getEntries();
        assertEquals(2, entries.size());
        LogEntry entry = entries.get(0);
        assertEquals(2026, entry.getDate().get(Calendar.YEAR));
        assertEquals(Calendar.DECEMBER, entry.getDate().get(Calendar.MONTH));
        assertEquals(9, entry.getDate().get(Calendar.HOUR_OF_DAY));
        // The user is given by number, and the first entry's action and result are read as a
        // refused lock.
        assertEquals(LogUserInfo.SEE_USER_NUMBER, entry.getUserInfo());
        assertEquals(2, entry.getUserNumber());
        assertEquals(LogAction.LOCK, entry.getAction());
        assertEquals(LogExecution.REFUSED, entry.getExecution());
        // An all-0xFF date field gives no date at all, while the action and result are still read.
        assertNull(entries.get(1).getDate());
        assertEquals(LogAction.OPEN, entries.get(1).getAction());
        assertEquals(LogExecution.FAILED, entries.get(1).getExecution());
    }
}
