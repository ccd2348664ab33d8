/*
 * Contract for a command: a type tag plus its raw body bytes.
 */
package ble.command;

public interface Command {

	CommandType getType();
	byte [] getBytes();

}
