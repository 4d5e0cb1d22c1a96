package com.obleno.obfuscated.action

import com.obleno.common.AdPlayer
import com.obleno.interactivead.internal.model.ActionTypeData
import com.obleno.interactivead.internal.model.PlayMediaFileParams
import com.obleno.obfuscated.tracking.TrackingEvent

/** Plays the media file in the ad's player (set by the interactive that owns the action). */
internal class PlayMediaFileAction(data: ActionTypeData) : BaseAction(data) {

    var adPlayer: AdPlayer? = null

    override fun start() {
        val mediaFile = (actionTypeData.params as? PlayMediaFileParams)?.mediaFile
        val player = adPlayer
        if (mediaFile.isNullOrEmpty() || player == null) {
            track(TrackingEvent.ERROR)
        } else {
            player.load(mediaFile)
            player.play()
            track(TrackingEvent.START)
        }
        finished()
    }
}
