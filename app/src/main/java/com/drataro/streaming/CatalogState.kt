/*
 * Immutable catalog snapshot whose defaults describe the initial state: no data, loading true, no
 * error.
 */
package com.drataro.streaming

data class CatalogState(
    val titles: List<Title> = emptyList(),
    val home: HomeResponse = HomeResponse(),
    val collections: List<Collection> = emptyList(),
    val loading: Boolean = true,
    val error: String? = null
)
