/*
 * ExecutionTrace holds a titled, ordered list of execution steps for display, built either from a
 * JSON payload or from a stream of chat events. fromEvents turns each renderable event into a step
 * and adds inferred completion steps for running targets that never got a matching completion. It
 * then removes duplicate steps and derives the subtitle and flags from the error and warning
 * counts. Events are classified by substring checks on eventType, status and title. Target names
 * come from a title prefix or the tool name, lowercased, so running and completion events for the
 * same target can be paired.
 */
package run.lucy.app

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class ExecutionTrace(
    val title: String,
    val subtitle: String,
    val steps: List<ExecutionStep>,
    val isRunning: Boolean,
    val hasErrors: Boolean
) {

    /**
     * Steps are serialized in list order through ExecutionStep.toJson, under the same keys that
     * fromJson reads, so a trace can be written and read back.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        return JSONObject()
            .put("title", title)
            .put("subtitle", subtitle)
            .put("steps", JSONArray(steps.map { it.toJson() }))
            .put("is_running", isRunning)
            .put("has_errors", hasErrors)
    }

    companion object {
        /**
         * Absent or mistyped fields fall back: the title to "执行完成", the subtitle to empty, and
         * both flags to false. Steps go through the same deduplication as fromEvents.
         */
        fun fromJson(payload: JSONObject): ExecutionTrace {
            return ExecutionTrace(
                title = payload.optStringStrictOrNull("title", "execution trace") ?: "执行完成",
                subtitle = payload.optStringStrictOrNull("subtitle", "execution trace").orEmpty(),
                steps = payload.optJSONArrayStrictOrNull("steps", "execution trace")
                    .toObjectList { item -> ExecutionStep.fromJson(item) }
                    .deduplicatedExecutionSteps(),
                isRunning = payload.optBooleanOrNull("is_running", "execution trace") ?: false,
                hasErrors = payload.optBooleanOrNull("has_errors", "execution trace") ?: false
            )
        }
        fun fromEvents(
            events: List<HermesChatEvent>,
            terminal: Boolean,
            terminalFrameType: String? = null
        ): ExecutionTrace {
            // Event order is preserved, and events rejected by shouldRenderExecutionStep produce
            // no step.
            val explicitSteps = events
                .mapNotNull { event ->
                    if (event.shouldRenderExecutionStep(terminal).not()) {
                        null
                    } else {
                        ExecutionStep(
                            kind = event.stepKind(),
                            title = event.normalizedStepTitle(),
                            note = event.normalizedStepNote(),
                            preview = event.preview,
                            isError = event.isErrorEvent(),
                            eventType = event.eventType
                        )
                    }
                }
            // Inferred steps are appended after the explicit ones, and deduplication keeps the
            // first copy of any identical step.
            val steps = (explicitSteps + inferredCompletionSteps(events, terminal, terminalFrameType))
                .deduplicatedExecutionSteps()
            val errorCount = steps.count { it.isError }
            val warningCount = steps.count { it.kind == ExecutionStepKind.Warning }
            // Branch order sets precedence: no steps gives an empty subtitle, and an unfinished
            // run wins over counts. Errors win over warnings, so a finished trace with 1 error and
            // 2 warnings reports only the 1 error.
            val subtitle = when {
                steps.isEmpty() -> ""
                !terminal -> "仍在继续处理，当前先展示已收到的关键步骤。"
                errorCount > 0 -> "已整理关键执行步骤，其中 $errorCount 项出错。"
                warningCount > 0 -> "已整理关键执行步骤，其中 $warningCount 项需要确认。"
                else -> "已整理本轮工具调用与结果摘要。"
            }

            return ExecutionTrace(
                title = if (steps.isEmpty()) "执行完成" else "本轮执行过程",
                subtitle = subtitle,
                steps = steps,
                isRunning = terminal.not(),
                hasErrors = errorCount > 0
            )
        }

        /**
         * The first matching branch wins, so "tool.result" becomes Result because "result" is
         * tested before "tool". These eventType checks are case-sensitive, unlike isRunningEvent
         * and isCompletionEvent.
         */
        private fun HermesChatEvent.stepKind(): ExecutionStepKind {
            return when {
                isErrorEvent() -> ExecutionStepKind.Error
                status == "warning" -> ExecutionStepKind.Warning
                eventType.contains("approval") -> ExecutionStepKind.Warning
                eventType.contains("error") -> ExecutionStepKind.Error
                eventType.contains("output") -> ExecutionStepKind.Output
                eventType.contains("result") -> ExecutionStepKind.Result
                eventType.contains("context") -> ExecutionStepKind.Context
                eventType.contains("tool") -> ExecutionStepKind.Tool
                else -> ExecutionStepKind.Info
            }
        }

        private fun HermesChatEvent.isErrorEvent(): Boolean {
            return status == "error" || eventType.contains("error")
        }

        /**
         * Completion events with a known target get the same title that inferred steps use, so
         * both kinds of step read alike.
         */
        private fun HermesChatEvent.normalizedStepTitle(): String {
            val target = executionTargetName()
            return if (isCompletionEvent() && target != null) {
                completedExecutionTitle(target)
            } else {
                title
            }
        }

        /**
         * Null text becomes empty. A bare status label is dropped only when there is no preview to
         * go with it.
         */
        private fun HermesChatEvent.normalizedStepNote(): String {
            val normalizedText = text ?: ""
            return if (isGenericStatusLabel(normalizedText) && preview.isNullOrBlank().not()) {
                normalizedText
            } else if (isGenericStatusLabel(normalizedText) && preview.isNullOrBlank()) {
                ""
            } else {
                normalizedText
            }
        }

        /**
         * Hides generic "still running" notices once the run is terminal, steps with blank titles,
         * and titles that are only a status label with no text or preview.
         */
        private fun HermesChatEvent.shouldRenderExecutionStep(terminal: Boolean): Boolean {
            if (terminal && isTerminalGenericRunningStatus()) return false
            val normalizedTitle = title.trim()
            if (normalizedTitle.isEmpty()) return false
            if (isGenericStatusLabel(normalizedTitle) && text.isNullOrBlank() && preview.isNullOrBlank()) {
                return false
            }
            return true
        }

        // Adds a completion step for each running event whose target has no matching completion event.
        private fun inferredCompletionSteps(
            events: List<HermesChatEvent>,
            terminal: Boolean,
            terminalFrameType: String?
        ): List<ExecutionStep> {
            // Nothing is inferred while the run is still going or when the terminal frame type is
            // a failure such as timeout or cancel.
            if (terminal.not() || terminalFrameType.isTerminalFailureFrameType()) return emptyList()
            // A single error event anywhere disables inference.
            if (events.any { it.isErrorEvent() }) return emptyList()

            // Counts completion events per target so they can be matched against running events.
            val completedCounts = events
                .filter { it.isCompletionEvent() }
                .mapNotNull { it.executionTargetName() }
                .groupingBy { it }
                .eachCount()
            val runningCounts = mutableMapOf<String, Int>()
            // Running events are matched to completions in order per target. With three running
            // events and one completion for "ls", the first is treated as completed and the second
            // and third yield inferred steps.
            val inferredEventsWithIndex = events.mapIndexedNotNull { index, event ->
                val target = event.executionTargetName() ?: return@mapIndexedNotNull null
                if (event.isRunningEvent().not()) return@mapIndexedNotNull null
                val nextRunningCount = (runningCounts[target] ?: 0) + 1
                runningCounts[target] = nextRunningCount
                if (nextRunningCount <= (completedCounts[target] ?: 0)) return@mapIndexedNotNull null
                IndexedValue(index, event to target)
            }
            val inferredCountByTarget = inferredEventsWithIndex
                .groupingBy { inferred -> inferred.value.second }
                .eachCount()
            // A target inferred more than once gets its event index appended to eventType. Without
            // that, its identical steps would share an identity and deduplication would collapse
            // them into one.
            val targetsWithRepeatedInference = inferredCountByTarget
                .filterValues { count -> count > 1 }
                .keys

            return inferredEventsWithIndex.map { (index, inferred) ->
                val target = inferred.second
                ExecutionStep(
                    kind = ExecutionStepKind.Result,
                    title = completedExecutionTitle(target),
                    note = "",
                    preview = null,
                    isError = false,
                    eventType = if (target in targetsWithRepeatedInference) {
                        "tool.exec.completed.inferred.$index"
                    } else {
                        "tool.exec.completed"
                    }
                )
            }
        }

        /**
         * Matching is case-insensitive, so "Tool.Started" counts as running.
         */
        private fun HermesChatEvent.isRunningEvent(): Boolean {
            return eventType.lowercase().let { type ->
                type.contains("running") || type.contains("started")
            }
        }

        /**
         * Either the lowercased eventType substring or the lowercased status can mark completion.
         */
        private fun HermesChatEvent.isCompletionEvent(): Boolean {
            val normalizedType = eventType.lowercase()
            val normalizedStatus = status.orEmpty().lowercase()
            return normalizedType.contains("completed") ||
                normalizedType.contains("complete") ||
                normalizedType.contains("result") ||
                normalizedType.contains("finished") ||
                normalizedStatus == "success" ||
                normalizedStatus == "completed" ||
                normalizedStatus == "complete"
        }

        /**
         * A "正在执行" title prefix takes precedence; otherwise the trimmed, lowercased tool name is
         * used, and blank names give null.
         */
        private fun HermesChatEvent.executionTargetName(): String? {
            return runningExecutionTargetName(title)
                ?: toolName?.trim()?.takeIf(String::isNotEmpty)?.lowercase()
        }

        /**
         * Any error, warning or preview keeps the event. Otherwise the title must contain a
         * generic progress marker and the text must be blank or just a status label.
         */
        private fun HermesChatEvent.isTerminalGenericRunningStatus(): Boolean {
            if (isErrorEvent() || status == "warning" || preview.isNullOrBlank().not()) return false
            val normalizedTitle = title.trim().lowercase()
            val genericRunningTitle = listOf(
                "仍在执行",
                "仍在进行",
                "仍在继续",
                "正在进行",
                "still running",
                "in progress"
            ).any { marker -> normalizedTitle.contains(marker) }
            if (genericRunningTitle.not()) return false
            return text.isNullOrBlank() || isGenericStatusLabel(text.orEmpty())
        }

        /**
         * Only the listed prefixes match, so "正在执行： LS " yields "ls" and a title with nothing
         * after the prefix yields null.
         */
        private fun runningExecutionTargetName(title: String): String? {
            val normalized = title.trim()
            val prefixes = listOf("正在执行：", "正在执行:", "正在执行 ")
            val matchedPrefix = prefixes.firstOrNull { prefix -> normalized.startsWith(prefix) } ?: return null
            val target = normalized.removePrefix(matchedPrefix).trim()
            return target.takeIf(String::isNotEmpty)?.lowercase()
        }

        private fun isGenericStatusLabel(label: String): Boolean {
            // Trailing colons are ignored and case is folded, so "Status:" and "状态：" both count as
            // generic labels.
            return when (label.trim().trimEnd('：', ':').lowercase()) {
                "状态", "status" -> true
                else -> false
            }
        }

        private fun String?.isTerminalFailureFrameType(): Boolean {
            // A null frame type is not a failure.
            return when (this?.trim()?.lowercase()) {
                "timeout", "canceled", "cancelled", "error" -> true
                else -> false
            }
        }

        private fun completedExecutionTitle(target: String): String {
            return "执行已结束：$target"
        }

        /**
         * Set insertion returns false for an identity already seen, so later duplicates are
         * filtered out and the first occurrence keeps its position.
         */
        private fun List<ExecutionStep>.deduplicatedExecutionSteps(): List<ExecutionStep> {
            val seen = linkedSetOf<String>()
            return filter { step -> seen.add(step.identity()) }
        }

        private fun ExecutionStep.identity(): String {
            // Fields are joined with the unit separator character, so fields split at different
            // boundaries do not produce the same identity.
            return listOf(kind.name, eventType.orEmpty(), title, note, preview.orEmpty(), isError.toString())
                .joinToString(separator = "\u001F")
        }
    }
}
