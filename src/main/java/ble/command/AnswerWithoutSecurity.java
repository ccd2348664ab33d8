/*
 * Answer typed ANSWER_WITHOUT_SECURITY; its flag checks all come from AnswerCommand.
 */
package ble.command;

public class AnswerWithoutSecurity extends AnswerCommand implements Command
{
	@Override
	public CommandType getType()
	{
		return CommandType.ANSWER_WITHOUT_SECURITY;
	}
	
	
	public AnswerWithoutSecurity(final byte[] data)
	{
		super(data);
	}

}
