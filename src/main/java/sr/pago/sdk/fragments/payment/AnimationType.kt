/*
 * Lists the four card-reader prompts that CardAnimationFragment can animate.
 */
package sr.pago.sdk.fragments.payment

enum class AnimationType {
    INSERTION, PIN_REQUEST, PIN_WRITTEN, REMOVE
}
