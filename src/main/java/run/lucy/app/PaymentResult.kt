/*
 * Payment outcome: an order id on success, a message on failure, or cancellation.
 */
package run.lucy.app

sealed class PaymentResult {
    data class Success(val orderId: String) : PaymentResult()
    data class Failed(val message: String) : PaymentResult()
    data object Cancelled : PaymentResult()
}
