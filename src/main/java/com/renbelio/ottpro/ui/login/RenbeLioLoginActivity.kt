/*
 * Shows the login screen, or goes straight to the home screen when a session is stored and neither
 * a forced nor a startup login is requested. The form is filled from saved session values, and the
 * screen shows a device hash, the local IPv4 address and the API level before installing helpers
 * for expired and remote activation. The activate button passes the typed credentials and the
 * stored DNS list to the view model, whose state flow then drives the status text, the button's
 * enabled state and navigation. Meanwhile a coroutine refreshes panel branding and registers the
 * device hash, ignoring failures.
 */
package com.renbelio.ottpro.ui.login

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.renbelio.ottpro.R
import com.renbelio.ottpro.data.AppConfigRenbeLio
import com.renbelio.ottpro.data.BrandingSlc
import com.renbelio.ottpro.data.SessionPrefs
import com.renbelio.ottpro.data.remote.PanelClientStudioTonnyLiveCode
import com.renbelio.ottpro.ui.common.ExpiredSupport
import com.renbelio.ottpro.ui.common.StandardViewport
import java.net.NetworkInterface
import java.security.MessageDigest
import java.util.Collections
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest

class RenbeLioLoginActivity : AppCompatActivity() {
    /**
     * viewModels() scopes the view model to this activity, so its state flow survives
     * configuration changes such as recreation.
     */
    private val viewModel: LoginViewModel by viewModels()
    private lateinit var edtUser: EditText
    private lateinit var edtPass: EditText

    private lateinit var tvState: TextView
    private lateinit var btnActive: Button
    private lateinit var tvMacHash: TextView
    private lateinit var tvVersion: TextView
    private lateinit var tvDeviceInfo: TextView
    private lateinit var session: SessionPrefs

    @SuppressLint("HardwareIds")
    override fun onCreate(savedInstanceState: Bundle?) {
        // Lock to landscape before the layout is created.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        StandardViewport.install(this)

        session = SessionPrefs(this)
        val forceLogin = intent.getBooleanExtra("mr_expired_login", false)
        // On this early return no view is looked up and no collector is launched, so the lateinit
        // view fields stay uninitialised and only openHome runs.
        if (!forceLogin && !RemoteActivation.isStartupLogin(this) && session.isLoggedIn()) {
            openHome()
            return
        }

        edtUser = findViewById(R.id.edt_auth_user_name)
        edtPass = findViewById(R.id.edt_auth_password)
        tvState = findViewById(R.id.tv_state)
        tvMacHash = findViewById(R.id.tv_mac_hash_id)
        tvVersion = findViewById(R.id.tv_version)
        tvDeviceInfo = findViewById(R.id.tv_device_info)
        btnActive = findViewById(R.id.btn_active)

        // Hide box chrome that this login screen does not use.
        findViewById<View?>(R.id.ll_hotel_num)?.visibility = View.GONE
        findViewById<View?>(R.id.ll_active_time)?.visibility = View.GONE
        findViewById<View?>(R.id.ll_expire_wrapper)?.visibility = View.GONE
        findViewById<View?>(R.id.ll_mac_address)?.visibility = View.GONE
        findViewById<View?>(R.id.btn_return)?.visibility = View.GONE
        findViewById<View?>(R.id.btn_system_setting)?.visibility = View.GONE
        findViewById<View?>(R.id.rl_connect_way)?.visibility = View.GONE

        val wallpaper = findViewById<ImageView>(R.id.iv_login_wallpaper)
        BrandingSlc.applyWallpaper(wallpaper, session.wallpaperUrl)

        edtUser.setText(session.username)
        // The username is always prefilled, even when empty, but the password only when it is
        // non-blank.
        if (session.password.isNotBlank()) {
            edtPass.setText(session.password)
        }

        tvMacHash.text = deviceHash()
        tvVersion.text = getString(R.string.aboutus_version, "5.8.53_tv")
        val ip = localIp()
        tvDeviceInfo.text = getString(
            R.string.device_info_footer,
            ip ?: "0.0.0.0",
            Build.VERSION.SDK_INT
        )
        tvState.setText(R.string.not_certified)
        ExpiredLogin.install(this)
        RemoteActivation.installLogin(this)
        // The logo is first shown with an empty URL and a false flag, and is shown again with the
        // panel's logo URL and true once the bootstrap fetch succeeds.
        StableLoginLogo.show(findViewById(R.id.iv_logo), "", AppConfigRenbeLio.panelUrl, false)

        findViewById<Button?>(R.id.btn_back_layout_title_bar_common)?.setOnClickListener { finishAffinity() }
        btnActive.setOnClickListener {
            val user = edtUser.text?.toString().orEmpty()
            val pass = edtPass.text?.toString().orEmpty()
            // The fields are read at click time, and null text becomes an empty string, so blank
            // credentials still reach the view model.
            viewModel.activate(user, pass, session.getDnsList())
        }

        // Refresh panel settings and register this device; failures are ignored.
        lifecycleScope.launch {
            // Any exception from the fetch is swallowed, and getOrNull turns it into null, so the
            // let block is skipped and the logo and wallpaper set earlier stay.
            runCatching { PanelClientStudioTonnyLiveCode.fetchBootstrap() }
                .getOrNull()
                ?.let {
                    // applyPanel runs first so that session.wallpaperUrl, read two lines later,
                    // reflects the new panel data.
                    session.applyPanel(it)
                    StableLoginLogo.show(findViewById(R.id.iv_logo), it.logoUrl, AppConfigRenbeLio.panelUrl, true)
                    BrandingSlc.applyWallpaper(findViewById(R.id.iv_login_wallpaper), session.wallpaperUrl)
                }
            // Registration is attempted whether or not the bootstrap fetch succeeded, and its
            // result and any exception are discarded.
            runCatching { PanelClientStudioTonnyLiveCode.registerDevice(deviceHash()) }
        }

        TrialGenerator.install(this)

        lifecycleScope.launch {
            // The collection is tied to lifecycleScope, so it stops when the activity is
            // destroyed, and collectLatest drops unfinished handling of an older state.
            viewModel.state.collectLatest { state ->
                when (state) {
                    // Idle does not touch the button; only the Authenticated and Error branches
                    // re-enable it after Loading disables it.
                    LoginUiState.Idle -> {
                        tvState.setText(R.string.not_certified)
                    }

                    LoginUiState.Loading -> {
                        tvState.text = getString(R.string.loading)
                        btnActive.isEnabled = false
                    }

                    is LoginUiState.Authenticated -> {
                        btnActive.isEnabled = true
                        tvState.text = getString(R.string.admin_installer_welcome, session.username)
                        openHome()
                    }

                    is LoginUiState.Error -> {
                        btnActive.isEnabled = true
                        tvState.text = state.message
                        ExpiredSupport.loginError(this@RenbeLioLoginActivity, state.message)
                        ExpiredLogin.panelStatus(this@RenbeLioLoginActivity, state.message)
                    }
                }
            }
        }
    }

    private fun deviceHash(): String {
        // When ANDROID_ID is null the same fixed string is hashed, so every such device yields an
        // identical hash.
        val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "ottpro-device"
        // MD5 gives 16 bytes, each formatted as two lowercase hex digits, for 32 characters; a
        // byte of -1 prints as "ff", because %02x formats a negative Byte as its unsigned value.
        return MessageDigest.getInstance("MD5")
            .digest(androidId.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    private fun localIp(): String? {
        return try {
            // Addresses are scanned in enumeration order, and the first one that is not loopback
            // and has no colon, which rules out IPv6, is returned.
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .flatMap { netIf -> Collections.list(netIf.inetAddresses) }
                .firstOrNull { !it.isLoopbackAddress && it.hostAddress?.contains(':') != true }
                ?.hostAddress
        } catch (_: Exception) {
            null
        }
    }

    private fun openHome() {
        // Both the already-logged-in early exit and the Authenticated state leave this screen
        // through this call.
        RemoteActivation.enterApp(this)
    }
}
