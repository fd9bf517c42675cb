/*
 * Converts battery levels between their in-memory fraction and a Gson JSON number on a 0 to 100
 * scale. Serializing multiplies by 100 and deserializing divides by 100, so 0.95 is written as
 * 95.00 and read back as 0.95.
 */
package com.renratro.android.battery.prediction.model.serializer;

import com.renratro.android.battery.prediction.model.BatteryPercent;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.math.BigDecimal;

public class BatteryPercentSerializer implements JsonDeserializer<BatteryPercent>,
        JsonSerializer<BatteryPercent> {

    public JsonElement serialize(BatteryPercent percent, Type type,
                                 JsonSerializationContext context) {
        BigDecimal decimal = percent.bigDecimalValue();
        return new JsonPrimitive(decimal.multiply(BigDecimal.valueOf(100)));
    }

    public BatteryPercent deserialize(JsonElement element, Type type,
                                      JsonDeserializationContext context)
            throws JsonParseException {
        BigDecimal decimal = element.getAsBigDecimal();

        // Dividing by 100 always has an exact decimal result, so divide without a rounding mode
        // does not throw here.
        return new BatteryPercent(decimal.divide(BigDecimal.valueOf(100)));
    }

}
