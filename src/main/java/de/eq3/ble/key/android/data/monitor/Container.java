/*
 * Pairs a loaded value with the origin of the change that caused the load; null data means not
 * found.
 */
package de.eq3.ble.key.android.data.monitor;

import de.eq3.ble.key.android.data.model.Origin;

class Container<Data> {
	private final Data data;
	private final Origin origin;

	public Container(Data data, Origin origin) {
		this.data = data;
		this.origin = origin;
	}

	public Data getData() {
		return data;
	}

	public Origin getOrigin() {
		return origin;
	}
}
