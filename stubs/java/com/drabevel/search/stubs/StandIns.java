/*
 * Starts the four stand-ins of stubs/ on localhost (Spanner 9010, Pub/Sub 8085, Cloud Storage 4443,
 * Elasticsearch 9200) and prints the environment that points the Google clients at them.
 */
package com.drabevel.search.stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StandIns {
	public final SpannerStandIn spanner;
	public final PubSubStandIn pubsub;
	public final StorageStandIn storage;
	public final ElasticsearchStandIn elasticsearch;
	public final Path storageFolder;

	public StandIns(Path storageFolder) throws Exception {
		this.storageFolder = Files.createDirectories(storageFolder);
		this.spanner = new SpannerStandIn(Paths.get("stubs", "spanner-schema.sql")).start(9010);
		this.pubsub = new PubSubStandIn(Paths.get("stubs", "pubsub.properties")).start(8085);
		this.storage = new StorageStandIn(this.storageFolder).start(4443);
		this.elasticsearch = new ElasticsearchStandIn().start(9200);
	}

	public static void main(String[] args) throws Exception {
		StandIns standIns = new StandIns(Paths.get(args.length > 0 ? args[0] : "target/storage").toAbsolutePath());
		System.out.println("Stand-ins started. Set:");
		System.out.println("export SPANNER_EMULATOR_HOST=localhost:9010");
		System.out.println("export PUBSUB_EMULATOR_HOST=localhost:8085");
		System.out.println("export STORAGE_EMULATOR_HOST=http://localhost:4443");
		System.out.println("export GOOGLE_CLOUD_PROJECT=" + standIns.pubsub.project);
		System.out.println("Cloud Storage folder (a bucket is a sub-folder): " + standIns.storageFolder);
		Thread.currentThread().join();
	}
}
