/*
 * Shows the genre list from a bundled JSON file in a grid and turns each choice into a radios Card
 * for CardActivity. The adapter owns the items. The grid asks the adapter for view types to size
 * its cells, so the adapter has to be assigned before the layout manager is used.
 */
package fr.synonia.nrj.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import fr.synonia.nrj.R
import fr.synonia.nrj.adapters.WallGenreAdapter
import fr.synonia.nrj.models.Card
import fr.synonia.nrj.models.Genre

/**
 * The genre wall: the genres shipped with the app (assets) in a two-column grid, header and footer on
 * the full width. A genre, or "all radios", opens the radios card.
 */
class WallGenreActivity : AppCompatActivity(), WallGenreAdapter.OnItemClick {

    private lateinit var adapter: WallGenreAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val recyclerView = RecyclerView(this)
        // A fixed id lets the framework save and restore the RecyclerView's state, such as its
        // scroll position, across recreation.
        recyclerView.id = R.id.wallGenreRecyclerView
        recyclerView.setBackgroundResource(R.color.screen_background)
        setContentView(recyclerView)
        adapter = WallGenreAdapter(this)
        adapter.setListener(this)
        val layoutManager = GridLayoutManager(this, 2)
        layoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // View type 2 takes one of the two columns. Every other type, such as the header and
            // the footer, spans both columns.
            override fun getSpanSize(position: Int) = if (adapter.getItemViewType(position) == 2) 1 else 2
        }
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter
        val json = assets.open(GENRES_FILE).bufferedReader().use { it.readText() }
        adapter.addAll(Gson().fromJson<ArrayList<Genre>>(json, object : TypeToken<ArrayList<Genre>>() {}.type))
    }

    override fun OnItemClickListener(view: View, position: Int) {
        val genre = adapter.getItem(position)
        openRadios(genre.name, genre.image, genre.color)
    }

    override fun OnAllRadioButtonClickListener(view: View, position: Int) {
        // The "all radios" card carries no image and no colour. With the colour empty,
        // CardActivity keeps its layout background.
        openRadios(getString(R.string.all_radios), "", "")
    }

    override fun OnMixtapeButtonClickListener() {
        finish()
    }

    private fun openRadios(title: String, image: String, color: String) {
        val intent = Intent(this, CardActivity::class.java)
        intent.putExtra("EXTRA_CARD", Card("radios", "", title, image, image, false, color))
        startActivity(intent)
    }

    companion object {
        private const val GENRES_FILE = "genres.json"
    }
}
