package com.drabevel.search.api.gcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.drabevel.search.StandInTest;
import com.google.pubsub.v1.PubsubMessage;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** StageData as the command runs: a child java process against the stand-ins */
class StageDataTest extends StandInTest {
	/**
	 * JUnit gives each test method a new empty folder, so one test's records never reach another
	 * test's run.
	 */
	@TempDir
	Path dir;

	/**
	 * Returns the child's exit code. waitFor blocks until the child ends, so every row and message
	 * it produced is in place before the assertions read them.
	 */
	private static int run(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"),
				StageData.class.getName()));
		command.addAll(Arrays.asList(args));
		// Output and errors are merged and appended to one log file shared by all runs. Nothing is
		// lost between runs, and the child never waits on a pipe that nobody reads.
		return new ProcessBuilder(command).redirectErrorStream(true)
				.redirectOutput(Redirect.appendTo(new File("target/stage-data.log"))).start().waitFor();
	}

	@Test
	void stagesFolderAndPublishesOneMessagePerParent() throws Exception {
		// Two parents, s1 and s2, and an address record whose parent is s1.
		folder(this.dir, record("Person", "s1", "s1", ", \"firstname\": \"Ann\""),
				record("PersonAddress", "s1", "sa1", ", \"personid\": \"es_s1\", \"city\": \"Oslo\""),
				record("Person", "s2", "s2", ", \"firstname\": \"Bob\""));

		assertEquals(0, run("-e", "dev", "-t", "person", "-s", this.dir.toString()));

		// Each record id is stored with an es_ prefix as the row Id, and the json member firstname
		// fills the FirstName column.
		assertEquals("Ann", column("Person", "es_s1", "FirstName"));
		assertEquals("Bob", column("Person", "es_s2", "FirstName"));
		assertEquals("es_s1", column("PersonAddress", "es_sa1", "PersonId"));
		List<String> data = published("qa-person-ingest");
		// There are three records but only two parents, so s1 is published once even though two of
		// its records were staged.
		assertEquals(1, Collections.frequency(data, "es_s1"));
		assertEquals(1, Collections.frequency(data, "es_s2"));
		PubsubMessage message = standIns.pubsub.messages("qa-person-ingest").get(data.indexOf("es_s1"));
		assertEquals(Map.of("feederId", "qa_feeder", "isRealtime", "true"), message.getAttributesMap());
	}

	@Test
	void stagesWithoutPublishingWhenIngestIsFalse() throws Exception {
		folder(this.dir, record("Job", "n1", "n1", ", \"title\": \"Cook\""));

		// With -a false the row is staged but nothing is published. The upper-case DEV is accepted
		// just as the lower-case dev is in the first test.
		assertEquals(0, run("-e", "DEV", "-t", "job", "-s", this.dir.toString(), "-a", "false"));

		assertEquals("Cook", column("Job", "es_n1", "Title"));
		assertFalse(published("qa-job-ingest").contains("es_n1"));
	}

	@Test
	void publishesToTheGivenTopicOrTheSubscriptionsTopic() throws Exception {
		// -s may also name a single json file instead of a folder.
		Path job = Files.writeString(this.dir.resolve("q.json"), record("Job", "q1", "q1", ""));
		// -q sends the message to the topic it names instead of the job topic.
		assertEquals(0, run("-e", "DEV", "-t", "job", "-s", job.toString(), "-q", "qa-other-ingest"));
		assertTrue(published("qa-other-ingest").contains("es_q1"));
		assertFalse(published("qa-job-ingest").contains("es_q1"));

		Path person = Files.writeString(this.dir.resolve("b.json"), record("Person", "b1", "b1", ""));
		// -b names a subscription, and the person message goes to that subscription's topic,
		// qa-job-ingest.
		assertEquals(0, run("-e", "DEV", "-t", "person", "-s", person.toString(), "-b", "qa-job-sub"));
		assertTrue(published("qa-job-ingest").contains("es_b1"));
		assertFalse(published("qa-person-ingest").contains("es_b1"));
	}

	@Test
	void exitsOneOnBadInput() throws Exception {
		Path file = folder(this.dir, record("Person", "x1", "x1", "")).resolve("r0.json");
		String source = file.toString();

		// A missing -s, an unknown type, and -q given together with -b each exit 1, and none of
		// these runs stages x1.
		assertEquals(1, run("-e", "DEV", "-t", "person"));
		assertEquals(1, run("-e", "DEV", "-t", "car", "-s", source));
		assertEquals(1, run("-e", "DEV", "-t", "person", "-s", source, "-q", "qa-other-ingest", "-b", "qa-job-sub"));
		assertNull(column("Person", "es_x1", "Id"));

		// Overwrites r0.json, which source still names, with a record that has no id.
		folder(this.dir, "{\"attributes\": {\"parentid\": \"x2\", \"table\": \"Person\"}}");
		assertEquals(1, run("-e", "DEV", "-t", "person", "-s", source));

		// A table unknown to the schema fails the run, and its parent is not published.
		folder(this.dir, record("NoSuchTable", "x3", "x3", ""));
		assertEquals(1, run("-e", "DEV", "-t", "person", "-s", source));
		assertFalse(published("qa-person-ingest").contains("es_x3"));
	}
}
