package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import backend.Backend.Answer;

/**
 * The app's web services (/v2/...) of the backend replacement: countries, customers (login by
 * phone and SMS code), stations, taxis near a point (matching the filters asked), filters, and
 * hails (listed per customer, rated), reviews and information pages. A hail moves on by itself as a taxi would answer it: received, then, when the app next
 * asks for it, accepted by the chosen taxi or the nearest free one (declined when the chosen taxi
 * is busy); once the customer accepts, its taxi comes nearer the pickup point at each request.
 * Customer statuses are taken as sent. A customer is known by phone; the app's later calls are tied to the
 * customer through the device that logged in last (X-AP-Deviceuid).
 */
public class AppRoutes {

    private final SecureRandom random = new SecureRandom();
    /** Customers by phone. */
    public final Map<String, ObjectNode> customers = new ConcurrentHashMap<>();
    /** Phone of the customer last logged in on each device uid. */
    public final Map<String, String> devices = new ConcurrentHashMap<>();

    /** How far (km) a taxi may be from the point asked to be listed. */
    public static final double NEAR_KM = 2.5;

    /** The taxis and where they are; a test may move them. */
    public final ArrayNode taxis;

    /** How far (km) the taxi of a hail comes nearer at each request, on its way to the pickup. */
    public static final double STEP_KM = 0.15;
    static final List<String> CUSTOMER_STATUSES = java.util.Arrays.asList("accepted_by_customer", "declined_by_customer",
            "timeout_customer", "not_processed_by_customer", "taxi_arrived", "incident_customer");

    /** Hails by id, in the order they were made. */
    public final Map<String, ObjectNode> hails = java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<>());
    /** Reviews sent from the app's feedback screen. */
    public final List<ObjectNode> reviews = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Ids of the taxis engaged in a hail. */
    public final java.util.Set<String> busy = ConcurrentHashMap.newKeySet();

    AppRoutes(Backend backend) throws IOException {
        taxis = (ArrayNode) Backend.data("taxis.json");
        backend.route("GET", "/v2/stations/", call -> Answer.ok(Backend.data("stations.json")));
        backend.route("GET", "/v2/filters/", call -> Answer.ok(Backend.data("filters.json")));
        backend.route("POST", "/v2/hails/", this::hail);
        backend.route("GET", "/v2/hails/", call -> {
            ObjectNode customer = customer(call);
            if (customer == null) {
                return Answer.error(401, "Client inconnu : connectez-vous.");
            }
            ArrayNode mine = Backend.JSON.createArrayNode();
            synchronized (hails) {
                for (ObjectNode hail : hails.values()) {
                    if (hail.get("customer").asText().equals(customer.get("id").asText())) {
                        mine.add(hail);
                    }
                }
            }
            return Answer.ok(mine);
        });
        backend.route("POST", "/v2/reviews/", call -> {
            ObjectNode review = Backend.JSON.createObjectNode().put("content", Backend.required(call, "content"));
            String email = call.fields.getOrDefault("email", "");
            if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                throw new Backend.BadRequest("Invalid e-mail: " + email);
            }
            review.put("email", email)
                    .put("contact_by_email", "1".equals(call.fields.get("contact_by_email")))
                    .put("contact_by_phone", "1".equals(call.fields.get("contact_by_phone")));
            ObjectNode customer = customer(call);
            if (customer != null) {
                review.put("customer", customer.get("id").asText());
            }
            reviews.add(review);
            return Answer.ok(review);
        });
        backend.route("GET", "/v2/infos/", call -> {
            JsonNode page = Backend.data("infos.json").get(String.valueOf(call.query.get("info")));
            return page == null ? Answer.error(404, "No information " + call.query.get("info"))
                    : Answer.ok(Backend.JSON.createObjectNode().put("value", page.asText()));
        });
        backend.route("GET", "/v2/hails/*", call -> {
            ObjectNode hail = hailOf(call);
            synchronized (hail) {
                moveOn(hail);
                return Answer.ok(hail);
            }
        });
        backend.route("PATCH", "/v2/hails/*", call -> {
            ObjectNode hail = hailOf(call);
            synchronized (hail) {
                String status = call.query.get("status");
                if (call.fields.containsKey("rating")) {
                    rate(hail, call);
                } else if (status != null) {
                    if (!CUSTOMER_STATUSES.contains(status)) {
                        throw new Backend.BadRequest("Not a customer status: " + status);
                    }
                    hail.put("status", status);
                    if (!status.equals("accepted_by_customer") && hail.has("taxi")) {
                        busy.remove(hail.get("taxi").get("id_taxi").asText());
                    }
                }
                return Answer.ok(hail);
            }
        });
        backend.route("GET", "/v2/taxis/", call -> Answer.ok(near(number(call, "lat"), number(call, "lng"),
                call.query.containsKey("filters") ? Backend.JSON.readTree(call.query.get("filters")) : Backend.JSON.createObjectNode())));
        backend.route("GET", "/v2/countries/", call -> Answer.ok(Backend.data("countries.json")));
        backend.route("POST", "/v2/customers/", call -> {
            String phone = Backend.required(call, "phone").replace(" ", "");
            if (!phone.matches("\\+\\d{6,15}")) {
                throw new Backend.BadRequest("Invalid phone number: " + phone);
            }
            ObjectNode customer = customers.computeIfAbsent(phone, number -> Backend.JSON.createObjectNode()
                    .put("id", String.valueOf(customers.size() + 1)).put("phone", number));
            customer.put("token", UUID.randomUUID().toString());
            if ("1".equals(call.fields.get("new_code")) || !customer.has("code")) {
                customer.put("code", String.format("%04d", random.nextInt(10000)));
            }
            devices.put(call.deviceUid(), phone);
            return Answer.ok(customer);
        });
    }

    /** An error the app shows: answered 200 with {"error": {"code", "message"}}. */
    private static Answer refused(String message) {
        ObjectNode error = Backend.JSON.createObjectNode();
        error.putObject("error").put("code", 400).put("message", message);
        return Answer.ok(error);
    }

    private Answer hail(Backend.Call call) throws Backend.BadRequest {
        ObjectNode customer = customer(call);
        if (customer == null) {
            return refused("Client inconnu : connectez-vous.");
        }
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(call.fields.get("lat"));
            lng = Double.parseDouble(call.fields.get("lng"));
        } catch (NullPointerException | NumberFormatException e) {
            return refused("Position de prise en charge manquante.");
        }
        String chosen = call.fields.get("id_taxi");
        if ((chosen == null || chosen.isEmpty()) && near(lat, lng, Backend.JSON.createObjectNode()).size() == 0) {
            return refused("Aucun taxi disponible près de cette adresse.");
        }
        ObjectNode hail = Backend.JSON.createObjectNode()
                .put("id_hail", "H" + (hails.size() + 1))
                .put("od_id", "OD" + (hails.size() + 1))
                .put("status", "received")
                .put("address", call.fields.getOrDefault("address", ""))
                .put("lat", lat).put("lng", lng)
                .put("date_create", System.currentTimeMillis() / 1000)
                .put("customer", customer.get("id").asText());
        if (chosen != null && !chosen.isEmpty()) {
            hail.put("id_taxi", chosen);
        }
        hails.put(hail.get("id_hail").asText(), hail);
        return Answer.ok(hail);
    }

    /** A rating of the ride: 1 to 5 stars, a reason (a text key) and a comment, kept on the hail. */
    private static void rate(ObjectNode hail, Backend.Call call) throws Backend.BadRequest {
        String rating = call.fields.get("rating");
        String reason = call.fields.getOrDefault("rating_reason", "");
        if (!rating.matches("[1-5]")) {
            throw new Backend.BadRequest("A rating is 1 to 5 stars: " + rating);
        }
        if (!reason.matches("rating_(good_)?reason_[1-9]")) {
            throw new Backend.BadRequest("Unknown reason: " + reason);
        }
        hail.put("rating", rating).put("rating_reason", reason).put("rating_comment", call.fields.getOrDefault("rating_comment", ""));
    }

    private ObjectNode hailOf(Backend.Call call) throws Backend.BadRequest {
        String id = call.path.substring("/v2/hails/".length());
        ObjectNode hail = hails.get(id);
        if (hail == null) {
            throw new Backend.BadRequest("Unknown hail " + id);
        }
        return hail;
    }

    /** What a taxi does with the hail between two requests of the app. */
    private void moveOn(ObjectNode hail) {
        double lat = hail.get("lat").asDouble();
        double lng = hail.get("lng").asDouble();
        String status = hail.get("status").asText();
        int asked = hail.path("asked").asInt() + 1;
        hail.put("asked", asked);
        // The taxi answers between the app's first and second request.
        if (status.equals("received") && asked >= 2) {
            ObjectNode taxi = hail.has("id_taxi") ? taxi(hail.get("id_taxi").asText()) : nearestFree(lat, lng);
            if (taxi == null || busy.contains(taxi.get("id_taxi").asText())) {
                hail.put("status", taxi == null ? "failure" : "declined_by_taxi");
                return;
            }
            busy.add(taxi.get("id_taxi").asText());
            hail.set("taxi", taxi.deepCopy());
            hail.put("status", "accepted_by_taxi");
        } else if (status.equals("accepted_by_customer")) {
            ObjectNode taxi = (ObjectNode) hail.get("taxi");
            double distance = distanceKm(taxi.get("lat").asDouble(), taxi.get("lng").asDouble(), lat, lng);
            double part = distance <= STEP_KM ? 1 : STEP_KM / distance;
            taxi.put("lat", taxi.get("lat").asDouble() + (lat - taxi.get("lat").asDouble()) * part);
            taxi.put("lng", taxi.get("lng").asDouble() + (lng - taxi.get("lng").asDouble()) * part);
            ObjectNode shared = taxi(taxi.get("id_taxi").asText());
            if (shared != null) {
                synchronized (taxis) {
                    shared.put("lat", taxi.get("lat").asDouble()).put("lng", taxi.get("lng").asDouble());
                }
            }
        }
    }

    private ObjectNode taxi(String id) {
        synchronized (taxis) {
            for (JsonNode taxi : taxis) {
                if (taxi.get("id_taxi").asText().equals(id)) {
                    return (ObjectNode) taxi;
                }
            }
        }
        return null;
    }

    private ObjectNode nearestFree(double lat, double lng) {
        for (JsonNode taxi : near(lat, lng, Backend.JSON.createObjectNode())) {
            if (!busy.contains(taxi.get("id_taxi").asText())) {
                return taxi(taxi.get("id_taxi").asText());
            }
        }
        return null;
    }

    private static double number(Backend.Call call, String name) throws Backend.BadRequest {
        try {
            return Double.parseDouble(call.query.get(name));
        } catch (NullPointerException | NumberFormatException e) {
            throw new Backend.BadRequest("Missing or wrong " + name + ": " + call.query.get(name));
        }
    }

    /** The taxis within NEAR_KM of the point that match the filters, nearest first, with their distance. */
    public ArrayNode near(double lat, double lng, JsonNode filters) {
        List<ObjectNode> found = new ArrayList<>();
        synchronized (taxis) {
            for (JsonNode taxi : taxis) {
                double distance = distanceKm(lat, lng, taxi.get("lat").asDouble(), taxi.get("lng").asDouble());
                if (distance <= NEAR_KM && matches(taxi, filters)) {
                    found.add(((ObjectNode) taxi.deepCopy()).put("crowfly_distance", Math.round(distance * 1000) / 1000.0));
                }
            }
        }
        found.sort(Comparator.comparingDouble(taxi -> taxi.get("crowfly_distance").asDouble()));
        return Backend.JSON.createArrayNode().addAll(found);
    }

    /**
     * A taxi matches when it has every option asked true, the value asked for list filters, at
     * least nb_seats seats and, with good_rate, a rating of 4 or more.
     */
    static boolean matches(JsonNode taxi, JsonNode filters) {
        JsonNode options = taxi.path("filters");
        for (Iterator<java.util.Map.Entry<String, JsonNode>> it = filters.fields(); it.hasNext(); ) {
            java.util.Map.Entry<String, JsonNode> filter = it.next();
            JsonNode wanted = filter.getValue();
            if (filter.getKey().equals("nb_seats")) {
                if (options.path("nb_seats").asInt(0) < wanted.asInt()) {
                    return false;
                }
            } else if (filter.getKey().equals("good_rate")) {
                if (wanted.asBoolean() && taxi.path("rating").asDouble(0) < 4) {
                    return false;
                }
            } else if (wanted.isBoolean()) {
                if (wanted.asBoolean() && !options.path(filter.getKey()).asBoolean(false)) {
                    return false;
                }
            } else if (!wanted.asText().equalsIgnoreCase(options.path(filter.getKey()).asText())) {
                return false;
            }
        }
        return true;
    }

    /** Great-circle distance in km. */
    public static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The customer logged in on the device of this call, or null. */
    public ObjectNode customer(Backend.Call call) {
        String phone = devices.get(call.deviceUid());
        return phone == null ? null : customers.get(phone);
    }
}
