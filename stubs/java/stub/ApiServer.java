// Stand-in for the app's API server (url_base) and, beside it, the push/ad server behind
// FenvilixHttpUtils: a small working server that keeps users, matches, devices and hits in memory
// and serves its sports list from stubs/sports.json. Start: java stub.ApiServer [port].
package stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ApiServer {

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final Map<Integer, Map<String, Object>> users = new LinkedHashMap<>();
    private final List<int[]> matches = new ArrayList<>();
    private final List<Map<String, Object>> devices = new ArrayList<>();
    /** Every request's form, by path, so a run can see what the app asked and sent. */
    private final Map<String, List<Map<String, String>>> received = new TreeMap<>();

    public ApiServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 8710);
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<Map<String, String>> received(String path) {
        return received.getOrDefault(path, new ArrayList<>());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        // Repeated slashes count as one, as common web servers treat them.
        // Read from the raw request, since a path that starts with "//" would parse as a host.
        String path = exchange.getRequestURI().toString().split("\\?")[0].replaceAll("/+", "/").replaceAll("^/|/$", "");
        Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String[] parts = path.split("/");
        Object answer;
        received.computeIfAbsent(path, k -> new ArrayList<>()).add(form);
        if (path.equals("users") && !form.isEmpty()) {
            answer = Map.of("user", person(saveUser(form)));
        } else if (parts.length == 4 && path.startsWith("users/list/") && parts[3].equals("matches")) {
            answer = Map.of("users", matchesOf(Integer.parseInt(parts[2])));
        } else if (parts.length == 6 && path.startsWith("users/list/")) {
            answer = Map.of("users", near(Integer.parseInt(parts[2]), Double.parseDouble(parts[3]),
                    Double.parseDouble(parts[4]), Double.parseDouble(parts[5])));
        } else if (path.equals("matches") && form.containsKey("user_id_a") && form.containsKey("user_id_b")) {
            int a = Integer.parseInt(form.get("user_id_a"));
            int b = Integer.parseInt(form.get("user_id_b"));
            if (matchesOf(a).stream().noneMatch(p -> p.get("id").equals(b))) {
                matches.add(new int[] {a, b});
            }
            answer = Map.of("match", form);
        } else if (path.equals("sports/allJson")) {
            answer = gson.fromJson(Files.readString(Paths.get("stubs/sports.json")), JsonObject.class);
        } else if (path.equals("subscribe")) {
            Map<String, Object> device = new LinkedHashMap<>();
            device.put("alias", form.get("appid") + "-" + (devices.size() + 1));
            device.put("regId", form.get("regId"));
            device.put("optout", form.get("optout"));
            device.put("createdAt", LocalDate.now().toString());
            devices.add(device);
            answer = device;
        } else if (path.equals("hit")) {
            answer = Map.of("hits", received(path).size());
        } else {
            send(exchange, 404, "{}");
            return;
        }
        send(exchange, 200, gson.toJson(answer));
    }

    /** Creates the user, or updates the one with the same facebook_uid, from the posted fields. */
    private Map<String, Object> saveUser(Map<String, String> form) {
        Map<String, Object> user = null;
        for (Map<String, Object> u : users.values()) {
            if (u.get("facebook_uid").equals(form.get("facebook_uid"))) {
                user = u;
            }
        }
        if (user == null) {
            user = new LinkedHashMap<>();
            user.put("id", users.size() + 1);
            user.put("availables", new ArrayList<>());
            user.put("sports", new ArrayList<>());
            users.put(users.size() + 1, user);
        }
        List<Map<String, Object>> availables = new ArrayList<>();
        List<Map<String, Object>> sports = new ArrayList<>();
        for (Map.Entry<String, String> field : form.entrySet()) {
            String key = field.getKey();
            if (key.startsWith("availables[")) {
                availables.add(Map.of("shift", Integer.parseInt(field.getValue())));
            } else if (key.startsWith("sports[")) {
                sports.add(Map.of("id", Integer.parseInt(field.getValue())));
            } else {
                user.put(key, field.getValue());
            }
        }
        // Only the profile form carries the skill; its shifts and sports replace the old ones.
        if (form.containsKey("skill_level")) {
            user.put("availables", availables);
            user.put("sports", sports);
        }
        return user;
    }

    private Map<String, Object> person(Map<String, Object> user) {
        Map<String, Object> person = new LinkedHashMap<>(user);
        Object birth = user.get("birth_date");
        if (birth != null) {
            LocalDate born = LocalDate.parse(birth.toString(), DateTimeFormatter.ofPattern("yyyy-M-d"));
            person.put("age", Period.between(born, LocalDate.now()).getYears());
        }
        if (user.get("skill_level") != null) {
            person.put("skill_level", Integer.parseInt(user.get("skill_level").toString()));
        }
        for (String coordinate : new String[] {"latitude", "longitude"}) {
            if (user.get(coordinate) != null) {
                person.put(coordinate, Double.parseDouble(user.get(coordinate).toString()));
            }
        }
        return person;
    }

    private List<Map<String, Object>> near(int id, double lat, double lng, double km) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> user : users.values()) {
            Map<String, Object> p = person(user);
            if (!user.get("id").equals(id) && p.get("latitude") != null && p.get("longitude") != null
                    && kmBetween(lat, lng, (Double) p.get("latitude"), (Double) p.get("longitude")) <= km) {
                found.add(p);
            }
        }
        return found;
    }

    private List<Map<String, Object>> matchesOf(int id) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (int[] match : matches) {
            int other = match[0] == id ? match[1] : match[1] == id ? match[0] : 0;
            if (users.containsKey(other)) {
                found.add(person(users.get(other)));
            }
        }
        return found;
    }

    /** Great-circle distance on a sphere of the Earth's mean radius. */
    static double kmBetween(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
