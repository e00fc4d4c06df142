package mocks;

import com.google.gson.JsonObject;
import com.zalroria.boomerang.network.JsonResponse;
import com.zalroria.boomerang.network.Network;
import com.zalroria.boomerang.network.PostData;
import com.zalroria.boomerang.util.AccountType;

import java.util.HashMap;
import java.util.Map;

/**
 * Test helper: a Network that answers from canned responses keyed by endpoint, at once and on the
 * calling thread. An endpoint without a response gets an error.
 */
public class MockNetwork extends Network {
    private final Map<String, JsonObject> responses = new HashMap<String, JsonObject>();

    public MockNetwork() {
        super("mock-token", AccountType.GMAIL);
    }

    public void mockResponse(String endpoint, JsonObject response) {
        responses.put(endpoint, response);
    }

    @Override
    public void sendRequest(String extra, JsonResponse res) {
        respond(extra, res);
    }

    @Override
    public void sendPost(String extra, PostData data, JsonResponse res) {
        respond(extra, res);
    }

    private void respond(String endpoint, JsonResponse res) {
        JsonObject response = responses.get(endpoint);
        if (response == null) {
            res.onResponse(new Exception("No mock response for " + endpoint), (String) null, "mock-token");
        } else {
            res.onResponse(null, response.toString(), "mock-token");
        }
    }
}
