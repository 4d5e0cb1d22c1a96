package fr.synonia.nrj.models;

/** A row of the "listening" list: one song of the playlist. */
public class MediaItem {
    private final Metadata metadata;

    private MediaItem(Metadata metadata) {
        this.metadata = metadata;
    }

    public static MediaItem newInstance(Metadata metadata) {
        return new MediaItem(metadata);
    }

    public Metadata getMetadata() {
        return metadata;
    }
}
