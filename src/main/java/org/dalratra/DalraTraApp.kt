package org.dalratra

import android.app.Activity
import android.app.Application
import android.os.Bundle

import org.dalratra.anim.IosAnimation
import org.dalratra.call.CallActivity
import org.dalratra.call.CallEngine
import org.dalratra.call.CallLayer
import org.dalratra.call.CallMiniBarHost
import org.dalratra.call.CallNotifier
import org.dalratra.call.CallPhase
import org.dalratra.call.CallTelecom
import org.dalratra.call.ScreenShareActivity
import org.dalratra.channel.ChannelStore
import org.dalratra.channel.StoryStore
import org.dalratra.inbox.AppForeground
import org.dalratra.inbox.CloudChatStore
import org.dalratra.inbox.InAppBanner
import org.dalratra.media.ChatFileOpener
import org.dalratra.media.ChatMusicPlayback
import org.dalratra.media.ChatPhotoStore
import org.dalratra.media.ChatVoicePlayback
import org.dalratra.media.DevicePerformance
import org.dalratra.media.SaveFileActivity
import org.dalratra.model.ChatDraftStore
import org.dalratra.net.AccountSession
import org.dalratra.net.ChatRealtime
import org.dalratra.net.PremiumStore
import org.dalratra.net.ServerApi
import org.dalratra.push.FirebasePush
import org.dalratra.push.PushTokenManager
import org.dalratra.update.AppUpdater
import org.dalratra.update.UpdatePrompt
import org.dalratra.util.AndroidUtilities

/**
 * Process-wide setup of session, stores, push, calls and media, plus the lifecycle tracking that
 * drives foreground state and the call layer.
 */
class DalraTraApp : Application() {
    /** Set when the first activity starts; consumed by the next resume, which runs the update check. */
    private var updateCheckPending = false
    override fun onCreate() {
        super.onCreate()
        // Speed up all iOS-style animations.
        IosAnimation.speed = 2.5f
        AndroidUtilities.init(this)
        // Restore a saved login before any screen reads it.
        AccountSession.restore()
        FirebasePush.ensure(this)
        // Logged in at launch: refresh the session if due, then re-register the push token.
        if (AccountSession.isLoggedIn()) {
            // Push registration runs only from the refresh callback.
            ServerApi.refreshIfDue { PushTokenManager.register() }
        }
        // Account-scoped stores are cleared on logout so the next account never reads them.
        AccountSession.onLogout { ChannelStore.clear(); StoryStore.clear() }
        PremiumStore.restore()
        // The restore runs either way; a refresh only runs with a logged-in session.
        if (AccountSession.isLoggedIn()) PremiumStore.refresh()
        // Starts regardless of login, unlike CloudChatStore below.
        ChatRealtime.start()
        // Cloud-chat delivery only starts while logged in.
        if (AccountSession.isLoggedIn()) CloudChatStore.start()
        CallTelecom.register(this)
        CallNotifier.ensure(this)
        // Device-performance probe, initialised before the chat-media stores.
        DevicePerformance.init(this)
        ChatPhotoStore.init(this)
        ChatDraftStore.init(this)
        AppUpdater.init(this)
        ChatMusicPlayback.init(this)
        ChatVoicePlayback.init(this)
        // Process-wide activity tracking: foreground state, realtime connection, banners and the call layer.
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                // The save-file picker doesn't count as the app's foreground activity.
                if (activity is SaveFileActivity) return
                ChatFileOpener.resumeInstall(activity)
                // Set before the login-pending early return, so the activity counts as resumed
                // even then.
                AppForeground.resumed = activity
                // See [updateCheckPending].
                if (updateCheckPending) { updateCheckPending = false; AppUpdater.onForeground(activity) }
                // A pending login prompt takes over the rest of this resume.
                if (AccountSession.loginPending) { AccountSession.showLoginIfVisible(); return }
                InAppBanner.attach(activity)
                CallMiniBarHost.sync()
                // ScreenShareActivity doesn't host the call layer.
                if (activity !is ScreenShareActivity) CallLayer.foreground = activity
                // A live, non-minimized call is shown over any resumed activity other than the call screens.
                val callPhase = CallEngine.current().phase
                if (callPhase != CallPhase.IDLE &&
                    callPhase != CallPhase.ENDED &&
                    !CallEngine.minimized &&
                    activity !is CallActivity &&
                    activity !is ScreenShareActivity) {
                    if (CallEngine.screenLocked(activity)) {
                        // With the screen locked, launch CallActivity instead of overlaying the call layer.
                        CallActivity.present(activity)
                    } else {
                        CallLayer.show(activity)
                    }
                }
                // Runs after the early returns, so it is skipped for SaveFileActivity and while a
                // login is pending.
                ChatRealtime.onForeground()
            }
            override fun onActivityStarted(activity: Activity) {
                // First visible activity = app foreground.
                val firstVisible = AppForeground.started == 0
                // Counts started activities; onActivityStopped decrements it.
                AppForeground.started++
                if (firstVisible) {
                    // The check is deferred to the next resume, which passes the resumed activity
                    // to AppUpdater.onForeground.
                    updateCheckPending = true
                    ChatRealtime.onForeground()
                    CloudChatStore.onForeground()
                    // Repeats the launch-time refresh and push registration on each return to the
                    // foreground.
                    if (AccountSession.isLoggedIn()) ServerApi.refreshIfDue { PushTokenManager.register() }
                }
            }
            override fun onActivityStopped(activity: Activity) {
                // Clamped at zero so an unmatched stop can't push the count negative and break the
                // firstVisible check.
                AppForeground.started = (AppForeground.started - 1).coerceAtLeast(0)
                // Goes to background only when no activity remains started.
                if (AppForeground.started == 0) ChatRealtime.onBackground()
            }
            override fun onActivityPaused(activity: Activity) {
                // Cleared only if the paused activity is the tracked one, so a newer resumed
                // activity is kept.
                if (AppForeground.resumed === activity) AppForeground.resumed = null
                // Also fires when switching between activities, since the old one pauses before
                // the new one resumes; that resume calls onForeground again.
                if (AppForeground.resumed == null) ChatRealtime.onBackground()
            }
            override fun onActivityDestroyed(activity: Activity) {
                InAppBanner.detach(activity)
                UpdatePrompt.detach(activity)
                CallMiniBarHost.detach(activity)
                // Drops the destroyed activity so the call layer holds no reference to it.
                if (CallLayer.foreground == activity) CallLayer.foreground = null
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        })
    }
}
