/*
 * Renders the companion banner that AdCompanionModel hands it. Once attached, the view becomes the
 * model's listener, and each onUpdate replaces its content with an ImageView or a WebView sized in
 * dp. A successful load makes the view visible, fires the creative-view tracking and tells the
 * listener. A missing resource hides the view and ends the display. Detaching cleans up the model,
 * so updates reach the view only while it is attached.
 */
package com.ad.core.companion

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import com.ad.core.companion.internal.AdCompanionModelInterface
import com.obleno.common.SDKError
import com.obleno.obfuscated.model.AdCompanionModel
import java.net.URL

/**
 * Shows the companion banner of the ad break now playing (its static image, or its HTML or frame in a
 * web view), and hides itself when there is none. A tap fires the click tracking and opens the
 * click-through unless the listener takes it.
 */
class AdCompanionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs), AdCompanionModelInterface.Listener {

    interface Listener {
        fun didDisplayAd(adCompanionView: AdCompanionView)
        fun didEndDisplay(adCompanionView: AdCompanionView)
        fun didFailToDisplayAd(adCompanionView: AdCompanionView, error: Error)
        fun onRenderProcessGone(adCompanionView: AdCompanionView, didCrash: Boolean)
        fun shouldOverrideClickThrough(adCompanionView: AdCompanionView, uri: Uri): Boolean
        fun willLeaveApplication(adCompanionView: AdCompanionView)
        fun willLoadAd(adCompanionView: AdCompanionView)
    }

    var listener: Listener? = null

    /**
     * The model is keyed by the view's id, or by a freshly generated id when the view has none.
     */
    private val model = AdCompanionModel(if (id != View.NO_ID) id else View.generateViewId())
    private var clickThrough: String? = null
    /**
     * True from didDisplayAd until the next empty update, so didEndDisplay is sent only for a
     * banner that was actually shown.
     */
    private var displaying = false

    init {
        // Starts hidden until a companion has loaded.
        visibility = View.GONE
        setOnClickListener { onClick() }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The listener is set before initialize and register, so any callback made during them
        // already finds this view.
        model.setListener(this)
        model.initialize()
        model.register()
    }

    override fun onDetachedFromWindow() {
        model.cleanup()
        super.onDetachedFromWindow()
    }

    override fun onInitializationFinished(companionId: Int) {}

    override fun onUpdate(companionId: Int, shouldUpdate: Boolean, companionResource: String?, companionResourceType: CompanionResourceType?,
                          companionClickThrough: String?, companionWidth: Int?, companionHeight: Int?) {
        // An update the model marks as not needed leaves the current banner exactly as it is.
        if (!shouldUpdate) return
        removeAllViews()
        clickThrough = companionClickThrough
        // No companion: the old content is already removed, so hide, and end the display only if
        // one was showing.
        if (companionResource == null || companionResourceType == null) {
            visibility = View.GONE
            if (displaying) listener?.didEndDisplay(this)
            displaying = false
            return
        }
        listener?.willLoadAd(this)
        val density = resources.displayMetrics.density
        // Sizes come in dp and become pixels through density: a width of 300 at density 2.0 gives
        // 600 px. A missing width fills the parent and a missing height wraps the content.
        val size = LayoutParams(companionWidth?.let { (it * density).toInt() } ?: LayoutParams.MATCH_PARENT,
            companionHeight?.let { (it * density).toInt() } ?: LayoutParams.WRAP_CONTENT)
        if (companionResourceType == CompanionResourceType.STATIC) {
            val image = ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
            addView(image, size)
            // The bitmap is fetched on a plain thread because network access is not allowed on the
            // main thread. The result is posted back to the main looper, the only thread that may
            // touch views.
            val handler = Handler(Looper.getMainLooper())
            Thread {
                val bitmap = try { URL(companionResource).openStream().use { BitmapFactory.decodeStream(it) } } catch (e: Exception) { null }
                // The result is applied only if this ImageView is still a child; a later update
                // has removed it otherwise, and a late bitmap must not land on the new banner. A
                // null bitmap (fetch or decode failed) counts as a failure.
                handler.post { if (image.parent === this) loaded(bitmap != null) { image.setImageBitmap(bitmap) } }
            }.start()
        } else {
            val web = WebView(context)
            addView(web, size)
            // An IFRAME resource is a url, so it is wrapped in an iframe tag; an HTML resource is
            // loaded as it is.
            val html = if (companionResourceType == CompanionResourceType.IFRAME) "<iframe src=\"$companionResource\"></iframe>" else companionResource
            web.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
            // Web content counts as displayed as soon as it is handed to the WebView, without
            // waiting for the page to finish.
            loaded(true) {}
        }
    }

    /**
     * Ends one load. On failure it reports to the model and the listener and leaves visibility
     * unchanged. On success it runs show, makes the view visible and fires the view tracking.
     */
    private fun loaded(ok: Boolean, show: () -> Unit) {
        if (!ok) {
            model.onContentFailedToLoad(null, "companion resource not loaded")
            listener?.didFailToDisplayAd(this, SDKError.buildSdkError(SDKError.SDKErrorCode.COMPANION_VIEW_FAILED_TO_LOAD_CONTENT))
            return
        }
        show()
        visibility = View.VISIBLE
        displaying = true
        model.fireCreatedViewTrackingUrls()
        listener?.didDisplayAd(this)
    }

    private fun onClick() {
        // Without a click-through a tap does nothing, not even tracking.
        val uri = clickThrough?.let { Uri.parse(it) } ?: return
        model.fireCompanionClickTrackingUrls()
        // Click tracking fires before the listener may take over; returning true stops the view
        // from opening the uri.
        if (listener?.shouldOverrideClickThrough(this, uri) == true) return
        listener?.willLeaveApplication(this)
        // NEW_TASK is needed because the view's context may not be an Activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
