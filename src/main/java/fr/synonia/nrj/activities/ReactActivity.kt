package fr.synonia.nrj.activities

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/** The reaction page of the song on air, in a web view (extra "EXTRA_URL"). */
class ReactActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        setContentView(webView)
        intent.getStringExtra("EXTRA_URL")?.let { webView.loadUrl(it) }
    }
}
