/*
 * Names a fixed set of fourteen device pages as enum constants.
 */
package run.lucy.app.ui.device

internal enum class DevicePage { Home, Claim, LucyPiBinding, AiNpcBinding, ManualInstallBinding, CephalonHermesBinding, Conversation, ImService, Connectivity, Detail, Apps, BluetoothTerminal, RemoteTerminal, Album }
