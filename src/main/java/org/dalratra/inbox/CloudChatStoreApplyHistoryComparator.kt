/*
 * Orders CloudMessage items by createdAt ascending. Times that parse to zero or less sort last as
 * Long.MAX_VALUE, and a non-CloudMessage argument fails the cast.
 */
package org.dalratra.inbox

import org.dalratra.net.CloudMessage

class CloudChatStoreApplyHistoryComparator<T> : Comparator<T> {
	override fun compare(a: T, b: T): Int {
		return compareValues(DialogText.millis((a as CloudMessage).createdAt).takeIf { it > 0 } ?: Long.MAX_VALUE, DialogText.millis((b as CloudMessage).createdAt).takeIf { it > 0 } ?: Long.MAX_VALUE)
	}
}
