/*
 * Enumerates the four tone values, Info, Success, Warning and Error, used by
 * NearbyBindingResultStatus.
 */
package run.lucy.app.ui.device

enum class NearbyBindingResultTone { Info, Success, Warning, Error }
