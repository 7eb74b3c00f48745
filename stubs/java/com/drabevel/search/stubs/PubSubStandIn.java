/*
 * Stand-in for Google Cloud Pub/Sub: a small gRPC server on localhost that the real Pub/Sub client
 * reaches through PUBSUB_EMULATOR_HOST. It answers Publish and GetSubscription for the topics and
 * subscriptions of stubs/pubsub.properties, and keeps and prints every published message.
 */
package com.drabevel.search.stubs;

import com.google.pubsub.v1.GetSubscriptionRequest;
import com.google.pubsub.v1.PublishRequest;
import com.google.pubsub.v1.PublishResponse;
import com.google.pubsub.v1.PublisherGrpc;
import com.google.pubsub.v1.PubsubMessage;
import com.google.pubsub.v1.Subscription;
import com.google.pubsub.v1.SubscriberGrpc;

import io.grpc.Server;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public class PubSubStandIn extends PublisherGrpc.PublisherImplBase {
	public final String project;
	/** Published messages by full topic name */
	private final Map<String, List<PubsubMessage>> topics = new ConcurrentHashMap<>();
	/** Full topic name by full subscription name */
	private final Map<String, String> subscriptions = new ConcurrentHashMap<>();
	private final AtomicLong messageIds = new AtomicLong();
	private Server server;

	public PubSubStandIn(Path config) throws Exception {
		Properties props = new Properties();
		try (Reader in = Files.newBufferedReader(config)) {
			props.load(in);
		}
		this.project = props.getProperty("project");
		for (String topic : props.getProperty("topics").split(",")) {
			this.topics.put(topicPath(topic.trim()), new CopyOnWriteArrayList<>());
		}
		for (String key : props.stringPropertyNames()) {
			if (key.startsWith("subscription.")) {
				this.subscriptions.put("projects/" + this.project + "/subscriptions/" + key.substring(13),
						topicPath(props.getProperty(key).trim()));
			}
		}
	}

	public String topicPath(String topic) {
		return "projects/" + this.project + "/topics/" + topic;
	}

	/** The messages published to the topic so far */
	public List<PubsubMessage> messages(String topic) {
		return this.topics.get(topicPath(topic));
	}

	public PubSubStandIn start(int port) throws Exception {
		// Only GetSubscription is implemented here. Other Subscriber calls get the generated base
		// class's UNIMPLEMENTED error, while Pub/Sub serves pulls, acknowledgements and the rest.
		SubscriberGrpc.SubscriberImplBase subscriber = new SubscriberGrpc.SubscriberImplBase() {
			@Override
			public void getSubscription(GetSubscriptionRequest request, StreamObserver<Subscription> response) {
				String topic = subscriptions.get(request.getSubscription());
				if (null == topic) {
					response.onError(Status.NOT_FOUND.withDescription("Subscription does not exist").asRuntimeException());
					return;
				}
				response.onNext(Subscription.newBuilder().setName(request.getSubscription()).setTopic(topic).build());
				response.onCompleted();
			}
		};
		this.server = NettyServerBuilder.forAddress(new InetSocketAddress("localhost", port)).addService(this)
				.addService(subscriber).build().start();
		return this;
	}

	public void stop() {
		this.server.shutdownNow();
	}

	@Override
	public void publish(PublishRequest request, StreamObserver<PublishResponse> response) {
		List<PubsubMessage> messages = this.topics.get(request.getTopic());
		if (null == messages) {
			response.onError(Status.NOT_FOUND.withDescription("Topic not found").asRuntimeException());
			return;
		}
		PublishResponse.Builder ids = PublishResponse.newBuilder();
		for (PubsubMessage message : request.getMessagesList()) {
			// Messages are kept as sent, without the messageId and publishTime that Pub/Sub adds.
			// A message with neither data nor attributes is accepted here, which Pub/Sub rejects.
			messages.add(message);
			ids.addMessageIds(String.valueOf(this.messageIds.incrementAndGet()));
			System.out.println("[pubsub] " + request.getTopic() + " data=" + message.getData().toStringUtf8()
					+ " attributes=" + message.getAttributesMap());
		}
		response.onNext(ids.build());
		response.onCompleted();
	}
}
