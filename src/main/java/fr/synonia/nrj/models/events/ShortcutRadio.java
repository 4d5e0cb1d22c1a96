package fr.synonia.nrj.models.events;

/** The radio now played, for the app shortcuts. */
public class ShortcutRadio {
    private final String name;

    public ShortcutRadio(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
