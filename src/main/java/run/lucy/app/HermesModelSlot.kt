/*
 * Lists the model slots, each paired with a stored key and a display title.
 */
package run.lucy.app

enum class HermesModelSlot(
    val storageValue: String,
    val title: String,
) {
    Vision("vision", "视觉"),
    WebExtract("web_extract", "网页提取"),
    Compression("compression", "上下文压缩"),
    TitleGeneration("title_generation", "标题生成"),
    Approval("approval", "审批判断"),
    Mcp("mcp", "MCP"),
    SkillsHub("skills_hub", "Skills"),
    TriageSpecifier("triage_specifier", "任务细化"),
    KanbanDecomposer("kanban_decomposer", "Kanban 拆解"),
    ProfileDescriber("profile_describer", "Profile 描述"),
    Curator("curator", "Curator");

    companion object {
        /**
         * Only these five slots are listed here; the other entries still resolve through
         * fromStorageValue.
         */
        val configurableAuxiliarySlots: List<HermesModelSlot> = listOf(
            Vision,
            WebExtract,
            Compression,
            TitleGeneration,
            Approval,
        )

        /**
         * The input is trimmed, then matched exactly: " vision " gives Vision, "Vision" gives
         * null, and null gives null.
         */
        fun fromStorageValue(rawValue: String?): HermesModelSlot? {
            val normalized = rawValue?.trim()
            return entries.firstOrNull { it.storageValue == normalized }
        }
    }
}
