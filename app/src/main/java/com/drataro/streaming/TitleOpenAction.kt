/*
 * Click action that calls the open callback with one bound title.
 */
package com.drataro.streaming

class TitleOpenAction(
    private val openTitle: (Title) -> Unit,
    private val title: Title
) : () -> Unit {
    override fun invoke() = openTitle(title)
}
