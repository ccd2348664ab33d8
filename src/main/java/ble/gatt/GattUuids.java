package ble.gatt;

import java.util.UUID;

public interface GattUuids {

	/**
	 * Command service: the app writes its fragments to the write characteristic (the lock's RX)
	 * and the lock notifies its fragments on the notify characteristic (the lock's TX).
	 */
	final UUID commandServiceUuid = UUID.fromString("3aee5da0-15db-11e6-a29b-0002a5d5c51b");
	final UUID commandWriteUuid = UUID.fromString("43639680-15db-11e6-9b99-0002a5d5c51b");
	final UUID commandNotifyUuid = UUID.fromString("58e06900-15d8-11e6-b737-0002a5d5c51b");
	/**
	 * Standard Bluetooth 16-bit descriptor 0x2902 on the base UUID. Writing it switches a
	 * characteristic's notifications or indications on or off.
	 */
	final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	final UUID GATT_UUID_SERVICE = UUID.fromString("3f623280-15db-11e6-afc6-0002a5d5c51b");
	final UUID GATT_UUID_CHARACT_RX = UUID.fromString("4747fca0-15db-11e6-9dd6-0002a5d5c51b");

	/**
	 * BLE chip upgrade service: commands go to the control characteristic (answered by
	 * indications), image chunks to the data characteristic; the version characteristic holds the
	 * chip's major and minor version at bytes 2 and 3.
	 */
	final UUID upgradeServiceUuid = UUID.fromString("359d4820-15db-11e6-82bd-0002a5d5c51b");
	final UUID upgradeControlUuid = UUID.fromString("3141dd40-15db-11e6-a24b-0002a5d5c51b");
	final UUID upgradeDataUuid = UUID.fromString("af37f3f6-4830-461f-8053-cf5f1237cc30");
	final UUID versionUuid = UUID.fromString("bdc8f566-80e9-44cc-9d30-c17c3baff46f");
}
