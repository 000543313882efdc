/*
 * Turns an item-based content-type function into an index-based lookup over items.
 */
package com.drataro.streaming

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
