package fr.synonia.nrj.activities

import android.graphics.Color
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import fr.synonia.nrj.R
import fr.synonia.nrj.models.Card
import fr.synonia.nrj.utils.PicassoUtils

/** A home card in full screen: its image, title and colour (extra "EXTRA_CARD"). */
class CardActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail)
        val card = intent.getSerializableExtra("EXTRA_CARD") as Card
        findViewById<TextView>(R.id.detailTitleTextView).text = card.title
        if (!card.color.isNullOrEmpty()) findViewById<android.view.View>(R.id.detailLayout).setBackgroundColor(Color.parseColor("#" + card.color))
        if (!card.fullscreenImage.isNullOrEmpty()) PicassoUtils.with(this).load(card.fullscreenImage).into(findViewById<ImageView>(R.id.detailImageView))
    }
}
