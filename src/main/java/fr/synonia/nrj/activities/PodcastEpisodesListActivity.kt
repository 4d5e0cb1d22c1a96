package fr.synonia.nrj.activities

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import fr.synonia.nrj.R
import fr.synonia.nrj.models.Podcast
import fr.synonia.nrj.models.PodcastEpisode
import fr.synonia.nrj.models.callbacks.CustomRetrofitCallBack
import fr.synonia.nrj.player.NRJPlayer
import fr.synonia.nrj.rest.MTSAPI
import fr.synonia.nrj.rest.ServiceBuilder
import fr.synonia.nrj.rest.responseAPiWithCallback

/**
 * A podcast (extra "PODCAST_EXTRA"): the episodes of the feed at its link; a tapped episode plays, and
 * so does the episode asked for ("EPISODE_ID_TO_PLAY") once the feed has arrived. A feed that fails
 * to load shows the network error.
 */
class PodcastEpisodesListActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        val podcast = intent.getSerializableExtra("PODCAST_EXTRA") as Podcast
        findViewById<TextView>(R.id.detailTitleTextView).text = podcast.title ?: podcast.link
        val episodeId = intent.getIntExtra("EPISODE_ID_TO_PLAY", -1)
        val listView = ListView(this)
        findViewById<FrameLayout>(R.id.detailContainer).addView(listView)
        ServiceBuilder.create(MTSAPI::class.java).build(getString(R.string.mts_podcast_base_url)).getPodcast(podcast.link)
            .responseAPiWithCallback(object : CustomRetrofitCallBack<Podcast>() {
                override fun onResponse(feed: Podcast?) {
                    if (feed == null) return onFail(podcast, "empty feed")
                    findViewById<TextView>(R.id.detailTitleTextView).text = feed.title ?: podcast.link
                    listView.adapter = ArrayAdapter(this@PodcastEpisodesListActivity, R.layout.item_podcast_episode, feed.episodes.map { it.title })
                    listView.setOnItemClickListener { _, _, position, _ -> play(feed.episodes[position], feed) }
                    feed.episodes.firstOrNull { it.id == episodeId }?.let { play(it, feed) }
                }

                override fun onFail(error: Any, msg: String) {
                    findViewById<TextView>(R.id.detailTextView).setText(R.string.error_network)
                }
            })
    }

    /** The player's previous and next go through the episode's podcast. */
    private fun play(episode: PodcastEpisode, feed: Podcast) {
        episode.podcast = feed
        NRJPlayer.getInstance().play(episode)
    }
}
