/*
 * Step categories; fromJson matches them by exact, case-sensitive constant name.
 */
package run.lucy.app

enum class ExecutionStepKind {
    Info,
    Tool,
    Output,
    Result,
    Error,
    Warning,
    Context
}
