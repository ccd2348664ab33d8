package ble.command;

public class GenericCommand extends RawCommand implements Command
{
	public GenericCommand(final CommandType commandType, final byte[] data)
	{
		super(data);
		this.type = commandType;

		// Layout: payload, a 2-byte security counter, then a 4-byte signature, so at least 6 bytes.
		// A 10-byte body gives payload 0-3, counter 4-5, signature 6-9.
		this.payload = new byte[data.length - 6];
		this.signature = new byte[4];

		System.arraycopy(data, 0, this.payload, 0, this.payload.length);

		// The counter is stored big-endian: high byte first
		this.securityCounter = ((int)(data[data.length-6] & 0x000000FF) << 8) | ((int)(data[data.length-5] & 0x000000FF));
		System.arraycopy(data, data.length - 4, this.signature, 0, 4);
	}
	
	
	
	@Override
	public CommandType getType()
	{
		return type;
	}

	
	
	public byte[] getPayload()
	{
		return payload;
	}
	
	
	
	public byte[] getSignature()
	{
		return signature;
	}
	
	
	
	public int getSecurityCounter()
	{
		return securityCounter;
	}	
	
	

	public GenericCommand(final CommandType type, final byte[] payload, final int securityCounter, final byte[] securitySignature)
	{
		// Payload, two counter bytes, then the signature. Only the counter's low 16 bits are
		// kept.
		super(new byte[payload.length + 2 + securitySignature.length]);
		
		this.type = type;
		
		this.payload = payload;
		System.arraycopy(payload, 0, this.data, 0, payload.length);
		int offset = payload.length;

		this.securityCounter = securityCounter;
		
		this.data[offset] = (byte)((securityCounter >> 8) & 0x000000FF);
		this.data[offset + 1] = (byte)((securityCounter) & 0x000000FF);
		
		this.signature = securitySignature;
		System.arraycopy(securitySignature, 0, this.data, offset + 2, securitySignature.length);
	}
	
	
	
	final private CommandType type;
	final private byte[] payload;
	final private byte[] signature;
	final private int securityCounter;
}
