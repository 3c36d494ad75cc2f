/*
 * Login screen states: idle, loading, signed in on a given server, or failed with a message.
 */
package com.renbelio.ottpro.ui.login

sealed class LoginUiState {
    object Idle : LoginUiState()
    object Loading : LoginUiState()
    data class Authenticated(val server: String) : LoginUiState()
    data class Error(val message: String) : LoginUiState()
}
