/*
 * Binds selectChatMarkdownRenderStyle to one activity as a Function1. The ChatMarkdownRenderStyle
 * argument is forwarded as is, and the call returns nothing.
 */
package run.lucy.app

import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SelectChatMarkdownRenderStyleRef(receiver: Any) : FunctionReferenceImpl(
    1,
    receiver,
    Class.forName("run.lucy.app.MainActivitySettingsKt"),
    "selectChatMarkdownRenderStyle",
    "selectChatMarkdownRenderStyle(Lrun/lucy/app/MainActivity;Lrun/lucy/app/ChatMarkdownRenderStyle;)V",
    1,
), Function1<ChatMarkdownRenderStyle, Unit> {
    override fun invoke(style: ChatMarkdownRenderStyle) = (receiver as MainActivity).selectChatMarkdownRenderStyle(style)
}
