package fr.synonia.nrj.models;

/** A genre of the genre wall; its colour is hex without '#'. */
public class Genre {
    private String name;
    private String color;
    private String image;

    public Genre() {
    }

    public String getName() {
        return name;
    }

    public String getColor() {
        return color;
    }

    public String getImage() {
        return image;
    }
}
