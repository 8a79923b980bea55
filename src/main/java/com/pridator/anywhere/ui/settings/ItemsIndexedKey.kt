/*
 * Turns an (index, item) key function into an index-only one by looking up items[index].
 */
package com.pridator.anywhere.ui.settings

internal class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
