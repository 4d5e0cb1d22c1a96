/*
 * Fills the QR-code slider with the privacy policy URL, which is read from the app configuration.
 */
package io.didomi.sdk.qrcode

import io.didomi.sdk.Didomi
import io.didomi.sdk.R
import io.didomi.sdk.utils.QRCodeUtils

/**
 * The app's privacy policy on TV: a QR code of its URL.
 */
class TVNoticePrivacyFragment : TVQRCodeFragment() {

    /**
     * A getter with no backing field, so each read fetches the URL again from the shared SDK
     * instance.
     */
    private val privacyPolicyUrl: String
        get() = Didomi.getInstance().configurationRepository.appConfiguration.app.privacyPolicyURL

    override fun updateImage() {
        // The bitmap's pixel size comes from a dimension resource.
        qrImage.setImageBitmap(QRCodeUtils.encodeAsBitmap(privacyPolicyUrl, resources.getDimensionPixelSize(R.dimen.didomi_tv_qr_code_size)))
    }

    override fun updateTitle() {
        qrTitle.text = Didomi.getInstance().languagesHelper.getTranslation("privacy_policy")
    }

    override fun updateSubtitle() {
        qrSubtitle.text = privacyPolicyUrl
    }
}
