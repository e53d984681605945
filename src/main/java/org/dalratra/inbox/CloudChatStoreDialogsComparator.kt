/*
 * Orders rooms by CloudChatStore.sortAt descending, because b is compared before a.
 */
package org.dalratra.inbox

class CloudChatStoreDialogsComparator<T> : Comparator<T> {
	override fun compare(a: T, b: T): Int {
		return compareValues(CloudChatStore.sortAt(b as CloudChatStore.Room), CloudChatStore.sortAt(a as CloudChatStore.Room))
	}
}
