/*
 * Publishes a server listing from form state. It either updates the listing dto points to, or
 * probes the entered address and creates a new listing from the probe's reported host and port. An
 * optional picture is uploaded first in both cases. On success the server is added locally, a
 * toast is shown and onPublished runs. On failure a localized message goes to error, with a
 * dedicated text for the server_already_open code.
 */
package com.belvalor.desktop.ui.servers

import androidx.compose.runtime.MutableState
import com.belvalor.desktop.app.AppController
import com.belvalor.desktop.app.AppViewModel
import com.belvalor.desktop.app.servers.ServerList
import com.belvalor.desktop.net.FileUploader
import com.belvalor.shared.data.network.ApiException
import com.belvalor.shared.data.network.CreateGlobalServerRequest
import com.belvalor.shared.data.network.GlobalServerDto
import com.belvalor.shared.data.network.PickleApi
import com.belvalor.shared.data.network.ServerProbeRequest
import com.belvalor.shared.data.network.ServerProbeResponse
import com.belvalor.shared.data.network.UpdateGlobalServerRequest
import com.belvalor.shared.data.network.requireData
import com.belvalor.shared.data.network.userFacingMessage
import kotlinx.coroutines.CoroutineScope
import java.io.File

/**
 * A non-null dto selects the update path. A null dto selects the probe-and-create path, which
 * alone reads address, port, editionState and probeResponse.
 */
private class PublishServerCoroutine(
    private val dto: GlobalServerDto?,
    private val api: PickleApi,
    private val picture: MutableState<File?>,
    private val name: MutableState<String>,
    private val description: MutableState<String>,
    private val category: MutableState<String?>,
    private val editionState: MutableState<String?>,
    private val address: MutableState<String>,
    private val port: MutableState<String>,
    private val probeResponse: MutableState<ServerProbeResponse?>,
    private val controller: AppController,
    private val app: AppViewModel,
    private val onPublished: () -> Unit,
    private val error: MutableState<String>,
    private val checking: MutableState<Boolean>,
) {
    /**
     * The outcome is reported only through the state fields and callbacks; the function returns
     * Unit either way.
     */
    suspend operator fun invoke(scope: CoroutineScope): Unit {
        scope.run {
            runCatching {
                // Runs before either request, so a failed upload stops publishing. With no
                // picture, avatarMediaId is sent as null.
                val pictureUrl = picture.value?.let { FileUploader(api).uploadImage(it, "post") }
                if (dto != null) {
                    // Category falls back to an empty string here, while creation falls back to
                    // "social".
                    api.updateGlobalServer(
                        dto.id,
                        UpdateGlobalServerRequest(
                            name = name.value.trim(),
                            description = description.value.trim(),
                            avatarMediaId = pictureUrl,
                            theme = category.value.orEmpty(),
                        ),
                    ).requireData()
                } else {
                    // A new server is probed first; the listing uses the host and port the probe reports.
                    val edition = ServerList.toPlatform(editionState.value.orEmpty())
                    // If parsePort returns null, the !! throws inside runCatching and the user
                    // sees it through error like any other failure.
                    val probe = api.probeGlobalServer(
                        ServerProbeRequest(address.value, ServerList.parsePort(port.value)!!, edition),
                    ).requireData()
                    // Stored before creation, so the probe result stays visible even when
                    // createGlobalServer fails.
                    probeResponse.value = probe
                    // The host and port come from the probe, not from the raw address and port
                    // fields.
                    api.createGlobalServer(
                        CreateGlobalServerRequest(
                            name = name.value.trim(),
                            description = description.value.trim(),
                            avatarMediaId = pictureUrl,
                            theme = category.value ?: "social",
                            host = probe.host,
                            port = probe.port,
                            edition = edition,
                        ),
                    ).requireData()
                }
            }.onSuccess { server ->
                controller.servers.addServerLocally(server)
                // The language picker takes the Russian, English and German texts in that order.
                controller.showToast(
                    app.pickByLanguage("Сервер опубликован", "Server published", "Server veröffentlicht"),
                )
                // Runs after the server is added locally, so a caller closing the form finds the
                // list already updated.
                onPublished()
            }.onFailure { throwable ->
                error.value =
                    if ((throwable as? ApiException)?.code == "server_already_open") {
                        // Only this API error code gets a custom text. Every other failure,
                        // including non-API exceptions, uses userFacingMessage.
                        app.pickByLanguage(
                            "У тебя уже есть сервер. Один человек может выставить только один сервер: удали старый, чтобы опубликовать новый.",
                            "You already have a server. One person can list one server: delete the old one to publish a new one.",
                            "Du hast schon einen Server. Pro Person ist nur ein Server möglich: Lösche den alten, um einen neuen zu veröffentlichen.",
                        )
                    } else {
                        // Uses the app's current language at the time of failure.
                        throwable.userFacingMessage(app.language)
                    }
            }
            // Sits outside runCatching's callbacks, so checking is cleared after both success and
            // failure.
            checking.value = false
        }
    }
}
