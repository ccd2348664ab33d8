/*
 * Answer typed ANSWER_WITH_SECURITY; its flag checks all come from AnswerCommand.
 */
package ble.command;

public class AnswerWithSecurity extends AnswerCommand implements Command
{	
	@Override
	public CommandType getType()
	{
		return CommandType.ANSWER_WITH_SECURITY;
	}
	
	
	public AnswerWithSecurity(final byte[] data)
	{
		super(data);
	}
	

}
