package fr.synonia.nrj.models;

/** A group of radios the navigation app offers, from the update server. */
public class WazeGroup {
    private String name;

    public String getName() {
        return name;
    }
}
