/*
 * Turns a subclass into JSON by reflection over its public fields, so adding a public field adds a
 * key, while static fields are skipped.
 */
package app.message.base;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A part of a report, sent as a JSON object of its public fields.
 */
public abstract class JsonMsg {

    /**
     * The class name less its "Msg" suffix, for the logs: "DeviceActivate".
     */
    public String getMsgName() {
        return getClass().getSimpleName().replaceAll("Msg$", "");
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            // getFields also returns inherited public fields and has no fixed order, so key order
            // can vary; a null field is left out, because put with a null value removes the key.
            for (Field field : getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    json.put(field.getName(), field.get(this));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    public String toJsonString() {
        return toJsonObject().toString();
    }
}
