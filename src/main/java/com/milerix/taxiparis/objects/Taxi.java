/*
 * Carries one taxi as read from JSON by Jackson: identifiers, a nested Filters of vehicle
 * features, an Operator, vehicle make, model and color, a lat/lng position, a crow-fly distance
 * and a rating, with unknown keys kept in additionalProperties. getFilters and getColor return an
 * empty Filters and an empty string in place of null, and getDesc uses both to build display text.
 * equals compares most fields while hashCode uses only the two ids, and Java serialization leaves
 * out the extra-key map.
 */
package com.milerix.taxiparis.objects;

import com.milerix.taxiparis.utils.APDevTextManager;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.json.JSONObject;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "id_taxi",
        "od_id",
        "id_taxi_filter",
        "filters",
        "operator",
        "constructor",
        "model",
        "color",
        "lat",
        "lng",
        "crowfly_distance",
        "rating"})
public class Taxi implements Serializable {

    // Together with odId, the only input to hashCode.
    @JsonProperty("id_taxi")
    private String idTaxi;
    @JsonProperty("od_id")

    private String odId;
    @JsonProperty("id_taxi_filter")

    private String idTaxiFilter;
    // May be null; getFilters and getFiltersJSON put an empty Filters in its place, while equals
    // compares this field directly.
    @JsonProperty("filters")

    private Filters filters;
    @JsonProperty("operator")

    private Operator operator;
    @JsonProperty("constructor")

    private String constructor;
    @JsonProperty("model")

    private String model;
    @JsonProperty("color")

    private String color;
    @JsonProperty("lat")

    private Double lat;
    @JsonProperty("lng")

    private Double lng;
    @JsonProperty("crowfly_distance")

    private Double crowflyDistance;
    @JsonProperty("rating")

    private Double rating;
    // Transient, so Java serialization neither writes nor restores this map (it holds map
    // markers); a copy read back that way starts with an empty one (readObject).
    @JsonIgnore

    private transient Map<String, Object> additionalProperties = new HashMap<String, Object>();

    // Deserialization does not run this class's field initializers, so without this method the
    // transient map would be null afterwards and setAdditionalProperty would throw
    // NullPointerException.
    private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
        // Must run first so the non-transient fields are read from the stream in their written
        // order.
        in.defaultReadObject();
        additionalProperties = new HashMap<String, Object>();
    }

    /**
     * @return The idTaxi
     */
    @JsonProperty("id_taxi")
    public String getIdTaxi() {
        return idTaxi;
    }

    /**
     * @param idTaxi The id_taxi
     */
    @JsonProperty("id_taxi")
    public void setIdTaxi(String idTaxi) {
        this.idTaxi = idTaxi;
    }

    /**
     * @return The odId
     */
    @JsonProperty("od_id")
    public String getOdId() {
        return odId;
    }

    /**
     * @param odId The od_id
     */
    @JsonProperty("od_id")
    public void setOdId(String odId) {
        this.odId = odId;
    }

    /**
     * @return The idTaxiFilter
     */
    @JsonProperty("id_taxi_filter")
    public String getIdTaxiFilter() {
        return idTaxiFilter;
    }

    /**
     * @param idTaxiFilter The id_taxi_filter
     */
    @JsonProperty("id_taxi_filter")
    public void setIdTaxiFilter(String idTaxiFilter) {
        this.idTaxiFilter = idTaxiFilter;
    }

    /**
     * @return The filters
     */
    @JsonProperty("filters")
    public Filters getFilters() {
        // A missing filters yields a new empty Filters on each call, which is not stored, so
        // changes made to it are lost. Because Jackson writes through this getter, a taxi without
        // filters is written with an empty filters object.
        return (filters == null)?new Filters():filters;
    }

    @JsonIgnore
    public JSONObject getFiltersJSON(){
        // With no filters this gives an empty JSONObject.
        return (filters == null)?(new Filters()).getJSONObject():filters.getJSONObject();
    }

    /**
     * @param filters The filters
     */
    @JsonProperty("filters")
    public void setFilters(Filters filters) {
        this.filters = filters;
    }

    /**
     * @return The operator
     */
    @JsonProperty("operator")
    public Operator getOperator() {
        return operator;
    }

    /**
     * @param operator The operator
     */
    @JsonProperty("operator")
    public void setOperator(Operator operator) {
        this.operator = operator;
    }

    /**
     * @return The constructor
     */
    @JsonProperty("constructor")
    public String getConstructor() {
        return constructor;
    }

    /**
     * @param constructor The constructor
     */
    @JsonProperty("constructor")
    public void setConstructor(String constructor) {
        this.constructor = constructor;
    }

    /**
     * @return The model
     */
    @JsonProperty("model")
    public String getModel() {
        return model;
    }

    /**
     * @param model The model
     */
    @JsonProperty("model")
    public void setModel(String model) {
        this.model = model;
    }

    /**
     * @return The color
     */
    @JsonProperty("color")
    public String getColor() {
        // Never returns null; a missing color reads as an empty string, and Jackson output then
        // contains an empty color.
        return color == null ? "" : color;
    }

    /**
     * @param color The color
     */
    @JsonProperty("color")
    public void setColor(String color) {
        this.color = color;
    }

    /**
     * @return The lat
     */
    @JsonProperty("lat")
    public Double getLat() {
        return lat;
    }


    /**
     * @param lat The lat
     */
    @JsonProperty("lat")
    public void setLat(Double lat) {
        this.lat = lat;
    }

    /**
     * @return The lng
     */
    @JsonProperty("lng")
    public Double getLng() {
        return lng;
    }

    /**
     * @param lng The lng
     */
    @JsonProperty("lng")
    public void setLng(Double lng) {
        this.lng = lng;
    }

    /**
     * @return The crowflyDistance
     */
    @JsonProperty("crowfly_distance")
    public Double getCrowflyDistance() {
        return crowflyDistance;
    }

    /**
     * @param crowflyDistance The crowfly_distance
     */
    @JsonProperty("crowfly_distance")
    public void setCrowflyDistance(Double crowflyDistance) {
        this.crowflyDistance = crowflyDistance;
    }

    /**
     * @return The rating
     */
    @JsonProperty("rating")
    public Double getRating() {
        return rating;
    }

    /**
     * @param rating The rating
     */
    @JsonProperty("rating")
    public void setRating(Double rating) {
        this.rating = rating;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        this.additionalProperties.put(name, value);
    }

    @Override
    public int hashCode() {
        // Uses only idTaxi and odId. Taxis that are equal under equals share both ids, so the hash
        // contract holds, and a change of lat or lng leaves the hash unchanged.
        return new HashCodeBuilder()

                .append(idTaxi)
                .append(odId)

                .toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if ((other instanceof Taxi) == false) {
            return false;
        }
        Taxi rhs = ((Taxi) other);
        // Compares the stored fields, not the getters, so a null filters differs from an empty
        // Filters. crowflyDistance and rating are not compared.
        return new EqualsBuilder()

                .append(idTaxi, rhs.idTaxi)
                .append(odId, rhs.odId)
                .append(idTaxiFilter, rhs.idTaxiFilter)
                .append(filters, rhs.filters)
                .append(operator, rhs.operator)
                .append(constructor, rhs.constructor)
                .append(model, rhs.model)
                .append(color, rhs.color)
                .append(lat, rhs.lat)
                .append(lng, rhs.lng)

                .append(additionalProperties, rhs.additionalProperties)
                .isEquals();
    }

    @JsonIgnore
    public String getDesc() {
        // Joins constructor, model and color with single spaces and skips empty parts, then adds a
        // second line with the seat count when nb_seats is above 1. Example: constructor C, model
        // M, no color and nb_seats 4 give C M, a newline, then 4, a space and the text for key
        // popintaxis_nbplace.
        String retour = getConstructor() == null ? "" : getConstructor();
        if (getModel() != null && getModel().length() != 0)
            retour += (retour.length() != 0 ? " " : "") + getModel();
        if (getColor() != null && getColor().length() != 0)
            retour += (retour.length() != 0 ? " " : "") + getColor();

        if (retour == null || retour.length() == 0)
            retour = "";
        else
            retour += "";

        // getFilters never returns null, so this block always runs; when filters is missing, the
        // JSON has no nb_seats and nothing is added.
        if (getFilters()!=null) {
            JSONObject json = getFilters().getJSONObject();
            // A count of 0 or 1 adds no line.
            if (json.has("nb_seats") && json.optInt("nb_seats") > 1) {
                // The newline is added only when description text comes before it, so a taxi with
                // no make, model or color starts directly with the count.
                retour += (retour.length() != 0 ? "\n" : "") + ("" + json.optInt("nb_seats")) + " " + APDevTextManager.stringForKey("popintaxis_nbplace");
            }
        }
        return retour;
    }
}
