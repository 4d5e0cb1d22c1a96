package fr.synonia.nrj.models.events;

import com.obleno.common.AdPlayer;

/** Whether an audio ad is to be displayed, with its metadata. */
public class OblenoEvent {
    private final boolean displayAd;
    public AdPlayer.MetadataItem metadataItem;

    public OblenoEvent(boolean displayAd) {
        this.displayAd = displayAd;
    }

    public boolean isDisplayAd() {
        return displayAd;
    }
}
