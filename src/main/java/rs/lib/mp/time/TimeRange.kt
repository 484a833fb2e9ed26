/*
 * A mutable start and end time, printed through TimeUtil.formatReadable, where 0 reads
 * "undefined".
 */
package rs.lib.mp.time

class TimeRange(var start: Long, var end: Long) {
    override fun toString() = TimeUtil.formatReadable(start) + " - " + TimeUtil.formatReadable(end)
}
