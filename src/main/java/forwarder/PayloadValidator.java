package forwarder;

import org.json.JSONObject;

/**
 * Checks the Silver Egg recommendation keys of a CTA payload.
 */
public class PayloadValidator {

    private static final String PRODUCT = "silverEggProd";
    private static final String CREF = "silverEggCref";

    public static boolean hasSilverEggRecommendation(JSONObject payload) {
        return payload.has(PRODUCT) || payload.has(CREF);
    }

    /**
     * Both keys must hold non-empty strings.
     */
    public static boolean isValidSilverEggPayload(JSONObject payload) {
        return isNonEmptyString(payload.opt(PRODUCT)) && isNonEmptyString(payload.opt(CREF));
    }

    private static boolean isNonEmptyString(Object value) {
        return value instanceof String && !((String) value).isEmpty();
    }
}
