/*
 * Builds or parses a 29-byte pairing request. Byte 0 is the key index and the secret starts at
 * byte 1. Bytes 23-24 hold a big-endian sequence and bytes 25-28 a 4-byte token. The parser finds
 * the sequence and token by counting from the end of the body.
 */
package ble.command;

public class PairingRequest extends RawCommand implements Command
{
	public PairingRequest(final int keyIndex, final byte[] secret, int sequence, final byte[] token)
	{
		super(new byte[29]);
		
		this.keyIndex = keyIndex;
		this.data[0] = (byte)(keyIndex & 0xFF);
		
		this.secret = secret;
		System.arraycopy(secret, 0, data, 1, secret.length);

		this.sequence = sequence;
		// High byte first: sequence 0x0102 puts 0x01 at 23 and 0x02 at 24, and only the low 16
		// bits are kept.
		data[23] = (byte)((sequence >> 8) & 0xFF);
		data[24] = (byte)(sequence & 0xFF);

		this.token = token;
		System.arraycopy(token, 0, data, 25, token.length);
	}


	@Override
	public CommandType getType()
	{
		return CommandType.PAIRING_REQUEST;
	}
	
		
	
	public PairingRequest(final byte[] data)
	{
		super(data);
		
		// Read without masking, so a byte of 0x80 gives -128.
		this.keyIndex = data[0];

		this.secret = new byte[16];
		System.arraycopy(data, 1, secret, 0, 16);

		this.token = new byte[4];
		
		// Sequence is stored big-endian: high byte first
		this.sequence = (((((int)data[data.length - 6]) & 0xFF) << 8) | (((int)data[data.length - 5]) & 0xFF));

		// For a 29-byte body, length - 4 is 25, matching where the builder wrote the token.
		System.arraycopy(data, data.length - 4, token, 0, 4);
	}
	
	
	
	final private int keyIndex;
	final private byte[] secret;
	final private byte[] token;
	final private int sequence;
}
