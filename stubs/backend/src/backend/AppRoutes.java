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
 * phone and SMS code), stations, taxis near a point (matching the filters asked), filters. A customer is known by phone; the app's later calls are tied to the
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

    AppRoutes(Backend backend) throws IOException {
        taxis = (ArrayNode) Backend.data("taxis.json");
        backend.route("GET", "/v2/stations/", call -> Answer.ok(Backend.data("stations.json")));
        backend.route("GET", "/v2/filters/", call -> Answer.ok(Backend.data("filters.json")));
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
