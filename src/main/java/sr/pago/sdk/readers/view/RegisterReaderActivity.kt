/*
 * Hosts RegisterReaderSelectFragment in the content view and lets AvailableReadersViewModel decide
 * what it offers. The view model's callbacks reach this activity as an AvailableReadersView, and
 * the activity passes them on to the fragment. Results from launched screens and permission
 * replies also arrive here. They are either forwarded or turned into this activity's own result.
 */
package sr.pago.sdk.readers.view

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.srpago.sdkentities.features.core.domain.managers.PreferencesManager
import com.srpago.sdkentities.features.core.domain.managers.RemoteConfigManager
import sr.pago.sdk.features.readers.domain.usecases.AvailableReadersUseCase
import sr.pago.sdk.features.readers.view.viewmodels.AvailableReadersViewModel
import sr.pago.sdk.features.readers.view.views.AvailableReadersView

/**
 * Reader pairing entry screen: shows the reader type choice and hands it the readers that the
 * remote flags and the account allow. A successful vinculation finishes it with RESULT_OK and
 * the vinculation's data, except in the registration flow, where the choice screen goes on to
 * card activation itself.
 */
class RegisterReaderActivity : AppCompatActivity(), AvailableReadersView {

    private lateinit var availableReadersViewModel: AvailableReadersViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the FragmentManager restores the fragment, so adding it again would stack
        // a second copy.
        if (savedInstanceState == null) {
            // commitNow, not commit, so the fragment is attached before checkReadersEnabled runs
            // and before any callback looks it up through selectFragment.
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, RegisterReaderSelectFragment())
                .commitNow()
        }
        // The factory supplies the view model's constructor dependencies, which the default
        // provider can't create. It is only invoked when no view model exists yet for this
        // activity.
        availableReadersViewModel = ViewModelProvider(this, object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                AvailableReadersViewModel(
                    PreferencesManager(applicationContext),
                    AvailableReadersUseCase(RemoteConfigManager())
                ) as T
        })[AvailableReadersViewModel::class.java]
        availableReadersViewModel.initViewModel(this)
        availableReadersViewModel.checkReadersEnabled()
    }

    override fun setAvailableReaders(availableIds: IntArray) {
        selectFragment().setAvailableReaders(availableIds)
    }

    override fun hideAudioReaders() {
        selectFragment().hideAudioOption()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A missing extra counts as false, so only a launch that set fromRegisterActivity to true
        // stays open on RESULT_OK. Any other result code leaves this screen open.
        if (resultCode == Activity.RESULT_OK && !intent.getBooleanExtra(EXTRA_FROM_REGISTER, false)) {
            setResult(resultCode, data)
            finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        selectFragment().onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Assumes the content container holds the select fragment; the cast throws if the container
     * holds another fragment or none.
     */
    private fun selectFragment(): RegisterReaderSelectFragment =
        supportFragmentManager.findFragmentById(android.R.id.content) as RegisterReaderSelectFragment

    companion object {
        private const val EXTRA_FROM_REGISTER = "fromRegisterActivity"
    }
}
