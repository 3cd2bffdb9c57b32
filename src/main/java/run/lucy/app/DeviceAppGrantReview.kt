/*
 * Splits an app's grants into approved names, required grants with reasons, and denied names.
 */
package run.lucy.app

data class DeviceAppGrantReview(
    val approvedGrants: List<String>,
    val requiredGrants: List<DeviceAppGrantRequirement>,
    val deniedGrants: List<String>,
) {
    companion object {
        /**
         * Shared instance with all three lists empty.
         */
        val Empty = DeviceAppGrantReview(
            approvedGrants = emptyList(),
            requiredGrants = emptyList(),
            deniedGrants = emptyList(),
        )
    }
}
