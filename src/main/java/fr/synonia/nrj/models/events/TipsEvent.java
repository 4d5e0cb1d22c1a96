package fr.synonia.nrj.models.events;

/** A tip (genre wall, HD) to show or hide. */
public class TipsEvent {
    public enum Type { WALL, HD }

    private final Type type;
    private final Boolean show;

    public TipsEvent(Type type, Boolean show) {
        this.type = type;
        this.show = show;
    }

    public Type getType() {
        return type;
    }

    public Boolean getShow() {
        return show;
    }
}
