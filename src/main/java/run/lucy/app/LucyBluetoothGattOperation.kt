/*
 * Describes GATT requests as a closed set: a read, a write that carries its payload and a callback
 * to run if it cannot start, and a notification toggle.
 */
package run.lucy.app

import android.bluetooth.BluetoothGattCharacteristic

internal sealed class LucyBluetoothGattOperation {
    data class Read(val characteristic: BluetoothGattCharacteristic) : LucyBluetoothGattOperation()

    data class Write(
        val characteristic: BluetoothGattCharacteristic,
        val payload: ByteArray,
        val onStartFailure: () -> Unit,
    ) : LucyBluetoothGattOperation()

    data class EnableNotification(
        val characteristic: BluetoothGattCharacteristic,
        val enabled: Boolean,
    ) : LucyBluetoothGattOperation()
}
