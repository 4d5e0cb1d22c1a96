package io.didomi.sdk

import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialogFragment
import io.didomi.sdk.common.ViewModelsFactory
import io.didomi.sdk.exceptions.DidomiNotReadyException
import io.didomi.sdk.notice.ConsentNoticeViewModel

/**
 * The consent notice on TV, inside TVNoticeDialogActivity: agree, disagree, learn more (the
 * preferences screens) and the privacy policy (a QR code slider). It registers itself with Didomi
 * from onCreate until onDestroy, so that Didomi.hideNotice closes it.
 */
class TVConsentNoticeFragment : AppCompatDialogFragment() {

    private lateinit var viewModel: ConsentNoticeViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val didomi = Didomi.getInstance()
        didomi.setNoticeFragment(this)
        viewModel = ViewModelsFactory.createConsentNoticeViewModelFactory(
            didomi.configurationRepository, didomi.eventsRepository, didomi.languagesHelper
        ).getModel(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_tv_consent_notice, container, false)
        view.findViewById<TextView>(R.id.notice_text).text = Html.fromHtml(viewModel.noticeText)
        view.findViewById<Button>(R.id.button_agree).apply {
            text = viewModel.agreeButtonLabel
            setOnClickListener { viewModel.onAgreeButtonClicked() }
            requestFocus()
        }
        view.findViewById<Button>(R.id.button_disagree).apply {
            text = viewModel.disagreeButtonLabel
            setOnClickListener { viewModel.onDisagreeButtonClicked() }
        }
        view.findViewById<Button>(R.id.button_learn_more).apply {
            text = viewModel.learnMoreButtonLabel
            setOnClickListener {
                viewModel.onLearnMoreButtonClicked()
                try {
                    Didomi.getInstance().showPreferences(activity as AppCompatActivity)
                } catch (e: DidomiNotReadyException) {
                    Log.e("Unable to show the preferences", e)
                }
            }
        }
        view.findViewById<Button>(R.id.button_privacy).setOnClickListener {
            (activity as? TVNoticeFragmentListener)?.onPrivacyPolicyClicked()
        }
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        Didomi.getInstance().clearNoticeFragment(this)
    }

    /**
     * Didomi.hideNotice (after an answer here or a save in the preferences) closes the host. It
     * may run while the host is stopped behind the preferences, so the removal allows state loss.
     */
    override fun dismiss() {
        dismissAllowingStateLoss()
        (activity as? TVNoticeFragmentListener)?.onNoticeDismissed()
    }
}
