/*
 * Orders collections ascending by their order value, via compareValues.
 */
package com.drataro.streaming

internal class CollectionOrderComparator : Comparator<Collection> {
    override fun compare(a: Collection, b: Collection): Int = compareValues(a.order, b.order)
}
