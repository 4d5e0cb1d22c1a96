package io.didomi.sdk;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * Custom purpose model definition
 */

public class CustomPurpose {

    /**
     * Gson fills these fields by the annotated names, so a field can be renamed freely but the
     * annotation values must match the configuration JSON keys.
     */
    @SerializedName(value = "id")
    private String id;

    @SerializedName(value = "name")
    private Map<String, String> name;

    @SerializedName(value = "description")
    private Map<String, String> description;

    @SerializedName(value = "descriptionLegal")
    private String descriptionLegal;

    /**
     * Homemade constructor
     * @param id purpose ID
     * @param name Map<String,String> purpose name
     * @param description  Map<String,String> purpose description
     */
    public CustomPurpose(String id, Map<String,String> name, Map<String,String> description) {
        // Delegates with no legal description, so getDescriptionLegal() returns null for purposes
        // built this way.
        this(id, name, description, null);
    }

    /**
     * Check if this CustomPurpose is Equal to another object
     * @return boolean true if the objects are "equal". False otherwise.
     */
    @Override
    public boolean equals(Object o) {
        // If the object is compared with itself then return true
        if (o == this) {
            return true;
        }

        // Check if the object is an instance of CustomPurpose or not
        if (!(o instanceof CustomPurpose)) {
            // Any CustomPurpose, subclass included, passes this check. After it only the IDs are
            // compared, so names and descriptions play no part in equality.
            return false;
        }

        // type cast the object to CustomPurpose
        CustomPurpose comparedCustomPurpose = (CustomPurpose) o;

        // Compare the data members and return accordingly
        return comparedCustomPurpose.getId().equals(this.getId());
    }

    /**
     * Hash code consistent with equals, based on the purpose ID only
     * @return int hash code of the purpose ID
     */
    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    public Map<String, String> getDescription() {
        return description;
    }

    public String getDescriptionLegal() {
        return descriptionLegal;
    }

    public String getId() {
        return id;
    }

    public Map<String, String> getName() {
        return name;
    }

    /**
     * Homemade constructor
     * @param id purpose ID
     * @param name Map<String,String> purpose name
     * @param description  Map<String,String> purpose description
     * @param descriptionLegal String legal description of the purpose
     */
    public CustomPurpose(String id, Map<String,String> name, Map<String,String> description, String descriptionLegal) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.descriptionLegal = descriptionLegal;
    }
}
