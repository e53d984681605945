/*
 * Watches the channel username field. Text starting with "*" is replaced by its normalized form,
 * and the cursor moves to the end. Any other edit clears the activity's username error and
 * refreshes its note.
 */
package org.dalratra.channel

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import org.dalratra.chrome.ChannelUsernameRules

internal class UsernameTextWatcher(
    private val editText: EditText,
    private val activity: ChannelSettingsActivity
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

    override fun afterTextChanged(s: Editable?) {
        val text = s?.toString().orEmpty()
        if (text.startsWith("*")) {
            val normalized = ChannelUsernameRules.normalized(text)
            // setText runs this watcher again on the new text. Any clearing of the error happens
            // in that nested call.
            editText.setText(normalized)
            editText.setSelection(normalized.length)
            return
        }
        activity.usernameError = ""
        activity.refreshUsernameNote()
    }
}
