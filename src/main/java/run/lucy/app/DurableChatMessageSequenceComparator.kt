/*
 * Orders durable chat messages by ascending sequence value.
 */
package run.lucy.app

import java.util.Comparator

import kotlin.comparisons.compareValues

private class DurableChatMessageSequenceComparator : Comparator<DurableChatMessage> {
    /**
     * Equal sequences return 0, so a stable sort such as sortedWith keeps their incoming order.
     */
    override fun compare(a: DurableChatMessage, b: DurableChatMessage): Int =
        compareValues(a.sequence, b.sequence)
}
