/*
 * Builds or parses a 21-byte user name body: byte 0 is the user id and bytes 1-20 a UTF-8 name,
 * left zero-padded when shorter. The parser trims the decoded name.
 */
package ble.command;

import java.nio.charset.Charset;

public class UserNameSet extends RawCommand implements Command {

	public UserNameSet(int userId, String userName) {
		super(new byte[21]);

		this.userId = userId;
		data[0] = (byte) (userId & 0x00FF);

		if (userName.length() > 20) {
			userName = userName.substring(0, 20);
		}

		// Multi-byte characters can push 20 characters past 20 bytes, so characters are dropped
		// from the end until the name fits; twenty 2-byte letters shrink to 10.
		while (userName.getBytes(charset).length > 20) {
			userName = userName.substring(0, userName.length() - 1);
		}

		this.userName = userName;

		byte[] userNameArray = userName.getBytes(charset);
		System.arraycopy(userNameArray, 0, data, 1, userNameArray.length);
	}

	@Override
	public CommandType getType() {
		return CommandType.USER_NAME_SET;
	}

	public UserNameSet(final byte[] data) {
		super(data);

		userId = data[0];
		byte[] userNameArray = new byte[data.length - 1];
		System.arraycopy(data, 1, userNameArray, 0, userNameArray.length);

		userName = new String(userNameArray, charset).trim();
	}

	private final int userId;
	private final String userName;

	private static final Charset charset = Charset.forName("UTF-8");
}
