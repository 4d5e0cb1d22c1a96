package fr.synonia.nrj.activities

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import fr.synonia.nrj.R
import fr.synonia.nrj.models.Podcast

/** A podcast: its feed link and the episode asked for (extras "PODCAST_EXTRA", "EPISODE_ID_TO_PLAY"). */
class PodcastEpisodesListActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        val podcast = intent.getSerializableExtra("PODCAST_EXTRA") as Podcast
        findViewById<TextView>(R.id.detailTitleTextView).text = podcast.title ?: podcast.link
        val episodeId = intent.getIntExtra("EPISODE_ID_TO_PLAY", -1)
        if (episodeId != -1) findViewById<TextView>(R.id.detailTextView).text = episodeId.toString()
    }
}
