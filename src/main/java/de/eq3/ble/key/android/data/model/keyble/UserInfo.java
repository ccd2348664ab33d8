/*
 * Immutable description of one user entry: its number, name, assigned right level and whether the
 * entry is marked deleted. All values are set once in the constructor and only read afterwards.
 */
package de.eq3.ble.key.android.data.model.keyble;

public class UserInfo {

	private final boolean deleted;
	private final UserRightType userRightType;
	private final int userNumber;
	private final String userName;

	public UserInfo(boolean deleted, UserRightType userRightType, int userNumber, String userName) {
		this.deleted = deleted;
		this.userRightType = userRightType;
		this.userNumber = userNumber;
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public int getUserNumber() {
		return userNumber;
	}

	public UserRightType getUserRightType() {
		return userRightType;
	}

	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * Debug text listing all four fields, with the user name in single quotes.
	 */
	@Override
	public String toString() {
		return "UserInfo{" +
				"deleted=" + deleted +
				", userRightType=" + userRightType +
				", userNumber=" + userNumber +
				", userName='" + userName + '\'' +
				'}';
	}
}
