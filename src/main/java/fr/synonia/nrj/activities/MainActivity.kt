package fr.synonia.nrj.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import fr.synonia.nrj.R
import io.didomi.sdk.Didomi

/** The launcher screen: a toolbar, the fragment container and the mini player's slot. */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        Didomi.getInstance().setupUI(this)
    }
}
