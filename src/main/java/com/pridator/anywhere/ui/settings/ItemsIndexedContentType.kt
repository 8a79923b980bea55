/*
 * Reports a null content type for every index; an out-of-range index throws.
 */
package com.pridator.anywhere.ui.settings

internal class ItemsIndexedContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
