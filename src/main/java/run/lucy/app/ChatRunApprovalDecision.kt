package run.lucy.app

internal enum class ChatRunApprovalDecision { Approved, Denied }
