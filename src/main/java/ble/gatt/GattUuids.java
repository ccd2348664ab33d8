package ble.gatt;

import java.util.UUID;

public interface GattUuids {

	final UUID SBML_UUID_SERVICE = UUID.fromString("3aee5da0-15db-11e6-a29b-0002a5d5c51b");
	final UUID SBML_UUID_CHARACT_RX = UUID.fromString("43639680-15db-11e6-9b99-0002a5d5c51b");
	final UUID SBML_UUID_CHARACT_TX = UUID.fromString("58e06900-15d8-11e6-b737-0002a5d5c51b");
	/**
	 * Standard Bluetooth 16-bit descriptor 0x2902 on the base UUID. Writing it switches a
	 * characteristic's notifications or indications on or off.
	 */
	final UUID SBML_UUID_DESCRIPTOR_DFU_TX = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	final UUID GATT_UUID_SERVICE = UUID.fromString("3f623280-15db-11e6-afc6-0002a5d5c51b");
	final UUID GATT_UUID_CHARACT_RX = UUID.fromString("4747fca0-15db-11e6-9dd6-0002a5d5c51b");

	final UUID DFU_UUID_SERVICE = UUID.fromString("359d4820-15db-11e6-82bd-0002a5d5c51b");
	final UUID DFU_UUID_CHARACT_TRIGGER = UUID.fromString("3141dd40-15db-11e6-a24b-0002a5d5c51b");
}
