/*
 * Holds a taxi station that Jackson reads from the JSON keys id, name, address, address_details,
 * postal_code, city, phone, lat and lng, dropping other keys. The text fields start as "", so a
 * missing key reads as empty rather than null. nbTaxi and the extra map are outside JSON, and only
 * they have setters or mutable access.
 */
package com.milerix.taxiparis.objects;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Jackson-bound taxi station. The taxi count is worked out on the device (0 until then); the map
 * keeps its marker and the taxis near the station in additionalProperties, which is not
 * serialized.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Station implements Serializable {

    /**
     * id has no default, so it stays null when the key is missing.
     */
    @JsonProperty("id")
    private String id;
    @JsonProperty("name")
    private String name = "";
    @JsonProperty("address")
    private String address = "";
    @JsonProperty("address_details")
    private String addressDetails = "";
    @JsonProperty("postal_code")
    private String postalCode = "";
    @JsonProperty("city")
    private String city = "";
    @JsonProperty("phone")
    private String phone = "";
    /**
     * A missing lat or lng stays 0.0.
     */
    @JsonProperty("lat")
    private double lat;
    @JsonProperty("lng")
    private double lng;
    @JsonIgnore
    private int nbTaxi;
    /**
     * transient keeps the map out of Java serialization, and deserialization does not rerun this
     * initializer, so it comes back null; getAdditionalProperties rebuilds an empty map in that
     * case.
     */
    @JsonIgnore
    private transient Map<String, Object> additionalProperties = new HashMap<>();

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getAddressDetails() {
        return addressDetails;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public String getCity() {
        return city;
    }

    /** Never null: "" when the station has no phone. */
    public String getPhone() {
        // Covers an explicit JSON null as well as the "" default.
        return phone == null ? "" : phone;
    }

    public double getLatDouble() {
        return lat;
    }

    public double getLngDouble() {
        return lng;
    }

    public int getNbTaxi() {
        return nbTaxi;
    }

    public void setNbTaxi(int nbTaxi) {
        this.nbTaxi = nbTaxi;
    }

    @JsonIgnore
    public Map<String, Object> getAdditionalProperties() {
        if (additionalProperties == null) {
            additionalProperties = new HashMap<>();
        }
        return additionalProperties;
    }
}
