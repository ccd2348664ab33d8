/*
 * Decodes a status body of at least 6 bytes. The user, status and lock flag bytes are kept raw,
 * and the next three bytes are read unsigned. The boolean getters each test one bit.
 * getUserRightType and getLockStatus pass masked fields to the enums' getByValue lookups.
 */
package ble.command;

import de.eq3.ble.key.android.data.model.keyble.LockStatus;
import de.eq3.ble.key.android.data.model.keyble.UserRightType;

public class StatusInfo extends RawCommand implements Command
{
	final private byte userFlags;
	final private byte statusFlags;
	final private byte lockFlags;
	final private int firstValue;
	final private int bootloaderVersion;
	final private int applicationVersion;
	
	
	@Override
	public CommandType getType()
	{
		return CommandType.STATUS_INFO;
	}

	
	
	public boolean isControllable()
	{
		return ((userFlags & 0x40) != 0);
	}
	
	
	public boolean isLowBat()
	{
		// The byte is sign-extended before masking, but bit 7 still tests correctly: 0x80 becomes
		// 0xFFFFFF80, and ANDing it with 0x80 leaves 0x80.
		return ((statusFlags & 0x00000080) != 0);
	}


	public boolean isPairingEnabled()
	{
		return ((statusFlags & 0x00000001) != 0);
	}


	public boolean isSystemTimeInvalid()
	{
		return ((statusFlags & 0x00000010) != 0);
	}


	public boolean isAutoRelockByProgActive()
	{
		return ((lockFlags & 0x00000020) != 0);
	}


	public boolean isUnlockReady()
	{
		return ((lockFlags & 0x00000008) != 0);
	}


	public boolean isAutoRelockActive()
	{
		return ((lockFlags & 0x00000010) != 0);
	}
	
	
	public UserRightType getUserRightType()
	{
		// Bits 4-5 of the user flags: a flag byte of 0x20 gives (0x20 & 0x30) >> 4 = 2.
		return UserRightType.getByValue((userFlags & 0x00000030) >> 4);
	}
	
	
	public LockStatus getLockStatus()
	{
		// Low 3 bits of the lock flags: 0x2A gives 2.
		return LockStatus.getByValue(lockFlags & 0x00000007);
	}


	public int getBootloaderVersion()
	{
		return bootloaderVersion;
	}


	public int getApplicationVersion()
	{
		return applicationVersion;
	}


	public StatusInfo(final byte[] data)
	{
		super(data);
		this.userFlags = data[0];
		this.statusFlags = data[1];
		this.lockFlags = data[2];
		this.firstValue = (((int)data[3]) & 0xFF);
		this.bootloaderVersion = (((int)data[4]) & 0xFF);
		this.applicationVersion = (((int)data[5]) & 0xFF);
	}
	
}
