/*
 * Wraps Google Cloud Storage, Pub/Sub and Spanner access for one configured environment. The
 * constructor first makes sure ConfigUtils holds that environment's settings. It then builds a
 * Spanner service bound to the configured database and a Storage service, each switching to a
 * local emulator when the matching environment variable is set. The Pub/Sub emulator channel it
 * prepares is reused by every publisher and subscription admin client created later. Callers get
 * database clients and publishers from an instance and release them through its close methods.
 */
package com.drabevel.search.util;

import com.google.api.core.ApiFuture;
import com.google.api.core.ApiFutureCallback;
import com.google.api.core.ApiFutures;
import com.google.api.gax.core.ExecutorProvider;
import com.google.api.gax.core.InstantiatingExecutorProvider;
import com.google.api.gax.core.NoCredentialsProvider;
import com.google.api.gax.grpc.GrpcTransportChannel;
import com.google.api.gax.paging.Page;
import com.google.api.gax.rpc.FixedTransportChannelProvider;
import com.google.api.gax.rpc.TransportChannelProvider;
import com.google.cloud.NoCredentials;
import com.google.cloud.pubsub.v1.Publisher;
import com.google.cloud.pubsub.v1.SubscriptionAdminClient;
import com.google.cloud.pubsub.v1.SubscriptionAdminSettings;
import com.google.cloud.spanner.DatabaseClient;
import com.google.cloud.spanner.DatabaseId;
import com.google.cloud.spanner.Spanner;
import com.google.cloud.spanner.SpannerOptions;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;
import com.google.protobuf.ByteString;
import com.google.pubsub.v1.ProjectSubscriptionName;
import com.google.pubsub.v1.PubsubMessage;
import com.google.pubsub.v1.Subscription;
import com.google.pubsub.v1.TopicName;

import io.grpc.ManagedChannelBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cloud helper utilities to simplify common task when working with Google
 * Services such as Cloud Storage, Pub/Sub, and Spanner
 *
 */
public class GcpUtils {
	private static final Logger logger = LoggerFactory.getLogger(GcpUtils.class);
	/**
	 * Each publisher runs its background work on a pool of this many threads.
	 */
	private static final int MAX_PUBLISHER_THREADS = 2;

	private Spanner spanner;
	private DatabaseId db;

	private Storage storage;

	// Set when PUBSUB_EMULATOR_HOST names a Pub/Sub emulator to use instead of Google's hosts
	private TransportChannelProvider pubsubChannel;

	public GcpUtils(String env) {
		// Configuration is reloaded only when the requested environment differs, ignoring case,
		// from the one already loaded. The Spanner setup below reads from it.
		if (!ConfigUtils.getEnv().equalsIgnoreCase(env)) {
			ConfigUtils.forceReload(env);
		}
		initSpannerClient();
		StorageOptions.Builder storageOptions = StorageOptions.newBuilder().setProjectId(ConfigUtils.get("gcp.project.id"));
		String storageHost = System.getenv("STORAGE_EMULATOR_HOST");
		if (null != storageHost) {
			// Emulator hosts take no credentials.
			storageOptions.setHost(storageHost).setCredentials(NoCredentials.getInstance());
		}
		storage = storageOptions.build().getService();
		String pubsubHost = System.getenv("PUBSUB_EMULATOR_HOST");
		if (null != pubsubHost) {
			// The emulator is reached over plaintext gRPC, so the channel is built without TLS.
			pubsubChannel = FixedTransportChannelProvider.create(
					GrpcTransportChannel.create(ManagedChannelBuilder.forTarget(pubsubHost).usePlaintext().build()));
		}
	}

	/**
	 * Gets a file from the bucket
	 *
	 * @param bucketName
	 * @param filename
	 * @return
	 */
	public Blob getFile(String bucketName, String filename) {
		Bucket bucket = storage.get(bucketName);
		// storage.get returns null for a bucket that does not exist, which makes this line throw
		// NullPointerException. A missing file gives null.
		return bucket.get(filename);
	}

	/**
	 * Lists the names of the files in the bucket that start with the prefix
	 *
	 * @param bucketName
	 * @param prefix
	 * @return
	 */
	public List<String> getFileNamesByPrefix(String bucketName, String prefix) {
		List<String> fnames = new ArrayList<>();
		Bucket bucket = storage.get(bucketName);
		Storage.BlobListOption prefixFilter = Storage.BlobListOption.prefix(prefix);
		// Only names are requested so listings stay small; iterateAll below follows every page.
		Storage.BlobListOption nameOnly = Storage.BlobListOption.fields(Storage.BlobField.NAME);
		Page<Blob> blobs = bucket.list(prefixFilter, nameOnly);

		for (Blob blob : blobs.iterateAll()) {
			fnames.add(blob.getName());
		}

		return fnames;
	}

	public void close(DatabaseClient client) {
		// Closes the shared Spanner service, not only the given client, so every client from
		// createDbClient stops working.
		spanner.close();
	}

	public void close(Publisher publisher) {
		if (null != publisher) {
			// Locking on the publisher makes concurrent shutdowns of the same publisher run one at
			// a time.
			synchronized (publisher) {
				publisher.shutdown();
			}
		}
	}

	public DatabaseClient createDbClient() {
		return spanner.getDatabaseClient(db);
	}

	public Boolean publish(String message, Map<String, String> attrs, Publisher publisher,
			ApiFutureCallback<String> callback) {

		// The text is carried as UTF-8 bytes.
		ByteString data = ByteString.copyFromUtf8(message);
		PubsubMessage.Builder msgBuilder = PubsubMessage.newBuilder().setData(data);
		// Null or empty attributes add nothing, so the message carries only its data.
		if (null != attrs && !attrs.isEmpty()) {
			msgBuilder.putAllAttributes(attrs);
		}
		PubsubMessage pubsubMessage = msgBuilder.build();

		ApiFuture<String> messageIdFuture = publisher.publish(pubsubMessage);
		// A callback runs on this executor, apart from the thread that waits below. The executor
		// shuts down after it, so its thread ends.
		ExecutorService exe = Executors.newSingleThreadExecutor();
		if (null != callback) {
			ApiFutures.addCallback(messageIdFuture, callback, exe);
		}
		messageIdFuture.addListener(exe::shutdown, exe);

		boolean success = false;
		try {
			// Blocks until the publish completes. Any failure or interruption is logged and gives
			// false rather than an exception.
			messageIdFuture.get();
			success = true;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return success;
	}

	public Publisher publisher(String topicName) throws Exception {
		return publisher(topicName, null);
	}

	public Publisher publisher(String topicName, Publisher publisher) throws Exception {
		if (null != publisher) {
			// The old publisher is shut down before its replacement is built for the new topic.
			close(publisher);
		}
		return createPublisher(topicName);
	}

	public String getTopicFromSubscriberName(String name) {
		String topicName = null;
		SubscriptionAdminSettings.Builder settings = SubscriptionAdminSettings.newBuilder();
		if (null != pubsubChannel) {
			settings.setTransportChannelProvider(pubsubChannel).setCredentialsProvider(NoCredentialsProvider.create());
		}
		try (SubscriptionAdminClient admin = SubscriptionAdminClient.create(settings.build())) {
			// The project comes from the default Spanner options, the same source the Spanner
			// client uses.
			SpannerOptions options = SpannerOptions.newBuilder().build();
			ProjectSubscriptionName subscription = ProjectSubscriptionName.of(options.getProjectId(), name);
			Subscription sub = admin.getSubscription(subscription.toString());
			// The topic's own name, without its "projects/<id>/topics/" path
			topicName = TopicName.parse(sub.getTopic()).getTopic();
		} catch (Exception e) {
			// Any lookup failure, such as a missing subscription, surfaces as an unchecked
			// exception.
			throw new RuntimeException(e);
		}

		return topicName;
	}

	// helper functions
	private Publisher createPublisher(String topicName) throws Exception {
		ExecutorProvider executorProvider = InstantiatingExecutorProvider.newBuilder()
				.setExecutorThreadCount(MAX_PUBLISHER_THREADS).build();
		Publisher.Builder builder = Publisher.newBuilder(topicName).setExecutorProvider(executorProvider);
		if (null != pubsubChannel) {
			builder.setChannelProvider(pubsubChannel).setCredentialsProvider(NoCredentialsProvider.create());
		}
		return builder.build();
	}

	private void initSpannerClient() {
		// Runs once per instance; later calls keep the existing service.
		if (null == spanner) {
			SpannerOptions options = SpannerOptions.newBuilder().build();
			spanner = options.getService();

			// Identify the configured database in the client's project
			db = DatabaseId.of(options.getProjectId(), ConfigUtils.get("spanner.instance.id"),
					ConfigUtils.get("spanner.db.id"));

			String clientProject = spanner.getOptions().getProjectId();
			// Ends the whole process with status 1 when the database's project and the client's
			// project disagree.
			if (!db.getInstanceId().getProject().equals(clientProject)) {
				logger.error(
						"Invalid project specified. Project in the database id should match"
								+ "the project name set in the environment variable GCLOUD_PROJECT. Expected: "
								+ clientProject);
				System.exit(1);
			}
		}
	}
}
