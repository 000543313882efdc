/*
 * Function object that ignores its argument and always returns null.
 */
package com.drataro.streaming

private object NullItemLambdaA : (Any?) -> Nothing? {
    override fun invoke(value: Any?) = null
}
