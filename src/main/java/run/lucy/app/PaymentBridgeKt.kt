/*
 * Fixes the JVM class name for this file and defines its log tag.
 */
@file:JvmName("PaymentBridgeKt")

package run.lucy.app

private const val TAG = "PaymentBridge"
