package org.dalratra

import androidx.activity.ComponentActivity

class ChatActivity : ComponentActivity() {
    /**
     * Empty, but lets companion extensions be called as ChatActivity.name().
     */
    companion object
}
