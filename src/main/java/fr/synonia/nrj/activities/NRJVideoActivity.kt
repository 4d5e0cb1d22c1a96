/*
 * Plays one video in a VideoView created in code and added to the shared detail container. Callers
 * build the launching intent with newIntent, which keeps the extra keys private to this class.
 */
package fr.synonia.nrj.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.FrameLayout
import android.widget.MediaController
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.app.AppCompatActivity
import fr.synonia.nrj.R
import fr.synonia.nrj.models.Video

/**
 * The video screen: the video's title, and the video at its url played in a VideoView (extras "EXTRA_URL",
 * "EXTRA_VIDEO"); a live one ("IS_LIVE") gets no pause and seek controls.
 */
class NRJVideoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        // The cast fails if EXTRA_VIDEO is missing, so the activity has to be started with an
        // intent that carries a Video, as newIntent does.
        val video = intent.getSerializableExtra(EXTRA_VIDEO) as Video
        findViewById<TextView>(R.id.detailTitleTextView).text = video.title
        val videoView = VideoView(this)
        findViewById<FrameLayout>(R.id.detailContainer).addView(videoView)
        // Without a MediaController the view shows no pause or seek bar. IS_LIVE defaults to false
        // and newIntent does not set it, so videos opened that way get the controls.
        if (!intent.getBooleanExtra(IS_LIVE, false)) videoView.setMediaController(MediaController(this))
        videoView.setVideoURI(Uri.parse(intent.getStringExtra(EXTRA_URL)))
        videoView.start()
    }

    companion object {
        private const val EXTRA_URL = "EXTRA_URL"
        private const val EXTRA_VIDEO = "EXTRA_VIDEO"
        private const val IS_LIVE = "IS_LIVE"

        @JvmStatic
        fun newIntent(context: Context?, url: String?, video: Video): Intent =
            Intent(context, NRJVideoActivity::class.java).putExtra(EXTRA_URL, url).putExtra(EXTRA_VIDEO, video)
    }
}
