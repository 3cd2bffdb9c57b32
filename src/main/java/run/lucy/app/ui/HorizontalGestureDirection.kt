/*
 * Sign multipliers for the expected horizontal drag direction; null accepts either direction.
 */
package run.lucy.app.ui

internal enum class HorizontalGestureDirection(
    val sign: Int?,
) {
    Left(sign = -1),
    Right(sign = 1),
    Any(sign = null),
}
