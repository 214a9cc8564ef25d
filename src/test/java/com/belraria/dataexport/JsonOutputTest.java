/*
 * Checks two DataExport rules. NaN and infinite doubles and floats, which JSON cannot hold, are
 * written as 0 or as the type's largest value. A record map with no kind is refused with a
 * RuntimeException whose message shows the map.
 */
package com.belraria.dataexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringWriter;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONWriter;
import org.junit.Test;

public class JsonOutputTest {
	@Test
	public void numbersJsonCannotHoldAreWrittenAsZeroAndMaximum() throws Exception {
		StringWriter out = new StringWriter();
		JSONWriter writer = new JSONWriter(out);
		writer.array();
		DataExport.setValue(writer, Double.NaN);
		DataExport.setValue(writer, Double.POSITIVE_INFINITY);
		DataExport.setValue(writer, Float.NaN);
		// Negative infinity also comes out as the positive maximum, as the assertion on the fourth
		// value shows.
		DataExport.setValue(writer, Float.NEGATIVE_INFINITY);
		writer.endArray();

		JSONArray values = new JSONArray(out.toString());
		assertEquals(0, values.getDouble(0), 0);
		assertEquals(Double.MAX_VALUE, values.getDouble(1), 0);
		assertEquals(0, values.getDouble(2), 0);
		// Float.MAX_VALUE is compared as a double with a tolerance of 1e32, so small differences
		// in its last digits after the round trip through text still pass.
		assertEquals(Float.MAX_VALUE, values.getDouble(3), 1e32);
	}

	@Test
	public void aRecordWithoutKindIsRefused() throws Exception {
		try {
			ExportRun.capture(new ExportRun.Step() {
				public void run() throws Exception {
					DataExport.writeObject(new HashMap<String, Object>());
				}
			});
			fail();
		} catch (RuntimeException e) {
			assertEquals("Invalid object, kind not specified: {}", e.getMessage());
		}
	}
}
