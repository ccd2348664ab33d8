/*
 * A scan that can be started, stopped and given device-found listeners.
 */
package ble.scan;

public interface Scanner {

	void start();
	void stop();
	void addListener(DeviceFoundListener listener);
}
