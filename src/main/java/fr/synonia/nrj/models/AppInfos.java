/*
 * Plain data object with read-only accessors for flags, labels, urls and cards. cards starts as an
 * empty list, so when no cards are set, getCards returns an empty list rather than null.
 */
package fr.synonia.nrj.models;

import java.util.ArrayList;
import java.util.List;

/** The app's settings from its API: menus shown, labels, marketing banner, home background and cards. */
public class AppInfos {
    private boolean hasHd;
    private boolean marketingMenu;
    private boolean thematicRestrictedMenu;
    private boolean mixtapeMenu;
    private String genreSelectionLabel;
    private String mixtapeLabel;
    private String mixtapeLabelColor;
    private String mixtapeImageUrl;
    private String marketingLabel;
    private String resultGenreLabel;
    private String marketingBannerUrl;
    private String backgroundHomeUrl;
    private List<Card> cards = new ArrayList<>();

    public boolean getHasHd() {
        return hasHd;
    }

    public boolean hasMarketingMenu() {
        return marketingMenu;
    }

    public boolean hasThematicRestrictedMenu() {
        return thematicRestrictedMenu;
    }

    public boolean hasMixtapeMenu() {
        return mixtapeMenu;
    }

    public String getGenreSelectionLabel() {
        return genreSelectionLabel;
    }

    public String getMixtapeLabel() {
        return mixtapeLabel;
    }

    public String getMixtapeLabelColor() {
        return mixtapeLabelColor;
    }

    public String getMixtapeImageUrl() {
        return mixtapeImageUrl;
    }

    public String getMarketingLabel() {
        return marketingLabel;
    }

    public String getResultGenreLabel() {
        return resultGenreLabel;
    }

    public String getMarketingBannerUrl() {
        return marketingBannerUrl;
    }

    public String getBackgroundHomeUrl() {
        return backgroundHomeUrl;
    }

    public List<Card> getCards() {
        return cards;
    }

    public Card getCardByType(Card.Action action) {
        // Searches in list order, so with duplicate actions the first card wins: two ALARM cards
        // return the earlier one.
        for (Card card : cards) {
            if (card.getAction() == action) return card;
        }
        // No card of that action gives null, which MainActivity.goToAlarmFragment handles with a
        // safe call.
        return null;
    }
}
