package com.vmware.ph.client.api.commondataformat20.types;

import org.json.JSONObject;

/**
 * A {@link Cdf20Json} representation of a {@link JSONObject}.
 */
public class Cdf20JsonObject extends Cdf20Json {

    final JSONObject json;

    /**
     * The null check is an assert, so it runs only when assertions are enabled.
     */
    public Cdf20JsonObject(JSONObject json) {
        assert (null != json);
        this.json = json;
    }

    @Override
    public String asPrettyPrintedJson() {
        // Nested levels are indented by two spaces.
        return json.toString(2);
    }

    @Override
    public int hashCode() {
        // JSONObject keeps Object's identity hash; objects that equals finds similar have the same
        // keys, so the keys are hashed.
        return json.keySet().hashCode();
    }

    /**
     * Compares content with JSONObject.similar, not identity. A bare JSONObject is also accepted
     * as the other side and compared the same way.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        JSONObject other = null;
        if (getClass() == obj.getClass()) {
            other = ((Cdf20JsonObject) obj).json;
        } else if (JSONObject.class.equals(obj.getClass())) {
            // Allow comparison to direct JSON Objects.
            other = (JSONObject) obj;
        } else {
            return false;
        }

        if (json == null) {
            if (other != null) {
                return false;
            }
        } else if (!json.similar(other)) {
            return false;
        }

        return true;
    }

}
