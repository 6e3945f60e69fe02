/*
 * Value object that Jackson fills from a JSON object with the keys name and image, ignoring any
 * other key. equals and hashCode both use exactly name and image, so two operators with the same
 * pair are equal and hash alike, null fields included.
 */
package com.milerix.taxiparis.objects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Jackson-bound taxi operator (the company a taxi belongs to): its name and logo URL.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Operator implements Serializable {

    @JsonProperty("name")
    private String name;
    @JsonProperty("image")
    private String image;

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("image")
    public String getImage() {
        return image;
    }

    @JsonProperty("image")
    public void setImage(String image) {
        this.image = image;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(name).append(image).toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // instanceof also rejects null, and it accepts subclasses.
        if (!(other instanceof Operator)) {
            return false;
        }
        Operator rhs = (Operator) other;
        // EqualsBuilder counts two null fields as equal.
        return new EqualsBuilder().append(name, rhs.name).append(image, rhs.image).isEquals();
    }
}
