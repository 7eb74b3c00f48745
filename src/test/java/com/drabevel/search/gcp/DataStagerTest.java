package com.drabevel.search.gcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabevel.search.StandInTest;
import com.drabevel.search.enums.EntityType;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** DataStager as QA code calls it, against the stand-ins */
class DataStagerTest extends StandInTest {
	private static DataStager stager;

	@TempDir
	Path dir;

	@BeforeAll
	static void createStager() {
		stager = new DataStager("DEV");
	}

	@AfterAll
	static void closeStager() {
		stager.close();
	}

	@Test
	void stageDataAppliesTheMostSpecificOverride() throws Exception {
		folder(this.dir, record("Person", "o1", "o1", ", \"title\": \"T\", \"lastname\": \"L\""),
				record("Person", "o1", "o2", ", \"title\": \"T\", \"lastname\": \"L\""));
		// Title gets overrides at four levels and LastName at one: column name, lower-case field,
		// Table.Column and table.id.column. es_o1 gets the row value. es_o2 has no row key, so the
		// table value wins over the field value. LastName applies to both rows.
		Map<String, String> overrides = new HashMap<>(Map.of("LastName", "plain", "title", "field",
				"Person.Title", "table", "person.es_o1.title", "row"));

		assertTrue(stager.stageData(this.dir.toString(), false, EntityType.PERSON, overrides));

		assertEquals("row", column("Person", "es_o1", "Title"));
		assertEquals("table", column("Person", "es_o2", "Title"));
		assertEquals("plain", column("Person", "es_o2", "LastName"));
	}

	@Test
	void removeDataDeletesTheRowsAndTheDocuments() throws Exception {
		folder(this.dir, record("Person", "r1", "r1", ""), record("PersonAddress", "r1", "ra1", ""));
		assertTrue(stager.stageData(this.dir.toString()));
		assertEquals(200, es("PUT", "/qa-person/person/es_r1", "{\"id\": \"es_r1\"}"));

		// Removes the rows of every record in the folder, the address included, and the parent's
		// document from the qa-person index.
		assertTrue(stager.removeData(this.dir.toString(), "qa-person"));

		assertNull(column("Person", "es_r1", "Id"));
		assertNull(column("PersonAddress", "es_ra1", "Id"));
		assertEquals(404, es("GET", "/qa-person/person/es_r1", null));
		// the document is gone, so a second removal reports the failure
		assertTrue(stager.stageData(this.dir.toString()));
		assertFalse(stager.removeData(this.dir.toString(), "qa-person"));
	}

	@Test
	void pollsFindWhatIsThereAndNothingElse() throws Exception {
		// The polls take the id without its es_ prefix. With no row staged yet, the answer is
		// false.
		assertFalse(stager.isDataStaged("w1", "Person", 1));
		assertTrue(stager.stageData(folder(this.dir, record("Person", "w1", "w1", "")).toString()));
		assertTrue(stager.isDataStaged("w1", "Person", 1));

		assertFalse(stager.isDataIngested("w1", "qa-person", 1));
		// isDataIngested turns true only once a document es_w1 exists in the index.
		es("PUT", "/qa-person/person/es_w1", "{}");
		assertTrue(stager.isDataIngested("w1", "qa-person", 1));

		Path bucket = Files.createDirectories(standIns.storageFolder.resolve("qa-perc-results"));
		// A result file whose name starts with w1_p1_ and holds a hit for alert-7 matches that
		// alert and no other.
		Files.writeString(bucket.resolve("w1_p1_001.json"), "{\"hits\": [{\"alertId\": \"alert-7\"}]}");
		assertTrue(stager.didPercMatch("w1", EntityType.PERSON, "alert-7", 1));
		assertFalse(stager.didPercMatch("w1", EntityType.PERSON, "alert-8", 1));
		// job results carry the job release number in their names
		assertFalse(stager.didPercMatch("w1", EntityType.JOB, "alert-7", 1));
	}

	@Test
	void triggersPublishToTheirOwnTopics() throws Exception {
		// Taken before the triggers, so pool threads that already existed are not counted as left
		// over.
		Set<Thread> before = callbackThreads();
		assertTrue(stager.triggerPsnIngestion("t1"));
		assertTrue(stager.triggerJobIngestion("t2"));

		assertTrue(published("qa-person-ingest").contains("es_t1"));
		assertTrue(published("qa-job-ingest").contains("es_t2"));
		assertFalse(published("qa-person-ingest").contains("es_t2"));
		// the threads that ran the publish callbacks end with them
		Thread.sleep(1000);
		// Every pool- thread alive after the pause must already have existed before the triggers.
		assertTrue(before.containsAll(callbackThreads()));
	}

	@Test
	void validateAndParseRejectsIncompleteRecords() throws Exception {
		// validateAndParse gives null, not an exception, for a record missing attributes,
		// parentid, table or id, and for json that is cut off.
		assertNull(parse("{\"id\": \"v1\"}"));
		assertNull(parse("{\"attributes\": {\"table\": \"Person\"}, \"id\": \"v1\"}"));
		assertNull(parse("{\"attributes\": {\"parentid\": \"v1\"}, \"id\": \"v1\"}"));
		assertNull(parse("{\"attributes\": {\"parentid\": \"v1\", \"table\": \"Person\"}}"));
		assertNull(parse("{\"attributes\": "));
		// An id of 15 characters passes and one of 16 fails, so 15 characters is the longest id
		// accepted.
		assertNotNull(parse(record("Person", "v1", "123456789012345", "")));
		assertNull(parse(record("Person", "v1", "1234567890123456", "")));
	}

	@Test
	void stageDataFailsWithoutJsonToRead() throws Exception {
		// A folder that does not exist gives false.
		assertFalse(stager.stageData(this.dir.resolve("missing").toString()));
		Files.writeString(this.dir.resolve("notes.txt"), record("Person", "m1", "m1", ""));
		// A record in a .txt file is not read, so a folder with no .json file also gives false and
		// stages nothing.
		assertFalse(stager.stageData(this.dir.toString()));
		assertNull(column("Person", "es_m1", "Id"));
	}

	/** The threads of Executors' default thread factory, the kind that publish's callbacks run on */
	private static Set<Thread> callbackThreads() {
		// Goes by name only: Executors' default factory names every thread pool-N-thread-M,
		// whichever code created it.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-"))
				.collect(Collectors.toSet());
	}

	private Object parse(String json) throws Exception {
		// Every call rewrites the same v.json. Files.writeString returns its Path, and that Path
		// is what validateAndParse receives.
		return stager.validateAndParse(Files.writeString(this.dir.resolve("v.json"), json));
	}

	/**
	 * Sends one request to localhost:9200 and returns only the status code, discarding the body. A
	 * null body sends no body, as GET needs.
	 */
	private static int es(String method, String path, String body) throws Exception {
		HttpRequest.BodyPublisher content = (null == body) ? HttpRequest.BodyPublishers.noBody()
				: HttpRequest.BodyPublishers.ofString(body);
		return HttpClient.newHttpClient().send(
				HttpRequest.newBuilder(URI.create("http://localhost:9200" + path)).method(method, content).build(),
				HttpResponse.BodyHandlers.discarding()).statusCode();
	}
}
