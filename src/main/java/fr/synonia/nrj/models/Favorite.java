package fr.synonia.nrj.models;

/** A favorite radio as the favorites list shows it. */
public class Favorite {
    private final WebRadios webradio;

    private Favorite(WebRadios webradio) {
        this.webradio = webradio;
    }

    public static Favorite newInstance(WebRadios webradio) {
        return new Favorite(webradio);
    }

    public WebRadios getWebradio() {
        return webradio;
    }
}
