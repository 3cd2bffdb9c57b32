/*
 * Three busy-input modes, each carrying a saved string, a title, a subtitle and an acknowledgement
 * title. fromStorageValue restores a mode from storage.
 */
package run.lucy.app

enum class BusyInputMode(
    val storageValue: String,
    val title: String,
    val subtitle: String,
    val acknowledgementTitle: String
) {
    Interrupt(
        storageValue = "interrupt",
        title = "打断",
        subtitle = "发送新消息时中断当前回复，并在新消息下开始下一轮。",
        acknowledgementTitle = "已中断"
    ),
    Queue(
        storageValue = "queue",
        title = "排队",
        subtitle = "当前回复结束后再处理新消息。",
        acknowledgementTitle = "已排队"
    ),
    Steer(
        storageValue = "steer",
        title = "调整",
        subtitle = "把新消息作为当前任务的补充方向，不停止正在执行的回复。",
        acknowledgementTitle = "已调整"
    );

    companion object {
        fun fromStorageValue(rawValue: String?): BusyInputMode {
            // The saved value is trimmed but not lowercased, so " queue " gives Queue while
            // "Queue" gives Steer. Null or unknown values also give Steer, the last entry.
            return entries.firstOrNull { it.storageValue == rawValue?.trim() } ?: Steer
        }
    }
}
