package com.brinorio.schema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brinorio.Apps;
import com.brinorio.data.Day;
import com.brinorio.data.ValidationError;
import com.brinorio.data.ValidationError.ValidationType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TypeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static List<ValidationType> errors(Type type, Object value) {
        List<ValidationType> types = new ArrayList<ValidationType>();
        for (Object error : type.validate(value)) {
            types.add(((ValidationError) error).getType());
        }
        return types;
    }

    @Test
    public void textFormatsValidateEmailPhoneNumberAndId() {
        StringType email = StringType.withSubtype("email");
        assertEquals("[]", errors(email, "ann@example.com").toString());
        assertEquals("[INVALID_EMAIL]", errors(email, "ann@").toString());

        StringType cell = StringType.withSpec("phone.za_cell");
        assertEquals("[]", errors(cell, "0821234567").toString());
        assertEquals("[INVALID_PHONE_NUMBER_START]", errors(cell, "821234567").toString());
        assertEquals("[INVALID_PHONE_NUMBER_DIGITS]", errors(cell, "08212345").toString());
        assertEquals("[INVALID_PHONE_NUMBER]", errors(StringType.withSubtype("phone-number"), "08x").toString());

        assertEquals("[INVALID_NUMBER]", errors(StringType.withSubtype("number"), "12a").toString());
        assertEquals("[INVALID_NUMBER]", errors(StringType.withSubtype("decimal-number"), "1.2.3").toString());

        StringType id = StringType.withSubtype("south-african-id");
        assertEquals("[]", errors(id, "8001015009087").toString());
        assertEquals("[INVALID_ID]", errors(id, "8001015009088").toString());
        assertEquals("[INVALID_ID]", errors(id, "8013015009086").toString());
        assertEquals("[INVALID_ID_DIGITS]", errors(id, "800101500908").toString());
    }

    @Test
    public void integersKeepTheirBoundsAndValuesShowByType() throws Exception {
        ObjectType customer = Apps.fieldwork(folder.getRoot()).getSchema().getObjectType("customer");
        Type age = customer.getAttributeType("age");
        assertEquals("[TOO_SMALL]", errors(age, -1).toString());
        assertEquals("[TOO_LARGE]", errors(age, 151).toString());
        assertEquals("00042", age.toString(42, "05"));
        assertEquals("Done", customer.getAttributeType("status").toString("done", null));
        assertEquals("2.50", Primitive.DECIMAL.toString(2.5, ".2f"));
        assertEquals("ab  ", Primitive.STRING.toString("ab", "4"));
        assertEquals(new Day(2024, 0, 2).toLocalString(), Primitive.DATE_DAY.toString(new Day(2024, 0, 2), null));
        assertTrue(Primitive.DATE_DAY.toString(new Day(), "%G").equals("today"));
        ObjectType job = Apps.fieldwork(folder.getRoot()).getSchema().getObjectType("job");
        assertEquals("Alpha, Beta", job.getAttributeType("tags").toString(new HashSet<String>(Arrays.asList("a", "b")), null));
    }
}
