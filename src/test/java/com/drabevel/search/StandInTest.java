package com.drabevel.search;

import com.drabevel.search.stubs.SpannerStandIn;
import com.drabevel.search.stubs.StandIns;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the stand-ins of stubs/ once for all tests of the run, and reads what the jobs left in them.
 */
public abstract class StandInTest {
	protected static StandIns standIns;

	@BeforeAll
	static synchronized void startStandIns() throws Exception {
		if (null == standIns) {
			standIns = new StandIns(Paths.get("target", "test-storage"));
		}
	}

	/** A json record as the stager reads it; fields is more json members, each led by a comma */
	protected static String record(String table, String parentId, String id, String fields) {
		return "{\"attributes\": {\"parentid\": \"" + parentId + "\", \"table\": \"" + table + "\"}, \"id\": \"" + id
				+ "\"" + fields + "}";
	}

	/** Writes the records into the folder as r0.json, r1.json, ... */
	protected static Path folder(Path dir, String... records) throws Exception {
		for (int i = 0; i < records.length; i++) {
			Files.writeString(dir.resolve("r" + i + ".json"), records[i]);
		}
		return dir;
	}

	/** The column of the row with the id in the Spanner stand-in, or null when there is no row */
	protected static String column(String table, String id, String column) throws Exception {
		try (Connection db = DriverManager.getConnection(SpannerStandIn.JDBC_URL);
				PreparedStatement ps = db.prepareStatement("SELECT `" + column + "` FROM `" + table + "` WHERE Id = ?")) {
			ps.setString(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/** The data of the messages published to the topic so far */
	protected static List<String> published(String topic) {
		return standIns.pubsub.messages(topic).stream().map(m -> m.getData().toStringUtf8()).collect(Collectors.toList());
	}
}
