/*
 * Binds the consent notice layout. setupView reads every text, the theme color and the disagree
 * button's visibility from the view model, and wires each of the four buttons to one callback
 * method. The layout must hold the notice_text, button_agree, button_disagree, button_learn_more
 * and button_view_partners views, and the helper keeps no state beyond its three constructor
 * arguments.
 */
package io.didomi.sdk;

import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import io.didomi.sdk.notice.ConsentNoticeViewModel;

/**
 * Fills the notice layout (fragment_consent_notice) from its view model and hands the buttons'
 * clicks to the callback.
 */
public class ConsentNoticeFragmentHelper {

    /**
     * Implemented by the host; each method runs when its button is clicked.
     */
    public interface Callback {
        void onAgree();

        void onDisagree();

        void onGoToVendors();

        void onLearnMore();
    }

    private final View view;
    private final ConsentNoticeViewModel viewModel;
    private final Callback callback;

    public ConsentNoticeFragmentHelper(View view, ConsentNoticeViewModel viewModel, Callback callback) {
        this.view = view;
        this.viewModel = viewModel;
        this.callback = callback;
    }

    public void setupView() {
        TextView text = view.findViewById(R.id.notice_text);
        text.setText(Html.fromHtml(viewModel.getNoticeText()));
        // Without this movement method, links in the HTML notice text would show but not respond
        // to taps.
        text.setMovementMethod(LinkMovementMethod.getInstance());

        Button agree = view.findViewById(R.id.button_agree);
        agree.setText(viewModel.getAgreeButtonLabel());
        agree.setBackgroundColor(viewModel.getThemeColor());
        agree.setOnClickListener(v -> callback.onAgree());

        Button disagree = view.findViewById(R.id.button_disagree);
        disagree.setText(viewModel.getDisagreeButtonLabel());
        disagree.setOnClickListener(v -> callback.onDisagree());
        // GONE rather than INVISIBLE, so a hidden disagree button leaves no empty space.
        disagree.setVisibility(viewModel.isDisagreeButtonShown() ? View.VISIBLE : View.GONE);

        Button learnMore = view.findViewById(R.id.button_learn_more);
        learnMore.setText(viewModel.getLearnMoreButtonLabel());
        learnMore.setOnClickListener(v -> callback.onLearnMore());

        Button partners = view.findViewById(R.id.button_view_partners);
        partners.setText(viewModel.getPartnersButtonLabel());
        partners.setOnClickListener(v -> callback.onGoToVendors());
    }
}
