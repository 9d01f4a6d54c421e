/*
 * Stand-in for the ULU server (sign-in service): login gives each device one account id and a new
 * token each time; logout ends a token and refuses an unknown one; events are kept as they came;
 * the user-centre and customer-service pages name the role and user they were opened for. It
 * serves one app id and refuses the others.
 */
package standins;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class UluServer extends LocalServer {
    private final String appId;
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    /** Each event's body, as it came. */
    public final List<JSONObject> events = Collections.synchronizedList(new ArrayList<>());

    public UluServer(String appId) throws IOException {
        this.appId = appId;
        route("/login", (exchange, body) -> {
            JSONObject request = app(body);
            synchronized (this) {
                String device = request.optString("device");
                if (!accounts.containsKey(device)) {
                    accounts.put(device, "ulu" + (accounts.size() + 1));
                }
                String token = UUID.randomUUID().toString();
                sessions.put(token, accounts.get(device));
                return new JSONObject().put("uid", accounts.get(device)).put("token", token).toString();
            }
        });
        route("/logout", (exchange, body) -> {
            synchronized (this) {
                if (sessions.remove(app(body).optString("token")) == null) {
                    throw new Refused(401, "{\"error\":\"unknown token\"}");
                }
            }
            return "{}";
        });
        route("/event", (exchange, body) -> {
            events.add(app(body));
            return "{}";
        });
        Handler page = (exchange, body) -> "<html><body>" + exchange.getHttpContext().getPath()
                + " " + exchange.getRequestURI().getQuery() + "</body></html>";
        route("/user-center", page);
        route("/customer-service", page);
    }

    private JSONObject app(String body) throws Exception {
        JSONObject request = new JSONObject(body);
        if (!appId.equals(request.optString("appId"))) {
            throw new Refused(403, "{\"error\":\"unknown app\"}");
        }
        return request;
    }
}
