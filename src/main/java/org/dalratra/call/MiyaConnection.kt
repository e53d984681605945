package org.dalratra.call

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.OutcomeReceiver
import android.telecom.CallAudioState
import android.telecom.CallEndpoint
import android.telecom.CallEndpointException
import android.telecom.Connection
import android.telecom.DisconnectCause
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/** Conexão Telecom — o sistema trata-a como uma CHAMADA. As alterações de mute
 *  que o sistema reporta são passadas ao CallEngine. A rota (voz do telefone vs
 *  alto-falante) é IMPOSTA pelo motor — vide `pushRoute` abaixo. */
class MiyaConnection(incoming: Boolean) : Connection() {

    /** Rotas que este aparelho aceita, atualizadas via `onAvailableCallEndpointsChanged`
     *  (só API 34+; em versões menores usa-se `setAudioRoute` cego). */
    private val endpoints = ArrayList<CallEndpoint>()
    private val routeExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /** Último estado de mute que o SISTEMA reportou.
     *  Comparado em `onCallAudioStateChanged` para só propagar TRANSIÇÕES reais. */
    private var systemMuted = false

    /** Contador de tentativas de aplicar a rota desejada — evita um loop de re-push
     *  quando o sistema não aceita a rota. Limitado a 4 tentativas. */
    private var routePushes = 0

    init {
        connectionProperties = PROPERTY_SELF_MANAGED
        connectionCapabilities = CAPABILITY_SUPPORT_HOLD or CAPABILITY_MUTE
        if (incoming) {
            try {
                setRinging()
            } catch (_: Throwable) {}
        } else {
            // No endpoints have been announced yet at this point, so the early pushRoute always
            // uses setAudioRoute.
            audioModeIsVoip = true
            try {
                setDialing()
            } catch (_: Throwable) {}
            // impõe a rota cedo, antes de a chamada ser aceite.
            pushRoute()
        }
    }

    /** Marca o áudio desta conexão como VOIP. */
    fun enableVoice() {
        audioModeIsVoip = true
    }

    /** Zera o contador de tentativas de rota, devolvendo um orçamento de 4 tentativas novo. */
    fun resetRouteTries() {
        routePushes = 0
    }

    /** Empurra a `wantedRoute` ao sistema. Em API 34+ usa `requestCallEndpointChange`
     *  com o endpoint correspondente, se existir; senão usa `setAudioRoute` (cego). */
    fun pushRoute() {
        val wanted = CallTelecom.wantedRoute
        if (Build.VERSION.SDK_INT >= 34) {
            // Any wanted route other than Bluetooth or speaker maps to the earpiece.
            // onCallEndpointChanged repeats this mapping, and the two must stay identical or it
            // will re-push against a route never requested.
            val target = when (wanted) {
                CallAudioState.ROUTE_BLUETOOTH -> CallEndpoint.TYPE_BLUETOOTH
                CallAudioState.ROUTE_SPEAKER -> CallEndpoint.TYPE_SPEAKER
                else -> CallEndpoint.TYPE_EARPIECE
            }
            // Until onAvailableCallEndpointsChanged fills endpoints, or when the wanted type is
            // absent, this falls through to setAudioRoute below.
            val ep = endpoints.firstOrNull { it.endpointType == target }
            if (ep != null) {
                // Outcome callbacks run on routeExecutor, so the setAudioRoute fallback runs on
                // that thread.
                requestCallEndpointChange(ep, routeExecutor, object : OutcomeReceiver<Void, CallEndpointException> {
                    override fun onResult(result: Void?) {}
                    override fun onError(error: CallEndpointException) {
                        // fallback: a rota legacy (`setAudioRoute`).
                        try { setAudioRoute(wanted) } catch (_: Throwable) {}
                    }
                })
                return
            }
        }
        try { setAudioRoute(wanted) } catch (_: Throwable) {}
    }

    /** O sistema anuncia os endpoints disponíveis (earpiece/speaker/bluetooth/…).
     *  Guarda a lista para o `pushRoute` saber qual endpoint pedir, e re-aplica a rota
     *  desejada com um orçamento de tentativas novo. */
    override fun onAvailableCallEndpointsChanged(availableEndpoints: MutableList<CallEndpoint>) {
        if (Build.VERSION.SDK_INT < 34) return
        endpoints.clear()
        endpoints.addAll(availableEndpoints)
        // This push is not counted. The 4 re-pushes start fresh for each new endpoint list.
        routePushes = 0
        pushRoute()
    }

    /** A rota ACTUAL mudou (API 34+). Se for diferente da desejada, volta a empurrar
     *  a rota, até 4 tentativas; depois aceita a decisão do sistema. */
    override fun onCallEndpointChanged(callEndpoint: CallEndpoint) {
        if (Build.VERSION.SDK_INT < 34) return
        val wanted = CallTelecom.wantedRoute
        val want = when (wanted) {
            CallAudioState.ROUTE_BLUETOOTH -> CallEndpoint.TYPE_BLUETOOTH
            CallAudioState.ROUTE_SPEAKER -> CallEndpoint.TYPE_SPEAKER
            else -> CallEndpoint.TYPE_EARPIECE
        }
        // routePushes is only reset by resetRouteTries or a new endpoint list. After 4 mismatches
        // the system's route stands.
        if (callEndpoint.endpointType != want && routePushes < 4) {
            routePushes++
            pushRoute()
        }
    }

    override fun onMuteStateChanged(isMuted: Boolean) {
        // There is no transition check here; every report is forwarded.
        postMute(isMuted)
    }

    /** Em API <34 a Telecom expõe o estado do áudio via este callback — propagamos
     *  APENAS A MUDANÇA de mute e reaplicamos a nossa rota se o sistema a mudou
     *  (limitado a 4 tentativas). */
    override fun onCallAudioStateChanged(state: CallAudioState) {
        if (Build.VERSION.SDK_INT >= 34) return  // a partir daqui usamos onCallEndpointChanged
        val m = state.isMuted
        // Audio state reports can repeat the same mute value alongside other changes, so only a
        // flip is forwarded.
        if (m != systemMuted) {
            systemMuted = m
            postMute(m)
        }
        // re-aplica a rota (limite de tentativas evita loop).
        if (state.route != CallTelecom.wantedRoute && routePushes < 4) {
            routePushes++
            pushRoute()
        }
    }

    /** Troca de mute despachada para a MAIN thread. */
    private fun postMute(muted: Boolean) {
        // CallEngine.setMuted always runs on the main thread, whichever thread delivered the
        // callback.
        Handler(Looper.getMainLooper()).post { CallEngine.setMuted(muted) }
    }

    override fun onAnswer() {
        try {
            setActive()
        } catch (_: Throwable) {}
        // A failing setActive is swallowed so the engine still accepts the call.
        CallEngine.accept()
    }

    override fun onDisconnect() {
        // The connection is disconnected and destroyed before the engine hangs up. Reject and
        // abort take this same path.
        end()
        CallEngine.hangUp(true)
    }

    override fun onReject() {
        onDisconnect()
    }

    override fun onAbort() {
        onDisconnect()
    }

    fun end() {
        // The LOCAL cause is reported before destroy releases the connection.
        setDisconnected(DisconnectCause(DisconnectCause.LOCAL))
        destroy()
        routeExecutor.shutdown()
    }
}
