package net.pelvania.hackers.util.callbacks;

import org.json.JSONObject;

/**
 * Gets the reply to a request. Returning true consumes the reply.
 */
public interface JsonValidator {
    boolean validate(JSONObject object);
}
