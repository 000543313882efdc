/*
 * Sorts watch progress newest first by comparing b's time before a's.
 */
package com.drataro.streaming

private class WatchProgressTimeComparator : Comparator<WatchProgress> {
    override fun compare(a: WatchProgress, b: WatchProgress): Int = compareValues(b.time(), a.time())
}
