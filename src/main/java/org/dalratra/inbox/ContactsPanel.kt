/*
 * Builds the contacts screen: a search bar laid out by hand above a RecyclerView fed by
 * ContactsAdapter. reload() fetches the account's contacts, then loadPresence asks for each
 * contact's online state. Typing in the field runs a debounced user search. After each change to
 * people, directory, presence, query or the loading flags, publish() rebuilds the whole row list:
 * search results when the trimmed query is non-empty, otherwise contacts grouped by presence.
 * Network callbacks compare loadToken or searchToken so replies to superseded requests are
 * ignored.
 */
package org.dalratra.inbox

import android.app.AlertDialog
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import org.dalratra.R
import org.dalratra.net.AccountSession
import org.dalratra.net.ServerApi
import org.dalratra.net.ServerUser
import org.dalratra.util.AndroidUtilities
import org.dalratra.util.AndroidUtilities.dp

private const val HINT = 0x993C3C43.toInt()

class ContactsPanel(context: Context) : FrameLayout(context) {
    var onOpen: (ServerUser) -> Unit = {}
    var onCall: (ServerUser, Boolean) -> Unit = { _, _ -> }
    var onQr: () -> Unit = {}
    // The three inset setters request a layout only when the value really changes. onLayout reads
    // them to place the search bar and pad the list.
    var safeTop: Int = 0
        set(value) {
            if (field == value) return
            field = value
            requestLayout()
        }
    var callInset: Int = 0
        set(value) {
            if (field == value) return
            field = value
            requestLayout()
        }
    var bottomInset: Int = 0
        set(value) {
            if (field == value) return
            field = value
            requestLayout()
        }

    // Contacts from the last successful reload, minus the own account and bot accounts. A
    // successful add also appends to it.
    private val people = ArrayList<ServerUser>()
    // Results of the current search, refilled by each search reply.
    private val directory = ArrayList<ServerUser>()
    // User id mapped to (online, last-seen milliseconds), filled by loadPresence.
    private val presence = HashMap<String, Pair<Boolean, Long>>()
    private var query = ""
    // Stays false until the first reload reply arrives, whether it succeeds or fails. Before that,
    // publish shows no contact rows.
    private var loaded = false
    private var searching = false
    // Each request captures the incremented value. A reply whose captured value no longer matches
    // belongs to an older request.
    private var loadToken = 0
    private var searchToken = 0
    private var stickTop = true

    private val field = SearchField(context)
    private val fieldPlate = View(context)
    private val searchIcon = ImageView(context)
    private val trailing = ImageView(context)
    private val list = RecyclerView(context)
    // The lambdas read onOpen and onCall when they fire, so values assigned to those properties
    // after construction still take effect.
    private val adapter = ContactsAdapter(
        onOpen = { onOpen(it) },
        onCall = { user, video -> onCall(user, video) },
        onAdd = ::add,
        onDelete = ::confirmDelete,
    )

    init {
        field.hint = "Поиск"
        field.setHintTextColor(0x993C3C43.toInt())
        field.setTextColor(Color.BLACK)
        field.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        field.setBackgroundColor(Color.TRANSPARENT)
        field.setSingleLine(true)
        field.setHorizontallyScrolling(true)
        field.minHeight = 0
        field.minimumHeight = 0
        field.gravity = Gravity.START or Gravity.CENTER_VERTICAL
        field.includeFontPadding = false
        field.imeOptions = EditorInfo.IME_ACTION_SEARCH
        field.setPadding(0, 0, dp(8f), 0)
        // The textCursorDrawable setter exists only from API 29.
        if (Build.VERSION.SDK_INT >= 29) {
            val cursor = GradientDrawable()
            cursor.setColor(Color.BLACK)
            cursor.setSize(dp(2f), dp(18f))
            field.textCursorDrawable = cursor
        }

        fieldPlate.background = settingsPlate(18f)

        searchIcon.setImageBitmap(BitmapFactory.decodeResource(resources, R.drawable.ic_search))
        searchIcon.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN)
        searchIcon.scaleType = ImageView.ScaleType.FIT_CENTER

        trailing.scaleType = ImageView.ScaleType.CENTER_INSIDE
        trailing.background = settingsPlate(17f)
        trailing.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN)
        trailing.setPadding(dp(8f), dp(8f), dp(8f), dp(8f))
        // The same button clears the search while the search is active and opens the QR action
        // otherwise.
        trailing.setOnClickListener {
            if (searchActive()) clearSearch() else onQr()
        }

        list.layoutManager = LinearLayoutManager(context)
        list.itemAnimator = null
        list.overScrollMode = View.OVER_SCROLL_NEVER
        list.setHasFixedSize(true)
        list.clipToPadding = false

        // FrameLayout draws children in the order added, so the list goes first and scrolls
        // beneath the search bar.
        addView(list)
        addView(fieldPlate)
        addView(searchIcon)
        addView(field)
        addView(trailing)
        syncTrailing()
        list.adapter = adapter
        // Once the user touches the list, stop snapping back to the top on updates.
        list.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) stickTop = false
            // Returning false leaves the event to the list, so scrolling still works.
            false
        }

        field.setOnFocusChangeListener { _, _ -> syncTrailing() }
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(value: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(value: CharSequence?, start: Int, before: Int, count: Int) = Unit
            // Every edit stores the raw text and restarts the debounce.
            override fun afterTextChanged(value: Editable?) {
                query = value?.toString().orEmpty()
                scheduleSearch()
            }
        })
    }

    // Uses the same arithmetic as fieldTop + fieldHeight in onLayout, so the two must change
    // together.
    fun headerBottom(): Int = safeTop + dp(10f) + dp(36f)

    fun reload() {
        val userId = AccountSession.userId
        // An empty id means no account is signed in, so nothing is requested.
        if (userId.isEmpty()) return
        val token = ++loadToken
        ServerApi.contacts(userId) { result ->
            // A newer reload has started; this response is stale.
            if (token != loadToken) return@contacts
            // Own account and bots are filtered out of people. ChatContactDirectory still receives
            // every id in the response.
            result.onSuccess { contacts ->
                loaded = true
                people.clear()
                people += contacts.filter { it.id != userId && !it.isBotAccount() }
                ChatContactDirectory.replace(userId, contacts.map { it.id }.toSet())
                publish()
                loadPresence(token)
            }
            // On failure people keeps its old contents. Setting loaded still lets publish show the
            // empty state.
            result.exceptionOrNull()?.let {
                loaded = true
                publish()
            }
        }
    }

    // If dp multiplied by 3 and the width were 1080px, the button would span 942–1044 and the
    // field plate would end at 912. The button is centred in the 36dp field, 1dp from its top.
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val width = right - left
        val height = bottom - top
        val margin = dp(12f)
        val fieldTop = safeTop + dp(10f)
        val fieldHeight = dp(36f)
        val buttonSize = dp(34f)
        val buttonTop = fieldTop + (fieldHeight - buttonSize) / 2
        val buttonLeft = width - margin - buttonSize
        trailing.layout(buttonLeft, buttonTop, buttonLeft + buttonSize, buttonTop + buttonSize)

        val fieldRight = buttonLeft - dp(10f)
        fieldPlate.layout(margin, fieldTop, fieldRight, fieldTop + fieldHeight)
        val iconSize = dp(20f)
        val iconLeft = margin + dp(14f)
        val iconTop = fieldTop + (fieldHeight - iconSize) / 2
        searchIcon.layout(iconLeft, iconTop, iconLeft + iconSize, iconTop + iconSize)

        val inputLeft = iconLeft + iconSize + dp(8f)
        // The field is measured again with exact sizes because the bounds given here differ from
        // FrameLayout's own measurement.
        field.measure(
            MeasureSpec.makeMeasureSpec((fieldRight - inputLeft).coerceAtLeast(0), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(fieldHeight, MeasureSpec.EXACTLY),
        )
        field.layout(inputLeft, fieldTop, fieldRight, fieldTop + fieldHeight)
        // Resets the single-line field's scroll offset to the start on every layout pass.
        field.scrollTo(0, 0)

        val listTop = fieldTop + fieldHeight + dp(2f)
        val listPadding = dp(12f)
        val listBottom = bottomInset + dp(78f)
        val listTopInset = dp(4f) + callInset
        // setPadding is skipped when nothing changed, so layout does not call it needlessly each
        // time.
        if (list.paddingLeft != listPadding || list.paddingTop != listTopInset || list.paddingBottom != listBottom) {
            list.setPadding(listPadding, listTopInset, listPadding, listBottom)
        }
        list.layout(0, listTop, width, height)
    }

    // Each call bumps searchToken. This cancels any pending debounce and makes older replies
    // stale.
    private fun scheduleSearch() {
        val current = query.trim()
        syncTrailing()
        requestLayout()
        val token = ++searchToken
        // A blank query ends search mode, and publish falls back to the contact list.
        if (current.isEmpty()) {
            searching = false
            directory.clear()
            publish()
            return
        }
        // While searching is true, publish shows an empty list instead of the previous results.
        searching = true
        directory.clear()
        publish()
        // Debounce typing before querying the server.
        AndroidUtilities.runOnUiThread({
            if (token != searchToken) return@runOnUiThread
            ServerApi.searchUsers(current) { result ->
                if (token != searchToken || query.trim() != current) return@searchUsers
                searching = false
                directory.clear()
                // On failure directory stays empty, so publish shows the "Ничего не найдено" row.
                result.onSuccess { items ->
                    val userId = AccountSession.userId
                    directory += items.filter { it.id != userId && !it.isBotAccount() }
                }
                publish()
            }
        }, 220L)
    }

    private fun searchActive(): Boolean = field.hasFocus() || query.isNotBlank()

    private fun syncTrailing() {
        val icon = if (searchActive()) R.drawable.ic_xmark else R.drawable.ic_qr
        trailing.setImageBitmap(BitmapFactory.decodeResource(resources, icon))
    }

    private fun clearSearch() {
        // Clearing the text triggers afterTextChanged, which calls scheduleSearch with an empty
        // query and restores the contact list.
        field.setText("")
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(field.windowToken, 0)
        // Focus is cleared before syncTrailing, otherwise searchActive would still be true and the
        // X icon would stay.
        field.clearFocus()
        syncTrailing()
    }

    private fun publish() {
        val current = query.trim()
        val rows = ArrayList<ContactRow>()
        if (current.isNotEmpty()) {
            if (searching) {
                adapter.submitList(emptyList())
                return
            }
            if (directory.isEmpty()) rows += ContactRow.Empty("Ничего не найдено")
            else directory.forEach { user ->
                val login = user.login.ifBlank { user.displayName }
                // A user counts as known if they are in people or the server flags them as a
                // contact. Only unknown users get an add button. The status line falls back to
                // displayName when login is blank.
                val known = people.any { it.id == user.id } || user.isContact
                rows += ContactRow.Person(user, "@$login", false, !known)
            }
            adapter.submitList(rows)
            return
        }

        // Before the first reload reply, nothing is submitted and the list keeps whatever it
        // showed.
        if (!loaded) return
        // linkedMapOf keeps the section order online, recent, long ago. Sorting by displayName
        // beforehand makes each section alphabetical by plain string comparison.
        val grouped = linkedMapOf(
            "В сети" to ArrayList<ServerUser>(),
            "Недавно" to ArrayList<ServerUser>(),
            "Давно" to ArrayList<ServerUser>(),
        )
        people.sortedBy { it.displayName }.forEach { user ->
            grouped.getValue(section(presence[user.id])).add(user)
        }
        grouped.forEach { (title, items) ->
            if (items.isEmpty()) return@forEach
            rows += ContactRow.Header(title)
            items.forEach { user ->
                val status = presence[user.id]
                rows += ContactRow.Person(user, statusText(status), status?.first == true, false)
            }
        }
        if (rows.isEmpty()) rows += ContactRow.Empty(if (people.isEmpty()) "Нет контактов" else "Ничего не найдено")
        // Scrolls only after the new list has been committed, and only until the user has touched
        // the list.
        adapter.submitList(rows) {
            if (stickTop) list.scrollToPosition(0)
        }
    }

    // No snapshot, or a last-seen value of 0 or below, gives "Давно". A user seen within
    // 604,800,000 ms (seven days) gives "Недавно".
    private fun section(snapshot: Pair<Boolean, Long>?): String {
        if (snapshot == null) return "Давно"
        if (snapshot.first) return "В сети"
        val seen = snapshot.second
        return if (seen > 0 && System.currentTimeMillis() - seen < 604_800_000L) "Недавно" else "Давно"
    }

    // Integer division truncates: 90 s → "минуту назад", 5 min → "5 минут назад", 3 h → "3 часа
    // назад", 31 days → "давно". A future timestamp is clamped to 0 and reads "только что".
    private fun statusText(snapshot: Pair<Boolean, Long>?): String {
        if (snapshot == null) return "офлайн"
        if (snapshot.first) return "Онлайн"
        val seen = snapshot.second
        if (seen <= 0L) return "офлайн"
        val seconds = ((System.currentTimeMillis() - seen) / 1_000L).coerceAtLeast(0L)
        if (seconds < 60L) return "был(а) только что"
        val minutes = seconds / 60L
        when {
            minutes == 1L -> return "минуту назад"
            minutes < 60L -> return "$minutes ${plural(minutes, "минуту", "минуты", "минут")} назад"
        }
        val hours = minutes / 60L
        when {
            hours == 1L -> return "час назад"
            hours < 24L -> return "$hours ${plural(hours, "час", "часа", "часов")} назад"
        }
        val days = hours / 24L
        return when {
            days == 1L -> "день назад"
            days <= 30L -> "$days ${plural(days, "день", "дня", "дней")} назад"
            else -> "давно"
        }
    }

    // Picks a form from the last digit and the last two digits: 1 and 21 → one, 2 to 4 and 22 →
    // few, 11 to 14 and 5 → many.
    private fun plural(value: Long, one: String, few: String, many: String): String {
        val unit = value % 10L
        val tens = value % 100L
        return when {
            unit == 1L && tens != 11L -> one
            unit in 2L..4L && tens !in 12L..14L -> few
            else -> many
        }
    }

    // Sends one request per contact. Each reply updates one entry and republishes only when no
    // search is shown. A reply arriving after a newer reload is ignored.
    private fun loadPresence(token: Int) {
        people.forEach { user ->
            ServerApi.presence(user.id) { result ->
                if (token != loadToken) return@presence
                result.onSuccess {
                    presence[user.id] = it.online to it.lastSeenMillis
                    if (query.isBlank()) publish()
                }
            }
        }
    }

    // Does nothing without an account or when adding oneself. On failure nothing changes locally.
    // On success the search row's canAdd turns false, so its diff key changes.
    private fun add(user: ServerUser) {
        val userId = AccountSession.userId
        if (userId.isEmpty() || userId == user.id) return
        ServerApi.addContact(userId, user.id) { result ->
            result.onSuccess {
                val directoryIndex = directory.indexOfFirst { it.id == user.id }
                if (directoryIndex >= 0) directory[directoryIndex] = directory[directoryIndex].copy(isContact = true)
                if (people.none { it.id == user.id }) people += user.copy(isContact = true)
                ChatContactDirectory.insert(user.id, userId)
                publish()
            }
        }
    }

    // Item index 0 deletes only. Index 1 deletes and then blocks.
    private fun confirmDelete(user: ServerUser) {
        val name = user.displayName.ifBlank { "контакт" }
        AlertDialog.Builder(context)
            .setTitle("Удалить $name?")
            .setItems(arrayOf("Удалить", "Удалить и заблокировать")) { _, which ->
                delete(user, block = which == 1)
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    // Local lists change only after the server confirms removal. Blocking is tried only after
    // that, and if it fails the contact stays removed.
    private fun delete(user: ServerUser, block: Boolean) {
        val userId = AccountSession.userId
        if (userId.isEmpty()) return
        ServerApi.removeContact(userId, user.id) { removed ->
            if (removed.isFailure) {
                Toast.makeText(context, "Не удалось удалить контакт", Toast.LENGTH_SHORT).show()
                return@removeContact
            }
            drop(user, userId)
            if (!block) {
                Toast.makeText(context, "Контакт удалён", Toast.LENGTH_SHORT).show()
                return@removeContact
            }
            ServerApi.blockUser(userId, user.id) { result ->
                val message =
                    if (result.isSuccess) {
                        ChatBlockDirectory.setBlockedByMe(user.id, true, user.displayName, user.avatarUrl)
                        "Контакт удалён и заблокирован"
                    } else {
                        "Контакт удалён, заблокировать не удалось"
                    }
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Clears the user from every local store and from ChatContactDirectory, then republishes.
    private fun drop(user: ServerUser, userId: String) {
        people.removeAll { it.id == user.id }
        directory.removeAll { it.id == user.id }
        presence.remove(user.id)
        ChatContactDirectory.remove(user.id, userId)
        publish()
    }
}
