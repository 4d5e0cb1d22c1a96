package io.didomi.sdk.models;

import java.util.Objects;

/**
 * A named data processing (a purpose, or an additional processing shown with them). Name,
 * description and legal description are translation keys or texts.
 */
public class DataProcessing {
    protected String id;
    protected String name;
    protected String description;
    protected String descriptionLegal;

    public DataProcessing(String id, String name, String description, String descriptionLegal) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.descriptionLegal = descriptionLegal;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getDescriptionLegal() {
        return descriptionLegal;
    }

    public String getTranslationKeyForName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        return Objects.equals(id, ((DataProcessing) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
