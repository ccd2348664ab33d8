/*
 * Loads the bootloader_data records once through FirmwareUtils.readChunks and returns them in
 * order as BootloaderData, with percent progress and a done check.
 */
package firmware.update;

import res.R;

import ble.command.BootloaderData;

import android.content.Context;

import java.io.IOException;
import java.util.List;

public class MessageReader {

	private final List<byte[]> messages;
	private int position;

	public MessageReader(Context context) throws IOException {
		messages = FirmwareUtils.readChunks(context, R.raw.bootloader_data);
		position = 0;
	}

	public BootloaderData nextMessage() {
		// Call only while isDone is false.
		return new BootloaderData(messages.get(position++));
	}

	public double getProgress() {
		return (100.0D*position)/messages.size();
	}

	public boolean isDone() {
		return position==messages.size();
	}
}
