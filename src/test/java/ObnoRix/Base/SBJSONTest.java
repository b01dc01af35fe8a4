package ObnoRix.Base;

import static org.junit.Assert.*;

import org.junit.Test;

public class SBJSONTest
{
	@Test
	public void parsesTextIntoEntities()
	{
		TElJsonObject o = (TElJsonObject) SBJSON.Read(" {\"s\":\"x\\u00e9\\n\\\"\\/\", \"n\" : -3.5e1,\"b\":true,\"f\":false,\"z\":null,\"a\":[1,{}]}");
		assertEquals("x\u00e9\n\"/", SBJSON.GetObjectStringProp(o, "s", "", true));
		assertEquals(-35, SBJSON.GetObjectIntProp(o, "n", 0, true));
		assertTrue(SBJSON.GetObjectBooleanProp(o, "b", false, true));
		assertFalse(SBJSON.GetObjectBooleanProp(o, "f", true, true));
		TElJsonValue z = (TElJsonValue) o.GetValueIfExists("z");
		assertFalse(z.GetIsString() || z.GetIsNumber() || z.GetIsBoolean());
		assertTrue(o.GetValueIfExists("a") instanceof TElJsonArray);
		assertEquals(5, o.IndexOf("a"));
		assertEquals(-1, o.IndexOf("missing"));
		assertEquals("d", SBJSON.GetObjectStringProp(o, "n", "d", false));
	}

	@Test
	public void writesCompactAndPretty()
	{
		TElJsonEntity e = SBJSON.Read("{ \"a\" : [1, \"x\\t\\u0001\", true, null], \"o\" : {} }");
		assertEquals("{\"a\":[1.0,\"x\\t\\u0001\",true,null],\"o\":{}}", SBJSON.Write(e));
		assertEquals("{\r\n  \"a\": [\r\n    1.0,\r\n    \"x\\t\\u0001\",\r\n    true,\r\n    null\r\n  ],\r\n  \"o\": {}\r\n}",
			SBJSON.Write(e, ' ', 2));
	}

	@Test
	public void malformedTextGivesPosition()
	{
		String[][] cases = {
			{"{\"a\" 1}", "\":\" expected but \"1\" found at position 6"},
			{"{\"a\":1,}", "\"\"\" expected but \"}\" found at position 8"},
			{"{\"a\":1", "Invalid JSON object format at position 7"},
			{"[1,]", "Invalid JSON value format at position 4"},
			{"[1 2]", "Invalid JSON object format at position 4"},
			{"[tru]", "String \"tru\" is not a valid literal name at position 2"},
			{"[-x]", "\"-x\" is not a valid number at position 2"},
			{"[\"abc]", "Unexpected end of quoted string at position 7"},
			{"[\"\\u00g1\"]", "Unknown escape sequence at position 3"},
		};
		for (String[] c : cases)
		{
			try
			{
				SBJSON.Read(c[0]);
				fail(c[0]);
			}
			catch (EElJsonError e)
			{
				assertEquals(c[0], c[1], e.getMessage());
			}
		}
	}
}
