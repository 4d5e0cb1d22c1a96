/*
 * Shows the TV consent notice as a full-screen dialog whose window background is transparent.
 * onCreate places the consent notice fragment in its container and starts listening to back stack
 * changes. When the privacy fragment is added on top, a colored background fades in and focus is
 * blocked everywhere except the top fragment. When that fragment is popped, the background fades
 * out and the root can take focus again. The notice reaches this activity through the listener
 * callbacks, which open the privacy fragment or finish the activity.
 */
package io.didomi.sdk

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import io.didomi.sdk.qrcode.TVNoticePrivacyFragment

class TVNoticeDialogActivity : AppCompatActivity(), TVNoticeFragmentListener {

    /**
     * Root fragment container found in onCreate, so it must be set before any back stack change;
     * updateFocusability switches its focus mode.
     */
    private lateinit var rootView: ViewGroup

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        // A transparent color with zero insets leaves the window without a visible background, so
        // only the layout's own views are drawn.
        window.setBackgroundDrawable(InsetDrawable(ColorDrawable(Color.TRANSPARENT), 0, 0, 0, 0))
        setContentView(R.layout.activity_tv_notice_dialog)
        rootView = findViewById(R.id.root_fragment_container)
        // Fires after each back stack change, both when showOurPrivacyPolicy adds its entry and
        // when back pops it, so the background and focus follow the fragment count.
        supportFragmentManager.addOnBackStackChangedListener {
            updateColoredBackground()
            updateFocusability()
        }
        showNotice()
    }

    override fun onResume() {
        // Forces the window to fill the screen in both dimensions each time the activity resumes.
        val params = window.attributes
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        params.height = WindowManager.LayoutParams.MATCH_PARENT
        window.attributes = params
        super.onResume()
    }

    private fun updateColoredBackground() {
        val view = findViewById<View>(R.id.view_colored_background)
        // Two fragments means the notice plus the privacy fragment, and fewer means the privacy
        // fragment was popped; with more than two, the background is left unchanged.
        val fragmentsCount = supportFragmentManager.fragments.size
        if (fragmentsCount == 2) {
            showColoredBackground(view)
        } else if (fragmentsCount < 2) {
            fadeOutColoredBackground(view)
        }
    }

    private fun showColoredBackground(view: View) {
        // Resetting the alpha to 0 makes each fade-in run from fully transparent up to the
        // configured alpha.
        view.alpha = 0F
        view.visibility = View.VISIBLE
        val alphaTypedValue = TypedValue()
        // The alpha is stored as a float dimension resource, so it is read through a TypedValue
        // rather than getDimension.
        resources.getValue(R.dimen.colored_background_alpha, alphaTypedValue, true)
        val alpha = alphaTypedValue.float
        // setListener(null) removes the listener left by fadeOutColoredBackground, which would
        // otherwise set the view to GONE when this fade-in ends.
        view.animate()
                .alpha(alpha)
                .setDuration(resources.getInteger(R.integer.fragment_slide_animation_time).toLong())
                .setListener(null)
    }

    private fun fadeOutColoredBackground(view: View) {
        val alphaTypedValue = TypedValue()
        resources.getValue(R.dimen.colored_background_alpha, alphaTypedValue, true)
        // Starting from the full configured alpha keeps the fade-out length the same even if a
        // fade-in was cut short.
        view.alpha = alphaTypedValue.float
        view.animate()
                .alpha(0F)
                .setDuration(resources.getInteger(R.integer.fragment_slide_animation_time).toLong())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator?) {
                        super.onAnimationEnd(animation)
                        view.visibility = View.GONE
                    }
                })
    }

    private fun updateFocusability() {
        val fragmentsCount = supportFragmentManager.fragments.size
        // More than one fragment means the privacy fragment sits above the notice, so D-pad focus
        // must not reach the notice underneath.
        if (fragmentsCount > 1) {
            // Block focus on the dialog root while more than one fragment is shown
            rootView.apply {
                isFocusable = false
                isFocusableInTouchMode = false
                descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                // Dropping the current focus keeps the notice from holding it while it is covered.
                clearFocus()
            }
            // each fragment of the dialog is not focusable
            for (i in 0 until fragmentsCount) {
                (supportFragmentManager.fragments[i].view as ViewGroup).apply {
                    isFocusable = false
                    isFocusableInTouchMode = false
                    descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                }
            }
        } else {
            // The dialog root can take focus again
            rootView.apply {
                isFocusable = true
                isFocusableInTouchMode = true
                descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
            }
        }
        // Runs in both branches, so the newest fragment always gets focus after a back stack
        // change.
        focusTopFragment()
    }

    /**
     * The last entry in the fragment list is the most recently added one, so only its descendants
     * are made focusable again before it requests focus.
     */
    private fun focusTopFragment() {
        (supportFragmentManager.fragments[supportFragmentManager.fragments.size - 1].view as ViewGroup)
                .descendantFocusability = ViewGroup.FOCUS_BEFORE_DESCENDANTS
        supportFragmentManager.fragments[supportFragmentManager.fragments.size - 1].view?.requestFocus()
    }

    fun showNotice() {
        // replace keeps at most one notice in its container, and the tag marks it as the consent
        // popup.
        val noticeFragment = TVConsentNoticeFragment()
        val beginTransaction = supportFragmentManager.beginTransaction()
                ?: return
        beginTransaction
                .replace(R.id.notice_fragment_container, noticeFragment, "io.didomi.dialog.CONSENT_POPUP")
                .commitAllowingStateLoss()
    }

    fun showOurPrivacyPolicy() {
        val qrCodePrivacyFragment = TVNoticePrivacyFragment()
        val beginTransaction = supportFragmentManager.beginTransaction()
                ?: return
        // The privacy fragment slides in from the right while the current content fades out; on
        // pop, the content fades back in as the fragment exits to the right.
        beginTransaction
                .setCustomAnimations(
                        R.anim.enter_from_right,
                        R.anim.fade_out,
                        R.anim.fade_in,
                        R.anim.exit_to_right
                )
        beginTransaction
                .add(R.id.slider_fragment_container, qrCodePrivacyFragment, "io.didomi.dialog.QR_CODE")
                ?.addToBackStack("io.didomi.dialog.QR_CODE")
        beginTransaction.commitAllowingStateLoss()
    }

    override fun onBackPressed() {
        // With only the notice shown, back is ignored, so the notice closes only through
        // onNoticeDismissed.
        if (supportFragmentManager.fragments.size == 1) return
        super.onBackPressed()
    }

    override fun onPrivacyPolicyClicked() {
        showOurPrivacyPolicy()
    }

    override fun onNoticeDismissed() {
        finish()
    }
}
