/*
 * Outcome chosen for a chat run approval: approved or denied.
 */
package run.lucy.app

enum class ChatRunApprovalDecision { Approved, Denied }
