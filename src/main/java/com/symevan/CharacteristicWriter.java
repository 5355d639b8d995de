/*
 * Writes a hex string to one GATT characteristic through GattConnector, splitting it into writes
 * of at most chunkSize bytes. It sleeps delayMillis before the first write and after every full
 * chunk, pacing writes by time rather than by write callbacks.
 */
package com.symevan;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGattCharacteristic;

import com.symevan.utils.StringUtils;

/**
 * Escreve valores em GATT's characteristics.
 */
public final class CharacteristicWriter {

	public CharacteristicWriter(final GattConnector gattManager,
			final BluetoothGattCharacteristic characteristic) {
		this.gattManager = gattManager;
		this.characteristic = characteristic;
	}

	/**
	 * @return false when a write failed or was interrupted
	 */
	@SuppressLint("NewApi")
	public final boolean writeHex(final String dataStr) {
		try {
			if (dataStr != null) {
				Thread.sleep(this.delayMillis);
				final byte[] data = StringUtils.convertHexToBytes(dataStr);
				final int len = data.length;

				// With a chunk size of 20, 45 bytes give steps 2: two 20-byte writes from offsets
				// 0 and 20, then a 5-byte write from offset 40.
				if (len <= this.chunkSize) {
					// fits in a single write
					this.characteristic.setValue(data);
					this.gattManager.writeCharacteristic(this.characteristic);
				} else {
					final byte[] pace = new byte[this.chunkSize];
					final int steps = len / this.chunkSize;
					for (int i = 0; i < steps; i++) {
						System.arraycopy(data, i * this.chunkSize, pace, 0,
								this.chunkSize);
						this.characteristic.setValue(pace);
						this.gattManager
								.writeCharacteristic(this.characteristic);
						Thread.sleep(this.delayMillis);
					}
					if (len % this.chunkSize != 0) {
						final byte[] modRem = new byte[len % this.chunkSize];
						System.arraycopy(data, steps * this.chunkSize, modRem,
								0, len % this.chunkSize);
						this.characteristic.setValue(modRem);
						this.gattManager
								.writeCharacteristic(this.characteristic);
					}

				}
			}
			// Also reached when dataStr is null, which writes nothing.
			return true;
		} catch (final InterruptedException e) {
			// Restores the interrupt flag so the caller can see it, and the method then returns
			// false.
			Thread.currentThread().interrupt();
		} catch (final Exception e) {
			System.out.println("Write data fail! " + e.getMessage());
		}
		return false;
	}

	private GattConnector  gattManager;
	private BluetoothGattCharacteristic characteristic;
	private int chunkSize  = 20;
	private int delayMillis = 15;
}
