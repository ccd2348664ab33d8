/*
 * Callback that FrameAssembler calls with each completed frame after FrameParser and
 * SecureChannel.decrypt.
 */
package R;

import ble.command.Command;

public interface FrameListener {
    void onFrameReceived(Command command);
}
