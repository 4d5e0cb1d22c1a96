/*
 * Builds the notification card in code from the params of the detector in
 * InAppNotificationDetector.shown. It registers itself as that detector's activity so that stop()
 * can close it, and it clears that reference when destroyed. Each button passes its id to the
 * detector as a detection and closes the screen.
 */
package com.obleno.obfuscated.inapp

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.obleno.interactivead.internal.model.InAppNotificationParams
import com.squareup.picasso.Picasso
import java.lang.ref.WeakReference

/**
 * The in-app notification of the shown InAppNotificationDetector: title, media, text and one button
 * per action, on a card over a backdrop, as the ad's layout colours them.
 */
internal class InAppNotificationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val detector = InAppNotificationDetector.shown?.get()
        // With no shown detector, or no InAppNotificationParams, the activity closes without
        // showing anything.
        val params = detector?.params ?: return finish()
        // Registered here so that InAppNotificationDetector.stop() can finish this screen.
        InAppNotificationDetector.activity = WeakReference(this)
        setContentView(notificationView(params, detector))
    }

    private fun notificationView(params: InAppNotificationParams, detector: InAppNotificationDetector): LinearLayout {
        val layout = params.layout
        // Layout sizes are in dp, so multiplying by density turns 16 dp into 48 px on a screen
        // with density 3.0.
        val density = resources.displayMetrics.density
        val card = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            val padding = (16 * density).toInt()
            setPadding(padding, padding, padding, padding)
            background = GradientDrawable().apply {
                setColor(Color.parseColor(layout.backgroundColor))
                // A null borderWidth draws a zero-width stroke.
                setStroke(((layout.borderWidth ?: 0.0) * density).toInt(), Color.parseColor(layout.borderColor))
                cornerRadius = (layout.roundCorners * density).toFloat()
            }
            // The alpha applies to the whole card, including its children.
            alpha = layout.alpha.toFloat()
        }
        params.title?.text?.let { title ->
            card.addView(TextView(this).apply {
                text = title
                setTextColor(Color.parseColor(params.title.color))
                textSize = 20f
            })
        }
        params.media?.url?.let { url ->
            card.addView(ImageView(this).also { Picasso.get().load(url).into(it) })
        }
        params.inAppText?.let { inAppText ->
            card.addView(TextView(this).apply {
                text = inAppText.content
                textSize = inAppText.size.toFloat()
                setTextColor(Color.parseColor(inAppText.color))
                if (inAppText.alignment == "center") gravity = Gravity.CENTER_HORIZONTAL
            })
        }
        params.buttons.forEach { button ->
            card.addView(Button(this).apply {
                text = button.text
                setTextColor(Color.parseColor(button.color))
                setOnClickListener {
                    // The button id is the action key that ActionInteractive looks up; the screen
                    // closes after reporting it.
                    detector.buttonTapped(button.id)
                    finish()
                }
            })
        }
        return LinearLayout(this).apply {
            gravity = Gravity.CENTER
            val backdrop = Color.parseColor(layout.backdropColor)
            // backdropAlpha is a 0 to 1 fraction scaled to 0 to 255, so 0.5 gives 127, while the
            // backdrop colour's red, green and blue are kept.
            setBackgroundColor(Color.argb((layout.backdropAlpha * 255).toInt(), Color.red(backdrop), Color.green(backdrop), Color.blue(backdrop)))
            addView(card)
        }
    }

    override fun onDestroy() {
        // Only this instance clears the reference, so the activity of a newer notification stays
        // registered.
        if (InAppNotificationDetector.activity?.get() === this) InAppNotificationDetector.activity = null
        super.onDestroy()
    }
}
