package com.milerix.taxiparis.objects;

import java.io.Serializable;

/**
 * A hail (an order for a taxi) as the app keeps it: its ids and status, the pickup address and
 * point, its creation date (epoch seconds, as the server sends date_create), its rating and the
 * taxi that answered.
 */
public class Commande implements Serializable {

    private String id_hail;
    private String od_id;
    private String status;
    private String adresse;
    private String lat;
    private String lng;
    private String date;
    private String rating;
    private String rating_reason;
    private Taxi taxi;

    public String getId_hail() {
        return id_hail;
    }

    public void setId_hail(String id_hail) {
        this.id_hail = id_hail;
    }

    public String getOd_id() {
        return od_id;
    }

    public void setOd_id(String od_id) {
        this.od_id = od_id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getAdresse() {
        return adresse;
    }

    public void setAdresse(String adresse) {
        this.adresse = adresse;
    }

    public String getLat() {
        return lat;
    }

    public void setLat(String lat) {
        this.lat = lat;
    }

    public String getLng() {
        return lng;
    }

    public void setLng(String lng) {
        this.lng = lng;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /** The creation date in epoch seconds, 0 when unknown. */
    public long getDateLong() {
        try {
            return Long.parseLong(date);
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getRating_reason() {
        return rating_reason;
    }

    public void setRating_reason(String rating_reason) {
        this.rating_reason = rating_reason;
    }

    public Taxi getTaxi() {
        return taxi;
    }

    public void setTaxi(Taxi taxi) {
        this.taxi = taxi;
    }
}
