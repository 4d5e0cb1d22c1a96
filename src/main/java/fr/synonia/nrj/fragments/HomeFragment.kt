package fr.synonia.nrj.fragments

import android.content.Intent
import androidx.fragment.app.Fragment
import fr.synonia.nrj.BaseApplication
import fr.synonia.nrj.R
import fr.synonia.nrj.models.Video
import fr.synonia.nrj.player.NRJPlayer
import fr.synonia.nrj.utils.SharedUtils
import com.afollestad.materialdialogs.MaterialDialog

class HomeFragment : Fragment() {

    /**
     * Callback whose Boolean argument is unused. It shows the marketing error dialog only when a
     * user is logged in, and otherwise does nothing.
     */
    private class MarketingErrorDialog(private val fragment: HomeFragment) : (Boolean?) -> Unit {
        override fun invoke(isBlockByClosedSession: Boolean?) = showMarketingError(isBlockByClosedSession)

        private fun showMarketingError(isBlockByClosedSession: Boolean?) {
            if (SharedUtils.getInstance(BaseApplication.getContext()).isLoggedIn) {
                // Built with the fragment's context, so it must run while the fragment is
                // attached, since requireContext throws otherwise.
                MaterialDialog.Builder(fragment.requireContext())
                    .title(R.string.error_marketing_title)
                    .content(
                        if (SharedUtils.getInstance(fragment.activity).isGame)
                            R.string.error_marketing_content_game
                        else
                            R.string.error_marketing_content
                    )
                    .positiveText(android.R.string.ok)
                    .run {
                        try {
                            show()
                        } catch (e: Exception) {
                            // Failures while showing the dialog are ignored
                        }
                    }
            }
        }
    }

    /**
     * Stateless singleton, so one instance can serve every caller. It skips only for logged-in
     * users and ignores its argument.
     */
    private object SkipNextListener : (Boolean?) -> Unit {
        override fun invoke(isBlockByClosedSession: Boolean?) = skipToNextTrack(isBlockByClosedSession)

        private fun skipToNextTrack(isBlockByClosedSession: Boolean?) {
            if (SharedUtils.getInstance(BaseApplication.getContext()).isLoggedIn) {
                NRJPlayer.getInstance().skipToNext()
            }
        }
    }

    private object SkipPreviousListener : (Boolean?) -> Unit {
        override fun invoke(isBlockByClosedSession: Boolean?) = skipToPreviousTrack(isBlockByClosedSession)

        private fun skipToPreviousTrack(isBlockByClosedSession: Boolean?) {
            if (SharedUtils.getInstance(BaseApplication.getContext()).isLoggedIn) {
                NRJPlayer.getInstance().skipToPrevious()
            }
        }
    }

    /**
     * Launches the video screen only when logged in and the video has a title. Otherwise the call
     * does nothing. The player is stopped only if the launch returns without throwing.
     */
    private class LoginGatedVideoStarter(private val video: Video, private val fragment: HomeFragment, private val intent: Intent) : (Boolean?) -> Unit {
        override fun invoke(isBlockByClosedSession: Boolean?) = startVideoActivity(isBlockByClosedSession)

        private fun startVideoActivity(isBlockByClosedSession: Boolean?) {
            if (SharedUtils.getInstance(BaseApplication.getContext()).isLoggedIn && video.title != null) {
                // 787 is the request code of the video screen
                fragment.startActivityForResult(intent, 787)

                //stop the player while watching video
                NRJPlayer.getInstance().stop()
            }
        }
    }

}
