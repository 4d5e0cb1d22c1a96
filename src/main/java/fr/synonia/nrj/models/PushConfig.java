/*
 * Carries device and app data for the push server as sixteen final fields, set once by the
 * constructor and read back through getters. Nothing changes after construction, so changing any
 * value means building a new instance.
 */
package fr.synonia.nrj.models;

/** The device data sent to the push server, in the order of the push form's fields. */
public class PushConfig {
    private final String device_tokenid;
    private final String app_id;
    private final String app_version;
    /**
     * The geolocation and notification permission flags are Strings, not booleans; their text
     * format is set by whoever builds the object.
     */
    private final String device_auth_geoloc;
    private final String device_auth_notif;
    private final String device_brand;
    private final String device_city;
    private final String device_connection;
    private final String device_country;
    /**
     * Latitude and longitude are boxed Doubles, so either can be null, which a primitive double
     * could not be.
     */
    private final Double device_gps_lat;
    private final Double device_gps_lon;
    private final String device_lang;
    private final String device_model;
    private final String device_os_version_name;
    private final String device_os_version_number;
    /**
     * last_open is a plain String; no date parsing or formatting happens here.
     */
    private final String last_open;

    /**
     * The parameters map one to one onto the fields in declaration order. With sixteen positional
     * arguments, mostly Strings, swapping two of the same type compiles without error, so callers
     * must keep this exact order.
     */
    public PushConfig(String device_tokenid, String app_id, String app_version, String device_auth_geoloc, String device_auth_notif, String device_brand, String device_city, String device_connection, String device_country, Double device_gps_lat, Double device_gps_lon, String device_lang, String device_model, String device_os_version_name, String device_os_version_number, String last_open) {
        this.device_tokenid = device_tokenid;
        this.app_id = app_id;
        this.app_version = app_version;
        this.device_auth_geoloc = device_auth_geoloc;
        this.device_auth_notif = device_auth_notif;
        this.device_brand = device_brand;
        this.device_city = device_city;
        this.device_connection = device_connection;
        this.device_country = device_country;
        this.device_gps_lat = device_gps_lat;
        this.device_gps_lon = device_gps_lon;
        this.device_lang = device_lang;
        this.device_model = device_model;
        this.device_os_version_name = device_os_version_name;
        this.device_os_version_number = device_os_version_number;
        this.last_open = last_open;
    }

    /**
     * Each getter returns its field unchanged, nulls included, under the same underscore naming.
     */
    public String getDevice_tokenid() {
        return device_tokenid;
    }

    public String getApp_id() {
        return app_id;
    }

    public String getApp_version() {
        return app_version;
    }

    public String getDevice_auth_geoloc() {
        return device_auth_geoloc;
    }

    public String getDevice_auth_notif() {
        return device_auth_notif;
    }

    public String getDevice_brand() {
        return device_brand;
    }

    public String getDevice_city() {
        return device_city;
    }

    public String getDevice_connection() {
        return device_connection;
    }

    public String getDevice_country() {
        return device_country;
    }

    public Double getDevice_gps_lat() {
        return device_gps_lat;
    }

    public Double getDevice_gps_lon() {
        return device_gps_lon;
    }

    public String getDevice_lang() {
        return device_lang;
    }

    public String getDevice_model() {
        return device_model;
    }

    public String getDevice_os_version_name() {
        return device_os_version_name;
    }

    public String getDevice_os_version_number() {
        return device_os_version_number;
    }

    public String getLast_open() {
        return last_open;
    }
}
