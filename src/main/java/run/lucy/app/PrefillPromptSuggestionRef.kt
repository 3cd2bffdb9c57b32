/*
 * Adapts prefillPromptSuggestionFromShell into a function of ChatPromptSuggestionItem bound to one
 * MainActivity, so a suggestion chosen elsewhere reaches that function unchanged; the base
 * reference records arity 1 and the matching JVM signature.
 */
package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl
import run.lucy.app.ui.chat.ChatPromptSuggestionItem

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class PrefillPromptSuggestionRef(
    activity: MainActivity,
) : FunctionReferenceImpl(
    1,
    activity,
    Class.forName("run.lucy.app.MainActivityChatActionsKt"),
    "prefillPromptSuggestionFromShell",
    "prefillPromptSuggestionFromShell(Lrun/lucy/app/MainActivity;Lrun/lucy/app/ui/chat/ChatPromptSuggestionItem;)V",
    1,
),
    (ChatPromptSuggestionItem) -> Unit {
    override fun invoke(suggestion: ChatPromptSuggestionItem) {
        (receiver as MainActivity).prefillPromptSuggestionFromShell(suggestion)
    }
}
