/*
 * Loads the raw firmware_image resource once, splits it into chunks of at most 20 bytes and runs
 * each chunk through a CRC32 as it loads, so getCrc covers the whole image. nextChunk then hands
 * the chunks out in order. The position drives getProgress and isDone, and state holds whichever
 * FlashStep the caller last set.
 */
package firmware.update;

import res.R;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class FirmwareImage {

	private final Crc32Calculator crc = new Crc32Calculator();
	private final List<byte[]> chunks = new ArrayList<>();
	private final short size;
	private int position = 0;
	private FlashStep state = FlashStep.UNKNOWN;

	public int getCrc() {
		return crc.getValue();
	}

	public int getPosition() {
		return position;
	}

	public short getSize() {
		return size;
	}

	public FirmwareImage(Context context) throws IOException {
		InputStream fileStream = null;
		try {
			fileStream = context.getResources().openRawResource(R.raw.firmware_image);
			int inputSize = fileStream.available();
			size = (short) inputSize;
			BufferedInputStream buffer = new BufferedInputStream(fileStream);
			int offset = 0;
			while (offset < inputSize) {
				// the image is split into chunks of at most 20 bytes
				int blockLength = (offset + 20 > inputSize)
					? inputSize - offset
					: 20;
				// For a 45-byte image, the offsets 0, 20 and 40 give chunk lengths of 20, 20 and
				// 5, and the offset ends at 45.
				byte[] block = new byte[blockLength];
				buffer.read(block, 0,blockLength);
				crc.update(block, block.length);
				chunks.add(block);
				offset += blockLength;
			}
		} finally {
			if (fileStream != null) {
				fileStream.close();
			}
		}
	}

	public byte[] nextChunk() {
		// Call only while isDone is false; past the end, get throws IndexOutOfBoundsException.
		return chunks.get(position++);
	}

	public double getProgress() {
		// After 1 of 4 chunks this gives 25.0.
		return (100.0D*position)/chunks.size();
	}

	public FlashStep getState() {
		return state;
	}

	public boolean isDone() {
		return position==chunks.size();
	}

	public void setState(FlashStep state) {
		this.state = state;
	}
}
