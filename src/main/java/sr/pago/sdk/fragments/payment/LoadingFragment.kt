/*
 * Shows a loading screen with a title, a caption and a Lottie animation, where the part of the
 * animation that plays depends on one of three states. newInstance stores the texts and the state
 * name in the arguments. onViewCreated reads them back, starts the animation and registers the
 * fragment in the shared companion instance. updateTexts posts later changes to the main thread,
 * and a back button is shown only for FAILURE. isShowing reads the shared instance, and onDestroy
 * clears it.
 */
package sr.pago.sdk.fragments.payment

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import sr.pago.sdk.R
import sr.pago.sdk.utils.Logger

class LoadingFragment : Fragment() {
    companion object {
        private const val TITLE_EXTRA = "titleExtra"
        private const val CAPTION_EXTRA = "captionExtra"
        private const val STATE_EXTRA = "stateExtra"

        /**
         * Shared by every LoadingFragment object, so isShowing and updateTexts act on whichever
         * fragment registered last.
         */
        var instance: LoadingFragment? = null

        /**
         * False also when the instance exists but its view is gone, as on the back stack.
         */
        fun isShowing(): Boolean {
            return if (instance != null) {
                instance!!.view?.findViewById<LottieAnimationView?>(R.id.fr_loading_bar) != null
            } else {
                false
            }
        }

        /**
         * The state is stored as its enum name so that onViewCreated can restore it with valueOf.
         */
        fun newInstance(title: String, caption: String, state: LoadingState): LoadingFragment {
            val bundle = Bundle()
            bundle.putString(TITLE_EXTRA, title)
            bundle.putString(CAPTION_EXTRA, caption)
            bundle.putString(STATE_EXTRA, state.name)
            val fragment = LoadingFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Each state is a (min, max) fraction of the same animation's length. For example, SUCCESS
     * plays only from 0.32 to 0.45.
     */
    enum class LoadingState {
        LOADING {
            override val values: Pair<Float, Float>
                get() = Pair(0f, 0.28f)
        },
        SUCCESS {
            override val values: Pair<Float, Float>
                get() = Pair(0.32f, 0.45f)
        },
        FAILURE {
            override val values: Pair<Float, Float>
                get() = Pair(0.82f, 0.97f)
        };

        abstract val values: Pair<Float, Float>
    }

    /**
     * Posts run on the main looper, so the view changes in updateTexts happen on the UI thread
     * even when they are called from another thread.
     */
    private var mHandler = Handler(Looper.getMainLooper())
    private var currentState = LoadingState.LOADING

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mHandler = Handler(Looper.getMainLooper())
        return inflater.inflate(R.layout.fragment_loading, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val textView = requireView().findViewById<TextView>(R.id.fr_loading_text)
        textView.text = arguments?.getString(TITLE_EXTRA)
        val captionTV = requireView().findViewById<TextView>(R.id.fr_loading_caption)
        captionTV.text = arguments?.getString(CAPTION_EXTRA)
        // A missing argument becomes the string "null", which valueOf rejects with
        // IllegalArgumentException, so this relies on the arguments set by newInstance.
        currentState = LoadingState.valueOf(arguments?.getString(STATE_EXTRA).toString())
        val progressBar = requireView().findViewById<LottieAnimationView>(R.id.fr_loading_bar)
        progressBar.visibility = View.VISIBLE
        startAnimation()
        // The fragment whose view was created last registers, also when it replaces one whose
        // onDestroy has not run yet.
        instance = this

        val cancelButton = requireView().findViewById<Button>(R.id.fr_loading_next)
        // Closing goes through the activity's back handling instead of removing the fragment
        // directly.
        cancelButton.setOnClickListener { requireActivity().onBackPressed() }
        if (currentState == LoadingState.FAILURE) {
            cancelButton.visibility = View.VISIBLE
        } else {
            cancelButton.visibility = View.GONE
        }
    }

    /**
     * Pausing first lets the new segment range take effect before playback resumes. LOADING loops
     * without end at normal speed, while SUCCESS and FAILURE play their segment once at 1.5x
     * speed.
     */
    private fun startAnimation() {
        requireView().findViewById<LottieAnimationView>(R.id.fr_loading_bar).pauseAnimation()
        requireView().findViewById<LottieAnimationView>(R.id.fr_loading_bar).setMinAndMaxProgress(
            currentState.values.first,
            currentState.values.second
        )
        if (currentState == LoadingState.LOADING) {
            requireView().findViewById<LottieAnimationView>(R.id.fr_loading_bar).repeatCount =
                LottieDrawable.INFINITE
            requireView().findViewById<LottieAnimationView>(R.id.fr_loading_bar).speed = 1.0f
        } else {
            requireView().findViewById<LottieAnimationView>(R.id.fr_loading_bar).repeatCount = 0
            requireView().findViewById<LottieAnimationView>(R.id.fr_loading_bar).speed = 1.5f
        }
        requireView().findViewById<LottieAnimationView>(R.id.fr_loading_bar).resumeAnimation()
    }

    /**
     * Texts and the button go to the registered instance's view, while the state comparison and
     * startAnimation use this fragment's own fields.
     */
    fun updateTexts(title: String, caption: String, state: LoadingState) {
        if (instance != null) {
            mHandler.post {
                try {
                    instance!!.requireView().findViewById<TextView>(R.id.fr_loading_text).text =
                        title
                    instance!!.requireView().findViewById<TextView>(R.id.fr_loading_caption).text =
                        caption
                    // Only a real state change restarts the animation, so calling again with the
                    // same state only swaps the texts and the loop keeps running.
                    if (currentState != state) {
                        currentState = state
                        startAnimation()
                    }
                    if (currentState == LoadingState.FAILURE) {
                        instance!!.requireView().findViewById<Button>(R.id.fr_loading_next).visibility = View.VISIBLE
                    } else {
                        instance!!.requireView().findViewById<Button>(R.id.fr_loading_next).visibility = View.GONE
                    }
                } catch (ex: Exception) {
                    Logger.logError(ex)
                }
            }
        } else {
            // Retry until the fragment's view has been created and registered as the instance.
            mHandler.postDelayed({ updateTexts(title, caption, state) }, 100)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared only if no later fragment has registered since.
        if (instance === this) instance = null
    }
}
