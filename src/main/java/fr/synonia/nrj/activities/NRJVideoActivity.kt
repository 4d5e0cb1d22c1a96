package fr.synonia.nrj.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import fr.synonia.nrj.R
import fr.synonia.nrj.models.Video

/** The video screen: the video's title and the url it plays (extras "EXTRA_URL", "EXTRA_VIDEO", "IS_LIVE"). */
class NRJVideoActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        val video = intent.getSerializableExtra(EXTRA_VIDEO) as Video
        findViewById<TextView>(R.id.detailTitleTextView).text = video.title
        findViewById<TextView>(R.id.detailTextView).text = intent.getStringExtra(EXTRA_URL)
    }

    companion object {
        private const val EXTRA_URL = "EXTRA_URL"
        private const val EXTRA_VIDEO = "EXTRA_VIDEO"

        @JvmStatic
        fun newIntent(context: Context?, url: String?, video: Video): Intent =
            Intent(context, NRJVideoActivity::class.java).putExtra(EXTRA_URL, url).putExtra(EXTRA_VIDEO, video)
    }
}
