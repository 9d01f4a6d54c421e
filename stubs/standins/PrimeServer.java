/*
 * Stand-in for Amazon's Prime benefits and notify endpoints (server). The facets request answers
 * those of the requested facet ids that the bearer's account holds; the notify request keeps the
 * posted offerId for the account. Tokens are those of the Login with Amazon stand-in,
 * "Atza|<account>|<nonce>"; an account the server does not know gets an error body.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PrimeServer extends LocalServer {
    private final Map<String, Set<String>> facets;
    /** The last offer id notified for each account. */
    public final Map<String, String> offers = new ConcurrentHashMap<>();

    /** facets: each known account and the facet ids it holds (a Prime account holds Prime's). */
    public PrimeServer(Map<String, Set<String>> facets) throws IOException {
        this.facets = facets;
        route("/benefits/authenticated-customer/facets", (exchange, body) -> {
            Set<String> held = facets.get(account(exchange));
            JSONArray answer = new JSONArray();
            for (String parameter : exchange.getRequestURI().getQuery().split("&")) {
                if (parameter.startsWith("facetIDs=")) {
                    for (String id : parameter.substring("facetIDs=".length()).split(",")) {
                        if (held.contains(id)) {
                            answer.put(new JSONObject().put("facetId", id));
                        }
                    }
                }
            }
            return new JSONObject().put("facets", answer).toString();
        });
        route("/api/mobile/notify", (exchange, body) -> {
            offers.put(account(exchange), new JSONObject(body).getString("offerId"));
            return "{\"status\":\"ok\"}";
        });
    }

    /** The same address with this server in place of the original's scheme and host. */
    public String local(String address) {
        return url() + address.replaceFirst("^[a-z]+://[^/]+", "");
    }

    private String account(HttpExchange exchange) throws Refused {
        String[] token = String.valueOf(exchange.getRequestHeaders().getFirst("authorization")).split("\\|");
        if (token.length != 3 || !token[0].equals("bearer Atza") || !facets.containsKey(token[1])) {
            throw new Refused(401, "{\"error\":\"invalid_token\"}");
        }
        return token[1];
    }
}
