/*
 * Turns an item-based key function into an index-based lookup over items.
 */
package com.drataro.streaming

class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
