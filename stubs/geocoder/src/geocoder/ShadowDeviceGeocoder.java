package geocoder;

import android.location.Address;
import android.location.Geocoder;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the device's geocoding service (the platform's Geocoder answers from a service
 * these machines lack): it answers from the Paris addresses in addresses.json beside it. Reverse
 * lookups give the nearest addresses (within 1 km), name lookups the addresses whose label holds
 * every word asked (accents and case aside, "France" ignored). Registered for every Robolectric
 * run in robolectric.properties.
 */
@Implements(Geocoder.class)
public class ShadowDeviceGeocoder {

    private static List<Address> book;

    private static synchronized List<Address> book() throws IOException {
        if (book == null) {
            List<Address> addresses = new ArrayList<>();
            try (InputStream in = ShadowDeviceGeocoder.class.getResourceAsStream("/geocoder/addresses.json")) {
                for (JsonNode entry : new ObjectMapper().readTree(in)) {
                    Address address = new Address(Locale.FRANCE);
                    address.setSubThoroughfare(entry.get("number").asText());
                    address.setThoroughfare(entry.get("street").asText());
                    address.setPostalCode(entry.get("postal_code").asText());
                    address.setLocality(entry.get("city").asText());
                    address.setCountryName("France");
                    address.setLatitude(entry.get("lat").asDouble());
                    address.setLongitude(entry.get("lng").asDouble());
                    address.setAddressLine(0, label(address));
                    addresses.add(address);
                }
            }
            book = addresses;
        }
        return book;
    }

    private static String label(Address address) {
        return address.getSubThoroughfare() + " " + address.getThoroughfare() + ", " + address.getPostalCode() + " "
                + address.getLocality();
    }

    private static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
        List<Address> found = new ArrayList<>();
        for (Address address : book()) {
            if (metres(address, latitude, longitude) <= 1000) {
                found.add(address);
            }
        }
        found.sort(Comparator.comparingDouble(address -> metres(address, latitude, longitude)));
        return new ArrayList<>(found.subList(0, Math.min(maxResults, found.size())));
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        List<Address> found = new ArrayList<>();
        String[] words = plain(locationName).replace("france", " ").trim().split("[\\s,]+");
        for (Address address : book()) {
            String text = plain(label(address));
            boolean all = !words[0].isEmpty();
            for (String word : words) {
                all &= text.contains(word);
            }
            if (all && found.size() < maxResults) {
                found.add(address);
            }
        }
        return found;
    }

    private static double metres(Address address, double latitude, double longitude) {
        double dLat = Math.toRadians(address.getLatitude() - latitude);
        double dLng = Math.toRadians(address.getLongitude() - longitude) * Math.cos(Math.toRadians(latitude));
        return 6371000 * Math.sqrt(dLat * dLat + dLng * dLng);
    }
}
