/*
 * Splits a body into 21-byte user records, each a flag byte followed by a 20-byte UTF-8 name, and
 * collects them in order as UserInfo objects.
 */
package ble.command;

import de.eq3.ble.key.android.data.model.keyble.UserInfo;
import de.eq3.ble.key.android.data.model.keyble.UserRightType;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class UserListInfo extends RawCommand implements Command {

	@Override
	public CommandType getType() {
		return CommandType.USER_LIST_INFO;
	}

	public UserListInfo(byte[] data) {
		super(data);

		// Runs while i < length - 20, so a trailing record shorter than 21 bytes is skipped. With
		// 42 bytes, i takes 0, then 21, and stops at 42.
		for (int i = 0; i < data.length - 20;) {
			byte userFlags = this.data[i];
			boolean deleted = (userFlags & 0x40) != 0;
			UserRightType userRightType = UserRightType.getByValue((userFlags & 0x00000030) >> 4);
			int userId = data[i] & 0x0F;

			byte[] nameData = new byte[20];
			// The pre-increment moves i past the flag byte before copying, and adding 20 then
			// lands on the next record's flag byte.
			System.arraycopy(data, ++i, nameData, 0, 20);
			i += 20;

			String userName = new String(nameData, charset).trim();

			userInfos.add(new UserInfo(deleted, userRightType, userId, userName));
		}
	}

	public List<UserInfo> getUserInfos() {
		return userInfos;
	}

	@Override
	public String toString() {
		return "UserListInfoCommand{" + "userInfos=" + userInfos + '}';
	}

	private final List<UserInfo> userInfos = new ArrayList<>(8);

	private static final Charset charset = Charset.forName("UTF-8");
}
