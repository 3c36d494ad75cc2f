/*
 * Exposes the login screen's state as a StateFlow. activate moves it from Idle through Loading to
 * either Authenticated with the winning server or Error. It tries the servers one at a time, in
 * list order.
 */
package com.renbelio.ottpro.ui.login

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginViewModel(application: Application) : AndroidViewModel(application) {
    private val _state = MutableStateFlow<LoginUiState>(LoginUiState.Idle)
    val state: StateFlow<LoginUiState> = _state

    /**
     * Signs in on the first server of [dnsList] that accepts the account; RemoteActivation checks
     * auth, status and expiry and saves the session. The last server's refusal is shown.
     */
    fun activate(user: String, pass: String, dnsList: List<String>) {
        // Blank input fails at once, so no server is contacted.
        if (user.isBlank() || pass.isBlank()) {
            _state.value = LoginUiState.Error("Informe usuário e senha.")
            return
        }
        if (dnsList.isEmpty()) {
            _state.value = LoginUiState.Error("Nenhum servidor disponível. Tente novamente em instantes.")
            return
        }
        _state.value = LoginUiState.Loading
        viewModelScope.launch {
            var failure = "Falha ao conectar ao servidor."
            for (server in dnsList) {
                // Each attempt runs on the IO dispatcher, and runCatching turns any thrown
                // exception into a failed Result. One server's failure therefore moves on to the
                // next server instead of ending the coroutine.
                val result = withContext(Dispatchers.IO) {
                    runCatching { RemoteActivation.authenticate(getApplication(), server, user.trim(), pass) }
                }
                if (result.isSuccess) {
                    _state.value = LoginUiState.Authenticated(server)
                    return@launch
                }
                // Keeps the latest non-null message. For example, if A fails with message "x" and
                // B fails with no message, "x" is shown.
                failure = result.exceptionOrNull()?.message ?: failure
            }
            _state.value = LoginUiState.Error(failure)
        }
    }
}
