/*
 * The sources a conversation model can come from, each with a Chinese display title.
 */
package run.lucy.app.ui.device

internal enum class ConversationModelSource(
    val title: String,
) {
    CephalonCloud("端脑云模型"),
    LocalOllama("本地 Ollama"),
    CustomCompatible("自定义兼容模型"),
}
