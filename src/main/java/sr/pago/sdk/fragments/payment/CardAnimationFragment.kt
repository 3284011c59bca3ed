/*
 * Shows a full-screen Lottie animation for the card-reader step named by an AnimationType.
 * newInstance stores the type's name in the arguments. onCreateView reads it back, inflates the
 * matching layout and keeps the animation and parent views. onViewCreated then starts the
 * animation, swallows taps on both views, and for insertion and removal sets the asset by reader
 * type. Only the insertion screen gets a close button, which cancels the payment through SrPagoTP.
 */
package sr.pago.sdk.fragments.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.airbnb.lottie.LottieAnimationView
import com.srpago.sdkentities.reader.SrPagoDefinitions
import sr.pago.sdk.R
import sr.pago.sdk.SrPagoTP

class CardAnimationFragment : Fragment() {


    private lateinit var animationView: LottieAnimationView
    private lateinit var parentView: ConstraintLayout
    /**
     * Looked up only for INSERTION, so it stays null for every other type.
     */
    private var cancelButton: ImageView? = null
    private lateinit var type: AnimationType

    companion object {
        @JvmStatic
        fun newInstance(type: AnimationType): Fragment {

            val fragment = CardAnimationFragment()
            val bundle = Bundle()
            // Stored as the enum name and turned back into the enum with valueOf in onCreateView.
            bundle.putString("AnimationType", type.name)
            fragment.arguments = bundle
            fragment.retainInstance = true

            return fragment
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        // newInstance always sets this argument; without it, the nullable string would become
        // "null" and valueOf would throw.
        type = AnimationType.valueOf(this.getArguments()?.getString("AnimationType").toString())

        // The zeros are only placeholders, because the when below covers every enum value and each
        // branch overwrites all three.
        var layoutId = 0
        var animationViewId = 0
        var parentId = 0
        when (type) {
            AnimationType.INSERTION -> {
                layoutId = R.layout.fragment_card_animation_insert
                animationViewId = R.id.fr_card_anim
                parentId = R.id.fr_card_anim_parent
            }
            AnimationType.PIN_REQUEST -> {
                layoutId = R.layout.fragment_pin_waiting
                animationViewId = R.id.fr_pin_waiting_anim
                parentId = R.id.fr_pin_waiting_parent
            }
            // Reuses the insertion layout, but cancelButton stays null and onViewCreated sets no
            // asset, so the layout's own animation setting is kept.
            AnimationType.PIN_WRITTEN -> {
                layoutId = R.layout.fragment_card_animation_insert
                animationViewId = R.id.fr_card_anim
                parentId = R.id.fr_card_anim_parent
            }
            AnimationType.REMOVE -> {
                layoutId = R.layout.fragment_card_animation_remove
                animationViewId = R.id.fr_card_anim_remove_card
                parentId = R.id.fr_card_anim_remove_parent
            }
        }
        val view = inflater.inflate(layoutId, container, false)

        animationView = view.findViewById(animationViewId)
        parentView = view.findViewById(parentId)

        if (type == AnimationType.INSERTION) {
            cancelButton = view.findViewById(R.id.fr_card_anim_close)
        }

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        animationView.playAnimation()
        // Consume clicks so they don't reach the views underneath.
        animationView.setOnClickListener { }
        parentView.setOnClickListener { }

        if (cancelButton != null) {
            cancelButton?.setOnClickListener {
                // Disabled on the first tap, so further taps can't call cancelPayment again.
                cancelButton?.isEnabled = false
                SrPagoTP.getInstance().cancelPayment()
            }
        }


        if (type == AnimationType.INSERTION) {
            // A PAX_D180 reader gets the pinpad asset, and every other reader type gets the qpos
            // asset.
            if (SrPagoTP.getInstance().requireReaderType() == SrPagoDefinitions.Reader.PAX_D180)
                // Same id as animationView for this type, so this changes the asset of the view
                // already playing.
                requireView().findViewById<LottieAnimationView>(R.id.fr_card_anim).apply {
                    setAnimation("pinpad_anim_insert.json")
                }
            else
                requireView().findViewById<LottieAnimationView>(R.id.fr_card_anim).apply {
                    setAnimation("qpos_anim_insert.json")
                }
        } else if (type == AnimationType.REMOVE) {
            if (SrPagoTP.getInstance().requireReaderType() == SrPagoDefinitions.Reader.PAX_D180)
                // Same id as animationView for REMOVE; this is the removal counterpart of the
                // asset choice above.
                requireView().findViewById<LottieAnimationView>(R.id.fr_card_anim_remove_card).apply {
                    setAnimation("pinpad_anim_retrieve.json")
                }
            else
                requireView().findViewById<LottieAnimationView>(R.id.fr_card_anim_remove_card).apply {
                    setAnimation("qpos_anim_retrieve.json")
                }
        }
    }
}
