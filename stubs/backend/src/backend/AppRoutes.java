package backend;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import backend.Backend.Answer;

/**
 * The app's web services (/v2/...) of the backend replacement: countries, customers (login by
 * phone and SMS code). A customer is known by phone; the app's later calls are tied to the
 * customer through the device that logged in last (X-AP-Deviceuid).
 */
public class AppRoutes {

    private final SecureRandom random = new SecureRandom();
    /** Customers by phone. */
    public final Map<String, ObjectNode> customers = new ConcurrentHashMap<>();
    /** Phone of the customer last logged in on each device uid. */
    public final Map<String, String> devices = new ConcurrentHashMap<>();

    AppRoutes(Backend backend) {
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

    /** The customer logged in on the device of this call, or null. */
    public ObjectNode customer(Backend.Call call) {
        String phone = devices.get(call.deviceUid());
        return phone == null ? null : customers.get(phone);
    }
}
