/*
 * Parses one user entry. The flag byte at index 0 yields the deleted state, right type and id.
 * Every remaining byte is decoded as UTF-8 into the name. The result is stored as a UserInfo built
 * in the constructor.
 */
package ble.command;

import de.eq3.ble.key.android.data.model.keyble.UserInfo;
import de.eq3.ble.key.android.data.model.keyble.UserRightType;

import java.nio.charset.Charset;

public class UserInfoCommand extends RawCommand implements Command {

	private final UserInfo userInfo;

	@Override
	public CommandType getType() {
		return CommandType.USER_INFO;
	}

	public UserInfoCommand(byte[] data) {
		super(data);

		byte userFlags = data[0];			
		// Flag byte: bit 6 marks a deleted user, bits 4-5 the right type, bits 0-3 the user id.
		boolean deleted = (userFlags & 0x40) != 0;
		UserRightType userRightType = UserRightType.getByValue((userFlags & 0x00000030) >> 4);
		// Bits 0-3 hold the id, so a flag byte of 0x65 gives id 5.
		int userId = data[0] & 0x0F;

		byte[] nameData = new byte[data.length - 1];
		System.arraycopy(data, 1, nameData, 0, nameData.length);

		// trim strips leading and trailing characters up to U+0020, including zero bytes, so a
		// zero-padded name comes back without its padding.
		String userName = new String(nameData, charset).trim();

		userInfo = new UserInfo(deleted, userRightType, userId, userName);
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	@Override
	public String toString() {
		return "UserInfoCommand{" + "userInfo=" + userInfo + '}';
	}

	private static final Charset charset = Charset.forName("UTF-8");
}
