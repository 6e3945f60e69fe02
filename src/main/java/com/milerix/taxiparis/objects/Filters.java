/*
 * Holds a taxi's optional feature flags, a good_rate string and a seat count, bound to snake_case
 * JSON keys through Jackson annotations, with any unlisted key kept in additionalProperties and
 * written back out. Each flag is a Boolean with three states: null means not given, and the
 * NON_NULL rule leaves it out of Jackson output. getJSONObject builds a separate org.json object
 * holding only the flags that are true, plus nb_seats, and finds each key in the shared static
 * hashFiltres table through the nested FiltreType enum. isSometingDefined, equals and hashCode
 * each read a different subset of the fields, so editing one field list leaves the others
 * unchanged.
 */
package com.milerix.taxiparis.objects;

import com.milerix.taxiparis.utils.APLog;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NON_NULL drops null fields from Jackson output. The listed properties are written in this order,
 * followed by hybrid, which is not listed, and then the additionalProperties entries.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({
        "air_con",
        "amex_accepted",
        "baby_seat",
        "bank_check_accepted",
        "bike_accepted",
        "cpam_conventionne",
        "credit_card_accepted",
        "dvd_player",
        "electronic_toll",
        "every_destination",
        "fresh_drink",
        "gps",
        "luxury",
        "nfc_cc_accepted",
        "pet_accepted",
        "special_need_vehicle",
        "tablet",
        "wifi",
        "good_rate",
        "nb_seats"})
public class Filters implements Serializable {

    // Unknown JSON keys and their values, filled by setAdditionalProperty while Jackson reads and
    // written back as top-level keys through getAdditionalProperties. The field is not transient,
    // so Java serialization of a Filters writes this map too and fails if a stored value is not
    // Serializable.
    @JsonIgnore
    private Map<String, Object> additionalProperties = new HashMap<String, Object>();

    // Each flag below is null when the source did not mention it; getJSONObject treats false the
    // same as null and omits the key.
    @JsonProperty("air_con")
    private Boolean airCon;
    @JsonProperty("amex_accepted")
    private Boolean amexAccepted;
    @JsonProperty("baby_seat")
    private Boolean babySeat;
    @JsonProperty("bank_check_accepted")
    private Boolean bankCheckAccepted;
    @JsonProperty("bike_accepted")
    private Boolean bikeAccepted;

    // Mapped for Jackson and listed in hashFiltres, but getJSONObject, isSometingDefined, equals
    // and hashCode all skip it.
    @JsonProperty("cpam_conventionne")
    private Boolean cpam_conventionne;

    // Static table, shared by every instance, from each FiltreType to its JSON key, so the keys
    // getJSONObject writes match the @JsonProperty names. The instance initializer of an anonymous
    // HashMap subclass fills it once with one entry for each of the 19 enum constants, so get
    // never returns null for a current constant; a new constant needs a new entry here.
    public static  HashMap<FiltreType, String> hashFiltres = new HashMap<FiltreType, String>() {{
        put(FiltreType.AIR_CON,"air_con");
        put(FiltreType.AMEX_ACCEPTED,"amex_accepted");
        put(FiltreType.BABY_SEAT,"baby_seat");
        put(FiltreType.BANK_CHECK_ACCEPTED,"bank_check_accepted");
        put(FiltreType.BIKE_ACCEPTED,"bike_accepted");
        put(FiltreType.CPAM_CONVENTIONNE,"cpam_conventionne");
        put(FiltreType.CREDIT_CARD_ACCEPTED,"credit_card_accepted");
        put(FiltreType.DVD_PLAYER,"dvd_player");
        put(FiltreType.HYBRID,"hybrid");
        put(FiltreType.ELECTRONIC_TOLL,"electronic_toll");
        put(FiltreType.EVERY_DESTINATION,"every_destination");
        put(FiltreType.FRESH_DRINK,"fresh_drink");
        put(FiltreType.GPS,"gps");
        put(FiltreType.LUXURY,"luxury");
        put(FiltreType.NFC_CC_ACCEPTED,"nfc_cc_accepted");
        put(FiltreType.PET_ACCEPTED,"pet_accepted");
        put(FiltreType.SPECIAL_NEED_VEHICLE,"special_need_vehicle");
        put(FiltreType.TABLET,"tablet");
        put(FiltreType.WIFI,"wifi");
    }};

    @JsonProperty("credit_card_accepted")
    private Boolean creditCardAccepted;
    @JsonProperty("dvd_player")
    private Boolean dvdPlayer;
    @JsonProperty("electronic_toll")
    private Boolean electronicToll;
    @JsonProperty("every_destination")
    private Boolean everyDestination;
    @JsonProperty("fresh_drink")
    private Boolean freshDrink;
    @JsonProperty("gps")
    private Boolean gps;
    @JsonProperty("luxury")
    private Boolean luxury;
    @JsonProperty("nfc_cc_accepted")
    private Boolean nfcCcAccepted;
    @JsonProperty("pet_accepted")
    private Boolean petAccepted;
    @JsonProperty("special_need_vehicle")
    private Boolean specialNeedVehicle;
    @JsonProperty("tablet")
    private Boolean tablet;
    @JsonProperty("wifi")
    private Boolean wifi;

    // Free text rather than a flag. Only Jackson reads and writes it; getJSONObject,
    // isSometingDefined, equals and hashCode never look at it.
    @JsonProperty("good_rate")
    private String good_rate;
    // Seat count; getJSONObject copies it as a number when non-null, and isSometingDefined ignores
    // it.
    @JsonProperty("nb_seats")
    private Integer nbSeats;
    // Declared apart from the other flags and absent from @JsonPropertyOrder; getJSONObject and
    // isSometingDefined include it, but equals and hashCode do not.
    @JsonProperty("hybrid")
    private Boolean hybrid;

    /**
     * @return The airCon
     */
    @JsonProperty("air_con")
    public Boolean getAirCon() {
        return airCon;
    }

    /**
     * @param airCon The air_con
     */
    @JsonProperty("air_con")
    public void setAirCon(Boolean airCon) {
        // Passing null returns the flag to "not given"; passing false keeps it in Jackson output
        // but still leaves it out of getJSONObject.
        this.airCon = airCon;
    }

    /**
     * @return The amexAccepted
     */
    @JsonProperty("amex_accepted")
    public Boolean getAmexAccepted() {
        return amexAccepted;
    }

    /**
     * @param amexAccepted The amex_accepted
     */
    @JsonProperty("amex_accepted")
    public void setAmexAccepted(Boolean amexAccepted) {
        this.amexAccepted = amexAccepted;
    }

    /**
     * @return The babySeat
     */
    @JsonProperty("baby_seat")
    public Boolean getBabySeat() {
        return babySeat;
    }

    /**
     * @param babySeat The baby_seat
     */
    @JsonProperty("baby_seat")
    public void setBabySeat(Boolean babySeat) {
        this.babySeat = babySeat;
    }

    /**
     * @return The bankCheckAccepted
     */
    @JsonProperty("bank_check_accepted")
    public Boolean getBankCheckAccepted() {
        return bankCheckAccepted;
    }

    /**
     * @param bankCheckAccepted The bank_check_accepted
     */
    @JsonProperty("bank_check_accepted")
    public void setBankCheckAccepted(Boolean bankCheckAccepted) {
        this.bankCheckAccepted = bankCheckAccepted;
    }

    /**
     * @return The bikeAccepted
     */
    @JsonProperty("bike_accepted")
    public Boolean getBikeAccepted() {
        return bikeAccepted;
    }

    /**
     * @param bikeAccepted The bike_accepted
     */
    @JsonProperty("bike_accepted")
    public void setBikeAccepted(Boolean bikeAccepted) {
        this.bikeAccepted = bikeAccepted;
    }

    /**
     * @return The cpam_conventionne
     */
    @JsonProperty("cpam_conventionne")
    public Boolean getCpam_conventionne() {
        return cpam_conventionne;
    }

    /**
     * @param cpam_conventionne The cpam_conventionne
     */
    @JsonProperty("cpam_conventionne")
    public void setCpam_conventionne(Boolean cpam_conventionne) {
        this.cpam_conventionne = cpam_conventionne;
    }

    /**
     * @return The creditCardAccepted
     */
    @JsonProperty("credit_card_accepted")
    public Boolean getCreditCardAccepted() {
        return creditCardAccepted;
    }

    /**
     * @param creditCardAccepted The credit_card_accepted
     */
    @JsonProperty("credit_card_accepted")
    public void setCreditCardAccepted(Boolean creditCardAccepted) {
        this.creditCardAccepted = creditCardAccepted;
    }

    /**
     * @return The dvdPlayer
     */
    @JsonProperty("dvd_player")
    public Boolean getDvdPlayer() {
        return dvdPlayer;
    }

    /**
     * @param dvdPlayer The dvd_player
     */
    @JsonProperty("dvd_player")
    public void setDvdPlayer(Boolean dvdPlayer) {
        this.dvdPlayer = dvdPlayer;
    }

    /**
     * @return The electronicToll
     */
    @JsonProperty("electronic_toll")
    public Boolean getElectronicToll() {
        return electronicToll;
    }

    /**
     * @param electronicToll The electronic_toll
     */
    @JsonProperty("electronic_toll")
    public void setElectronicToll(Boolean electronicToll) {
        this.electronicToll = electronicToll;
    }

    /**
     * @return The everyDestination
     */
    @JsonProperty("every_destination")
    public Boolean getEveryDestination() {
        return everyDestination;
    }

    /**
     * @param everyDestination The every_destination
     */
    @JsonProperty("every_destination")
    public void setEveryDestination(Boolean everyDestination) {
        this.everyDestination = everyDestination;
    }

    /**
     * @return The freshDrink
     */
    @JsonProperty("fresh_drink")
    public Boolean getFreshDrink() {
        return freshDrink;
    }

    /**
     * @param freshDrink The fresh_drink
     */
    @JsonProperty("fresh_drink")
    public void setFreshDrink(Boolean freshDrink) {
        this.freshDrink = freshDrink;
    }

    /**
     * @return The gps
     */
    @JsonProperty("gps")
    public Boolean getGps() {
        return gps;
    }

    /**
     * @param gps The gps
     */
    @JsonProperty("gps")
    public void setGps(Boolean gps) {
        this.gps = gps;
    }

    /**
     * @return The luxury
     */
    @JsonProperty("luxury")
    public Boolean getLuxury() {
        return luxury;
    }

    /**
     * @param luxury The luxury
     */
    @JsonProperty("luxury")
    public void setLuxury(Boolean luxury) {
        this.luxury = luxury;
    }

    /**
     * @return The nfcCcAccepted
     */
    @JsonProperty("nfc_cc_accepted")
    public Boolean getNfcCcAccepted() {
        return nfcCcAccepted;
    }

    /**
     * @param nfcCcAccepted The nfc_cc_accepted
     */
    @JsonProperty("nfc_cc_accepted")
    public void setNfcCcAccepted(Boolean nfcCcAccepted) {
        this.nfcCcAccepted = nfcCcAccepted;
    }

    /**
     * @return The petAccepted
     */
    @JsonProperty("pet_accepted")
    public Boolean getPetAccepted() {
        return petAccepted;
    }

    /**
     * @param petAccepted The pet_accepted
     */
    @JsonProperty("pet_accepted")
    public void setPetAccepted(Boolean petAccepted) {
        this.petAccepted = petAccepted;
    }

    /**
     * @return The specialNeedVehicle
     */
    @JsonProperty("special_need_vehicle")
    public Boolean getSpecialNeedVehicle() {
        return specialNeedVehicle;
    }

    /**
     * @param specialNeedVehicle The special_need_vehicle
     */
    @JsonProperty("special_need_vehicle")
    public void setSpecialNeedVehicle(Boolean specialNeedVehicle) {
        this.specialNeedVehicle = specialNeedVehicle;
    }

    /**
     * @return The tablet
     */
    @JsonProperty("tablet")
    public Boolean getTablet() {
        return tablet;
    }

    /**
     * @param tablet The tablet
     */
    @JsonProperty("tablet")
    public void setTablet(Boolean tablet) {
        this.tablet = tablet;
    }

    /**
     * @return The wifi
     */
    @JsonProperty("wifi")
    public Boolean getWifi() {
        return wifi;
    }

    /**
     * @param wifi The wifi
     */
    @JsonProperty("wifi")
    public void setWifi(Boolean wifi) {
        this.wifi = wifi;
    }

    /**
     * @return The good_rate
     */
    @JsonProperty("good_rate")
    public String getGood_rate() {
        return good_rate;
    }

    /**
     * @param good_rate The good_rate
     */
    @JsonProperty("good_rate")
    public void setGood_rate(String good_rate) {
        this.good_rate = good_rate;
    }

    /**
     * @return The nbSeats
     */
    @JsonProperty("nb_seats")
    public Integer getNbSeats() {
        return nbSeats;
    }

    /**
     * @param nbSeats The nb_seats
     */
    @JsonProperty("nb_seats")
    public void setNbSeats(Integer nbSeats) {
        this.nbSeats = nbSeats;
    }

    @JsonAnyGetter
    public Map<String, Object> getAdditionalProperties() {
        // Returns the live map, not a copy, so a caller that changes it also changes this object's
        // equals and hashCode results.
        return this.additionalProperties;
    }

    @JsonAnySetter
    public void setAdditionalProperty(String name, Object value) {
        // A repeated name replaces the earlier value; a null value is stored as is, since HashMap
        // accepts null values.
        this.additionalProperties.put(name, value);
    }

    /**
     * @return The hybrid
     */
    @JsonProperty("hybrid")
    public Boolean getHybrid() {
        return hybrid;
    }

    /**
     * @param hybrid The hybrid
     */
    @JsonProperty("hybrid")
    public void setHybrid(Boolean hybrid) {
        this.hybrid = hybrid;
    }

    @Override
    public int hashCode() {
        // Built from the same 17 Boolean fields that equals compares, then nbSeats and
        // additionalProperties, so objects that are equal get the same hash; cpam_conventionne,
        // hybrid and good_rate never affect it.
        return new HashCodeBuilder()

                .append(airCon)
                .append(amexAccepted)
                .append(babySeat)
                .append(bankCheckAccepted)
                .append(bikeAccepted)

                .append(creditCardAccepted)
                .append(dvdPlayer)
                .append(electronicToll)
                .append(everyDestination)
                .append(freshDrink)
                .append(gps)
                .append(luxury)
                .append(nfcCcAccepted)
                .append(petAccepted)
                .append(specialNeedVehicle)
                .append(tablet)
                .append(wifi)

                .append(nbSeats)
                .append(additionalProperties)
                .toHashCode();
    }

    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // Uses instanceof rather than a class comparison, so subclass instances pass this check.
        if ((other instanceof Filters) == false) {
            return false;
        }
        Filters rhs = ((Filters) other);
        // Compares the same fields, in the same order, that hashCode uses; two filters that differ
        // only in cpam_conventionne, hybrid or good_rate compare equal.
        return new EqualsBuilder()

                .append(airCon, rhs.airCon)
                .append(amexAccepted, rhs.amexAccepted)
                .append(babySeat, rhs.babySeat)
                .append(bankCheckAccepted, rhs.bankCheckAccepted)
                .append(bikeAccepted, rhs.bikeAccepted)

                .append(creditCardAccepted, rhs.creditCardAccepted)
                .append(dvdPlayer, rhs.dvdPlayer)
                .append(electronicToll, rhs.electronicToll)
                .append(everyDestination, rhs.everyDestination)
                .append(freshDrink, rhs.freshDrink)
                .append(gps, rhs.gps)
                .append(luxury, rhs.luxury)
                .append(nfcCcAccepted, rhs.nfcCcAccepted)
                .append(petAccepted, rhs.petAccepted)
                .append(specialNeedVehicle, rhs.specialNeedVehicle)
                .append(tablet, rhs.tablet)
                .append(wifi, rhs.wifi)

                .append(nbSeats, rhs.nbSeats)
                .append(additionalProperties, rhs.additionalProperties)
                .isEquals();
    }

    // True when at least one of the 18 Boolean flags is non-null, whatever its value; hybrid
    // counts and cpam_conventionne does not. A filter whose only explicit value is false still
    // counts, while nbSeats and good_rate never do. Example: only wifi set to FALSE gives true;
    // only nbSeats set to 4 gives false.
    public boolean isSometingDefined() {
        return (airCon != null || amexAccepted != null || babySeat != null || bankCheckAccepted != null || bikeAccepted != null || creditCardAccepted != null || dvdPlayer != null || electronicToll != null || everyDestination != null || freshDrink != null || gps != null || luxury != null || nfcCcAccepted != null || petAccepted != null || specialNeedVehicle != null || tablet != null || wifi != null || hybrid != null);
    }

    @JsonIgnore
    public JSONObject getJSONObject() {
        // Builds a fresh org.json object, separate from the Jackson form. Only flags that are TRUE
        // get a key, each with the value true, and nb_seats is added when set. Example: airCon
        // TRUE, wifi FALSE, gps null and nbSeats 4 give air_con: true and nb_seats: 4; with
        // nothing set the result is an empty object.
        JSONObject retour = new JSONObject();
        try {
            // The null check must come first, because unboxing a null Boolean in the condition
            // would throw NullPointerException.
            if (airCon != null && airCon) {
                retour.put(hashFiltres.get(FiltreType.AIR_CON), true);
            }
            if (amexAccepted != null && amexAccepted) {
                retour.put(hashFiltres.get(FiltreType.AMEX_ACCEPTED), true);
            }
            if (babySeat != null && babySeat) {
                retour.put(hashFiltres.get(FiltreType.BABY_SEAT), true);
            }
            if (bankCheckAccepted != null && bankCheckAccepted) {
                retour.put(hashFiltres.get(FiltreType.BANK_CHECK_ACCEPTED), true);
            }
            if (bikeAccepted != null && bikeAccepted) {
                retour.put(hashFiltres.get(FiltreType.BIKE_ACCEPTED), true);
            }
            if (creditCardAccepted != null && creditCardAccepted) {
                retour.put(hashFiltres.get(FiltreType.CREDIT_CARD_ACCEPTED), true);
            }
            if (dvdPlayer != null && dvdPlayer) {
                retour.put(hashFiltres.get(FiltreType.DVD_PLAYER), true);
            }
            if (electronicToll != null && electronicToll) {
                retour.put(hashFiltres.get(FiltreType.ELECTRONIC_TOLL), true);
            }
            if (everyDestination != null && everyDestination) {
                retour.put(hashFiltres.get(FiltreType.EVERY_DESTINATION), true);
            }
            if (freshDrink != null && freshDrink) {
                retour.put(hashFiltres.get(FiltreType.FRESH_DRINK), true);
            }
            if (gps != null && gps) {
                retour.put(hashFiltres.get(FiltreType.GPS), true);
            }
            if (luxury != null && luxury) {
                retour.put(hashFiltres.get(FiltreType.LUXURY), true);
            }
            if (nfcCcAccepted != null && nfcCcAccepted) {
                retour.put(hashFiltres.get(FiltreType.NFC_CC_ACCEPTED), true);
            }
            if (petAccepted != null && petAccepted) {
                retour.put(hashFiltres.get(FiltreType.PET_ACCEPTED), true);
            }
            if (specialNeedVehicle != null && specialNeedVehicle) {
                retour.put(hashFiltres.get(FiltreType.SPECIAL_NEED_VEHICLE), true);
            }
            if (tablet != null && tablet) {
                retour.put(hashFiltres.get(FiltreType.TABLET), true);
            }
            if (wifi != null && wifi) {
                retour.put(hashFiltres.get(FiltreType.WIFI), true);
            }
            if (hybrid != null && hybrid) {
                retour.put(hashFiltres.get(FiltreType.HYBRID), true);
            }
            // No FiltreType exists for the seat count, so the key is written literally; any
            // non-null value, including zero or a negative number, is copied.
            if (nbSeats != null) {
                retour.put("nb_seats", nbSeats);
            }
        } catch (JSONException e) {
            // A failing put is only logged at debug level. Keys added before the failure stay, and
            // the partly filled object is still returned, never null.
            APLog.d("INFO", "Error Filters to json " + e.getMessage());
        } catch (Exception e) {
            APLog.d("INFO", "Error Filters to null " + e.getMessage());
        }
        return retour;
    }


    // Keys into hashFiltres, which has an entry for every constant. CPAM_CONVENTIONNE has an entry
    // that getJSONObject never reads, and the constant order has no effect on JSON order.
    public enum FiltreType {
        AIR_CON,
        AMEX_ACCEPTED,
        BABY_SEAT,
        BANK_CHECK_ACCEPTED,
        BIKE_ACCEPTED,
        CPAM_CONVENTIONNE,
        CREDIT_CARD_ACCEPTED,
        DVD_PLAYER,
        HYBRID,
        ELECTRONIC_TOLL,
        EVERY_DESTINATION,
        FRESH_DRINK,
        GPS,
        LUXURY,
        NFC_CC_ACCEPTED,
        PET_ACCEPTED,
        SPECIAL_NEED_VEHICLE,
        TABLET,
        WIFI,
    }
}
