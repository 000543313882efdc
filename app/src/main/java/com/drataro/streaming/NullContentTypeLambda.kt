/*
 * Gives a content-type function that ignores its argument and returns null for every item.
 */
package com.drataro.streaming

object NullContentTypeLambda : (Any?) -> Nothing? {
    override fun invoke(ignored: Any?) = null
}
