/*
 * Builds a detail screen from one Card passed in the intent. The card's action decides whether a
 * fragment or a single image fills the shared detail layout.
 */
package fr.synonia.nrj.activities

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import fr.synonia.nrj.R
import fr.synonia.nrj.fragments.FavoritesFragment
import fr.synonia.nrj.models.Card
import fr.synonia.nrj.utils.PicassoUtils

/**
 * A home card in full screen (extra "EXTRA_CARD"): the favorites card shows the favorites screen, any
 * other its image, title and colour.
 */
class CardActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        val card = intent.getSerializableExtra("EXTRA_CARD") as Card
        findViewById<TextView>(R.id.detailTitleTextView).text = card.title
        // The colour is stored without the leading hash, so "FF0000" becomes "#FF0000". A
        // malformed value makes parseColor throw.
        if (!card.color.isNullOrEmpty()) findViewById<View>(R.id.detailLayout).setBackgroundColor(Color.parseColor("#" + card.color))
        if (card.action == Card.Action.FAVORITES) {
            // The fragment is added only on a fresh start. After recreation the fragment manager
            // restores it itself, and replacing it again would rebuild it for nothing.
            if (savedInstanceState == null) supportFragmentManager.beginTransaction().replace(R.id.detailContainer, FavoritesFragment.newInstance()).commit()
        } else if (!card.fullscreenImage.isNullOrEmpty()) {
            PicassoUtils.with(this).load(card.fullscreenImage).into(findViewById<ImageView>(R.id.detailImageView))
        }
    }
}
