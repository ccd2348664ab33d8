package firmware.update;

/**
 * Incremental CRC-32 with polynomial 0x04C11DB7. Bytes are bit-reflected and fed MSB-first, and
 * the register is reflected and inverted when read.
 */
public class Crc32Calculator {

	// Crc32 Polynomial
	private final static int Poly = 0x4c11db7;

	// Current CRC32 State
	private int crc = 0xffffffff;

    /**
     * Reverses the bits of b. Only iBits number of bits of b are reversed.
     *
     * @param b Byte to reverse.
     * @param iBits Number of bits reversed.
     * @return The bit-reversed number.
     */
    private int reverseBits(int b, int iBits) {
        int rev = 0x00;
        int i;

        for(i = 0; i < iBits; i++) {
            // Bit i of b moves to bit iBits-1-i. For example, reverseBits(0x01, 8) is 0x80.
            if ((b & 0x01) == 0x01)
                rev |= 1 << (iBits - 1 - i);

            b >>= 1;
        }

        return rev;
    }


	private int reverseByte(int p) {
		return reverseBits(p, 8);
	}

    private int reverseWord(int p) {
        return reverseBits(p, 32);
    }

    /**
     * Get the current CRC32 value.
     *
     * @return Current CRC32 value.
     */
    public int getValue() {
        // Works on a copy of the register, so it can be read at any point without changing later
        // updates.
        return ~reverseWord(this.crc);
    }

	/**
	 * Only the first length bytes of data are used. length must not exceed data.length.
	 */
	public void update(byte[] data, int length) {
		for (int m = 0; m < length; m++) {
			// data[m] is sign-extended, but reverseBits(..., 8) reads only its low 8 bits.
			crc ^= (reverseByte(data[m]) << 24);
		    for (int z = 8;  z > 0;  z--) {
		        if ((crc & 0x80000000) == 0) {
		            crc <<= 1;
		        } else {
		            crc = (crc << 1) ^ Poly;
		        }
		     }
		}
	}
}
