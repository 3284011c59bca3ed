/*
 * On first creation only, it passes the available readers and the selected reader from the intent
 * to RegisterVinculationViewModel. That view model's callbacks then swap the chosen pairing
 * fragment into the content view. Child fragments call back through showToolbar, hideToolbar and
 * setFinalStep. setFinalStep arms a back callback whose state is saved and restored across
 * recreation.
 */
package sr.pago.sdk.readers.view

import android.app.Activity
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import sr.pago.sdk.features.readers.view.viewmodels.RegisterVinculationViewModel
import sr.pago.sdk.features.readers.view.views.RegisterVinculationView

/**
 * Pairing screen for the reader type chosen on [RegisterReaderActivity]: it shows the Bluetooth
 * or audio pairing fragment that its view model picks. Once the reader is paired (the final
 * step), leaving by back or up also reports RESULT_OK.
 */
class RegisterVinculationActivity : AppCompatActivity(), RegisterVinculationView {

    /**
     * Starts disabled, so back and up keep the default behaviour until setFinalStep(true); once
     * enabled, they finish with RESULT_OK.
     */
    private val finalStepCallback = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        onBackPressedDispatcher.addCallback(this, finalStepCallback)
        // Only on first creation: after that the FragmentManager restores the fragment that was
        // showing, and only the callback's state needs restoring.
        if (savedInstanceState == null) {
            val viewModel = ViewModelProvider(this)[RegisterVinculationViewModel::class.java]
            viewModel.initViewModel(this)
            viewModel.evaluateReaderToShow(
                intent.getIntArrayExtra(RegisterReaderSelectFragment.EXTRA_AVAILABLE_READERS),
                intent.getStringExtra(RegisterReaderSelectFragment.EXTRA_SELECTED_READER)
            )
        } else {
            // The callback object is new after recreation, so without this its enabled flag would
            // fall back to false.
            finalStepCallback.isEnabled = savedInstanceState.getBoolean(STATE_FINAL_STEP)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean(STATE_FINAL_STEP, finalStepCallback.isEnabled)
        super.onSaveInstanceState(outState)
    }

    override fun onBluetoothDeviceSelected(fragmentToShow: RegisterBluetoothDeviceFragment) {
        showFragment(fragmentToShow)
    }

    override fun onAudioDeviceSelected(fragmentToShow: RegisterAudioSelectDeviceFragment) {
        showFragment(fragmentToShow)
    }

    fun showToolbar() {
        supportActionBar?.show()
    }

    fun hideToolbar() {
        supportActionBar?.hide()
    }

    fun setFinalStep(finalStep: Boolean) {
        finalStepCallback.isEnabled = finalStep
    }

    override fun onSupportNavigateUp(): Boolean {
        // Sends up through the same dispatcher, so the final-step callback governs both up and
        // back.
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwards permission replies to whichever fragment is showing; nothing happens when the
        // container is empty.
        supportFragmentManager.findFragmentById(android.R.id.content)
            ?.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Plain commit, so the swap is scheduled and runs after the current callback returns.
     */
    private fun showFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(android.R.id.content, fragment)
            .commit()
    }

    companion object {
        private const val STATE_FINAL_STEP = "finalStep"
    }
}
