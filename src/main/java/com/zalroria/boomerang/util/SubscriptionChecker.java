package com.zalroria.boomerang.util;

import com.zalroria.boomerang.Locator;
import com.zalroria.boomerang.async.AsyncResult;
import com.zalroria.boomerang.storage.RequestResult;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Asks the mail service which plan an account has. The answer is what the service reports; it is
 * stored with Preferences.savePlanType so the rest of the app reads the same plan.
 */
public class SubscriptionChecker {

    /**
     * Runs the account's plan check and hands the plan to the callback. The callback gets null
     * when the check failed or the reply names no plan this app knows; the stored plan is then
     * left as it was.
     */
    public static void checkPlan(final String address, final AsyncResult<Enums.PlanType> callback) {
        Locator.getStorageFacade(address).checkPlan(new AsyncResult<RequestResult>() {
            @Override
            public void onResult(RequestResult result) {
                callback.onResult(readPlan(address, result));
            }
        });
    }

    private static Enums.PlanType readPlan(String address, RequestResult result) {
        if (result == null || result.hasError() || !(result.getResult() instanceof JsonObject)) {
            return null;
        }
        JsonElement element = ((JsonObject) result.getResult()).get("planType");
        if (element == null || !element.isJsonPrimitive()) {
            return null;
        }
        String rawPlan = element.getAsString();
        Enums.PlanType planType;
        try {
            planType = Preferences.getPlanTypeValue(rawPlan);
        } catch (IllegalArgumentException e) {
            return null;
        }
        Preferences.savePlanType(address, rawPlan);
        Preferences.saveLastPlanUpdated(address, System.currentTimeMillis());
        return planType;
    }
}
