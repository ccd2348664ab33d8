/*
 * Wraps a status-changed notification body unparsed and tags it STATUS_CHANGED_NOTIFICATION.
 */
package ble.command;

public class StatusChangedNotification extends RawCommand implements Command
{
	
	@Override
	public CommandType getType()
	{
		return CommandType.STATUS_CHANGED_NOTIFICATION;
	}
	
		
	public StatusChangedNotification(final byte[] data)
	{
		super(data);
	}
}
