package com.zalroria.boomerang.network;

import android.content.Intent;

import com.zalroria.boomerang.AccountTypeSelectorActivity;
import com.zalroria.boomerang.App;
import com.zalroria.boomerang.util.Preferences;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.http.util.ByteArrayBuffer;

import java.nio.charset.StandardCharsets;

/**
 * Turns a server reply into onSuccess or onError. A transport error, a body that is not a JSON
 * object, or an error reply ({"status": "error", "message": "...", "responseCode": "..."}) goes
 * to onError with an Exception carrying the message. Every other JSON object goes to onSuccess.
 */
public abstract class JsonResponse {

    /**
     * Sent by the server when the session cookie is no longer valid.
     */
    public static final String RESPONSE_CODE_NOT_LOGGED_IN = "not_logged_in";

    protected abstract void onSuccess(JsonObject json);

    protected abstract void onError(Exception e);

    /**
     * When true, the response codes of error replies are not acted upon (requests running in the
     * background must not send the user to the sign-in screen); the error still reaches onError.
     */
    public boolean ignoreResponseCodes() {
        return false;
    }

    /**
     * Raw body of a GET; decoded as UTF-8.
     */
    public void onResponse(Exception error, ByteArrayBuffer response, String authToken) {
        String body = null;
        if (response != null) {
            body = new String(response.buffer(), 0, response.length(), StandardCharsets.UTF_8);
        }
        onResponse(error, body, authToken);
    }

    /**
     * authToken is the session the request was sent with, so a "not_logged_in" reply signs out
     * the account that owns it.
     */
    public void onResponse(Exception error, String response, String authToken) {
        if (error != null) {
            onError(error);
            return;
        }
        JsonObject json;
        try {
            json = JsonParser.parseString(response).getAsJsonObject();
        } catch (RuntimeException e) {
            // Also covers a null body and valid JSON that is not an object, e.g. an HTML error page
            // or a bare string.
            onError(new Exception("Invalid server response: " + response, e));
            return;
        }
        if (!"error".equals(getString(json, "status"))) {
            onSuccess(json);
            return;
        }
        String message = getString(json, "message");
        if (RESPONSE_CODE_NOT_LOGGED_IN.equals(getString(json, "responseCode")) && !ignoreResponseCodes()) {
            signOut(authToken);
        }
        onError(new Exception(message != null ? message : "Server error"));
    }

    private static String getString(JsonObject json, String key) {
        JsonElement element = json.get(key);
        if (element == null || !element.isJsonPrimitive()) {
            return null;
        }
        return element.getAsString();
    }

    /**
     * Drops the token of the account that sent the request and opens the account list in its
     * logged-out form, so the user can sign in again.
     */
    private static void signOut(String authToken) {
        for (String address : Preferences.getAuthenticatedAccounts()) {
            if (Preferences.getAuthenticationToken(address).equals(authToken)) {
                Preferences.deleteAuthenticationTokenFromStorage(address);
                App.getTracker().sendEvent("Network", "Session expired");
                Intent intent = new Intent(App.getContext(), AccountTypeSelectorActivity.class);
                intent.putExtra(AccountTypeSelectorActivity.LOGGED_OUT_FLOW, true);
                // Shown even when another account is current and still signed in.
                intent.putExtra(AccountTypeSelectorActivity.FORCE_SIGN_IN_FLOW, true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                App.getContext().startActivity(intent);
                return;
            }
        }
    }
}
