package fr.synonia.nrj.ui.controllers

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.squareup.otto.Subscribe
import fr.synonia.nrj.BaseApplication
import fr.synonia.nrj.R
import fr.synonia.nrj.models.Media
import fr.synonia.nrj.models.events.PlayingStateChangeEvent
import fr.synonia.nrj.player.NRJPlayer
import fr.synonia.nrj.utils.SharedUtils

/**
 * The play/pause button (`playButton`) inside a container: it shows play or pause after the player's
 * state and pauses or plays on a tap. With nothing chosen yet it plays the last radio listened to, or
 * the first radio, with all radios as the skip list. [onClick] is told after each tap.
 */
class PlayPauseButtonController(context: Context?, container: View, private val onClick: View.OnClickListener?) {

    private val context = context ?: container.context
    private val button: ImageView = container.findViewById(R.id.playButton)
    private var media: Media? = null

    init {
        button.setOnClickListener { v ->
            toggle()
            onClick?.onClick(v)
        }
        BaseApplication.eventBus!!.register(this)
        refreshView()
    }

    fun setMedia(media: Media?) {
        this.media = media
    }

    fun refreshView() {
        button.setImageResource(if (NRJPlayer.getInstance().isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
    }

    private fun toggle() {
        val player = NRJPlayer.getInstance()
        when {
            player.isPlaying -> player.pause()
            media != null || player.currentMedia != null -> player.play(false)
            else -> {
                val radios = BaseApplication.getAllWebRadios()
                val radio = BaseApplication.getRadioById(SharedUtils.getInstance(context).lastListenedRadio) ?: radios.first()
                player.play(radio, radios, false)
            }
        }
        refreshView()
    }

    @Subscribe
    fun onPlayingStateChangeEvent(@Suppress("UNUSED_PARAMETER") event: PlayingStateChangeEvent) {
        button.post { refreshView() }
    }

    fun destroy() {
        BaseApplication.eventBus!!.unregister(this)
    }
}
