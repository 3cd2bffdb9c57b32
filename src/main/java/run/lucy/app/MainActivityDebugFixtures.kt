/*
 * Extension hooks for loading debug fixtures on MainActivity; each one here returns Unit and does
 * nothing.
 */
package run.lucy.app

fun MainActivity.loadDebugAssistantTerminalErrorFixture() = Unit

fun MainActivity.loadDebugAssistantAttachmentFixture() = Unit

fun MainActivity.loadDebugAssistantExecutionDetailFixture() = Unit

fun MainActivity.loadDebugComposerStateFixture() = Unit

fun MainActivity.loadDebugAssistantEmptyTextFixture() = Unit

fun MainActivity.loadDebugPendingAttachmentFixture() = Unit
