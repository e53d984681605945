/*
 * Wraps a Result<String> callback. On invoke it calls CloudChatStore.postFileResult with the
 * bytes, caption, replyTo, onResult, name, isPhoto, ttl and tryClient captured at construction,
 * with the incoming result passed last.
 */
package org.dalratra.inbox

import org.dalratra.net.CloudMessage

class CloudChatStorePostFileCallback(
	private val bytes: ByteArray,
	private val caption: String,
	private val replyTo: String?,
	private val onResult: Function1<Result<CloudMessage>, Unit>,
	private val name: String,
	private val isPhoto: Boolean,
	private val ttl: Long,
	private val tryClient: Function0<Unit>,
) : Function1<Result<String>, Unit> {
	override fun invoke(result: Result<String>) {
		CloudChatStore.postFileResult(bytes, caption, replyTo, onResult, name, isPhoto, ttl, tryClient, result)
	}
}
