/*
 * Calls TableSchemaExtrator directly and reads back, with Gson, the json files it writes into a
 * temporary folder. Without an id it writes one blank template per table. With an id it writes the
 * records of that id's rows. The second test stages those records again to show that they
 * round-trip through DataStager.
 */
package com.drabevel.search.gcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabevel.search.StandInTest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** TableSchemaExtrator as QA code calls it, against the Spanner stand-in */
class TableSchemaExtratorTest extends StandInTest {
	@TempDir
	Path dir;

	@Test
	void extractWritesABlankTemplateForEachTable() throws Exception {
		// Each template is named after its table and holds the table name in attributes, an empty
		// parentid and an empty string for each column.
		new TableSchemaExtrator("DEV").extract(this.dir.toString());

		JsonObject person = read("Person.json");
		assertEquals("Person", person.getAsJsonObject("attributes").get("table").getAsString());
		assertEquals("", person.getAsJsonObject("attributes").get("parentid").getAsString());
		assertEquals("", person.get("firstname").getAsString());
		assertTrue(Files.exists(this.dir.resolve("PersonAddress.json")));
		assertTrue(Files.exists(this.dir.resolve("Job.json")));
	}

	@Test
	void extractWithAnIdWritesItsRecordsThatStageAgain() throws Exception {
		Path source = Files.createDirectories(this.dir.resolve("source"));
		Path target = Files.createDirectories(this.dir.resolve("target"));
		folder(source, record("Person", "e1", "e1", ", \"firstname\": \"Eve\", \"title\": \"Boss\", \"age\": 42"),
				record("PersonAddress", "e1", "ea1", ", \"personid\": \"es_e1\", \"city\": \"Rome\""),
				record("Job", "e1", "e1", ""));
		// The try block closes this DataStager once the round trip ends.
		try (DataStager stager = new DataStager("DEV")) {
			assertTrue(stager.stageData(source.toString()));

			new TableSchemaExtrator("DEV").extract(target.toString(), "es_e1");

			// Files are named Table.id.json. The number 42 comes back as the string "42", and
			// title is left out although it was staged.
			JsonObject person = read("target/Person.es_e1.json");
			assertEquals("Eve", person.get("firstname").getAsString());
			assertEquals("42", person.get("age").getAsString());
			assertFalse(person.has("title"));
			JsonObject address = read("target/PersonAddress.es_ea1.json");
			assertEquals("Rome", address.get("city").getAsString());
			// Only the Person and PersonAddress files are written, even though the Job record also
			// has the id e1.
			assertEquals(2, target.toFile().list().length);

			Files.writeString(target.resolve("PersonAddress.es_ea1.json"),
					address.toString().replace("Rome", "Milan"));
			// Staging the edited record changes the City of the existing row es_ea1.
			assertTrue(stager.stageData(target.toString()));
			assertEquals("Milan", column("PersonAddress", "es_ea1", "City"));
		}
	}

	private JsonObject read(String file) throws Exception {
		return JsonParser.parseString(Files.readString(this.dir.resolve(file))).getAsJsonObject();
	}
}
