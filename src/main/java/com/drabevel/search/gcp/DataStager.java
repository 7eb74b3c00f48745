package com.drabevel.search.gcp;

import com.drabevel.search.enums.EntityType;
import com.drabevel.search.enums.Operation;
import com.drabevel.search.http.SimpleRestClient;
import com.drabevel.search.model.DataOperation;
import com.drabevel.search.util.ConfigUtils;
import com.drabevel.search.util.GcpUtils;
import com.drabevel.search.util.GcpUtilsFactory;
import com.drabevel.search.util.RestClientFactory;
import com.google.api.core.ApiFutureCallback;
import com.google.cloud.pubsub.v1.Publisher;
import com.google.cloud.spanner.DatabaseClient;
import com.google.cloud.spanner.Key;
import com.google.cloud.spanner.Mutation;
import com.google.cloud.spanner.ReadContext;
import com.google.cloud.spanner.SpannerException;
import com.google.cloud.spanner.Struct;
import com.google.cloud.storage.Blob;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataStager implements AutoCloseable {

	private static final Logger logger = LoggerFactory.getLogger(DataStager.class);

	/**
	 * Upper bound on mutation cells per Spanner write. Batches are kept below it.
	 */
	private static final int MAX_MUTATIONS = 20000;
	private static final Long POLL_INTERVAL = new Long(500);
	private static final String ID_PREFIX = "es_";
	protected static final String FEAT_FLAGS_TBL = "es_ingest_feature_flags";
	/**
	 * Maximum id length including the prefix.
	 */
	private static final int MAX_ID_LENGTH = 18;
	protected static final String QA_FEEDER_ID = "qa_feeder";
	// JSON keys
	private static final String JSON_KEY_ATTRS = "attributes";
	private static final String JSON_KEY_PARENTID = "parentid";
	private static final String JSON_KEY_FEEDERID = "feederId";
	private static final String JSON_KEY_ISREALTIME = "isRealtime";
	private static final String JSON_KEY_ID = "id";
	private static final String JSON_KEY_TABLE = "table";

	// Notice that this is a string value and NOT a boolean
	private static final Map<String, String> DEFAULT_MESSAGE_ATTRS = new HashMap<String, String>();
	static {
		DEFAULT_MESSAGE_ATTRS.put(JSON_KEY_FEEDERID, QA_FEEDER_ID);
		DEFAULT_MESSAGE_ATTRS.put(JSON_KEY_ISREALTIME, "true");
	}

	private SimpleRestClient restcli;
	private GcpUtils gcp;
	private DatabaseClient spanner;
	private Publisher jobTopic;
	private Publisher psnTopic;
	private String projectId;
	private String percResultsBucket;
	private String psnPercRelNum;
	private String jobPercRelNum;

	public DataStager(String env) {

		// Force re-reading of configuration if caller specified an
		// environment different than
		// the one set within any configuration files
		if (!ConfigUtils.getEnv().equalsIgnoreCase(env)) {
			ConfigUtils.forceReload(env);
		}

		String esEndpoint = ConfigUtils.get("internal.es.endpoint");
		this.projectId = ConfigUtils.get("gcp.project.id");
		this.gcp = GcpUtilsFactory.create(env);
		this.spanner = this.gcp.createDbClient();
		this.restcli = RestClientFactory.create(esEndpoint);
		this.percResultsBucket = ConfigUtils.get("gcs.perc.result.base");

		// Must run after the Spanner client is created, because it reads the feature-flag table to
		// pick topics and release numbers.
		initializeDefaultGcpArtifactValues(env);
	}

	public void close() {
		// Releases the Spanner client and both publishers.
		this.gcp.close(this.spanner);
		this.gcp.close(this.jobTopic);
		this.gcp.close(this.psnTopic);
	}

	/**
	 * Stages all data by processing the supplied sourcePath, which can be
	 * either a file or a directory. If a directory, all json files within the
	 * top level of the directory will be processed. Sub-folders are ignored.
	 * Only files with a ".json" extension will be processed.
	 * 
	 * @param sourcePath
	 *            - all or part of a data set to stage
	 * @return true for success, false if an error occurred.
	 */
	public Boolean stageData(String sourcePath) {
		return stageData(sourcePath, false, null);
	}

	/**
	 * Stages all data by processing the supplied sourcePath, which can be
	 * either a file or a directory. If a directory, all json files within the
	 * top level of the directory will be processed. Sub-folders are ignored.
	 * Only files with a ".json" extension will be processed. This method will
	 * also trigger ES ingestion.
	 * 
	 * @param sourcePath
	 *            - all or part of a data set to stage
	 * @return true for success, false for an error
	 */
	public Boolean stageData(String sourcePath, EntityType type) {
		return stageData(sourcePath, true, type);
	}

	/**
	 * Stages all data by processing the supplied sourcePath, which can be
	 * either a file or a directory. If a directory, all json files within the
	 * top level of the directory will be processed. Sub-folders are ignored.
	 * Only files with a ".json" extension will be processed.
	 * 
	 * @param sourcePath
	 *            - all or part of a data set to stage
	 * @param autoIngest
	 *            - if true, ES ingestion is also triggered
	 * @return true for success, false for an error
	 */
	public Boolean stageData(String sourcePath, Boolean autoIngest, EntityType type) {
		return stageData(sourcePath, autoIngest, type, null);
	}

	/**
	 * Stages all data by processing the supplied sourcePath, which can be
	 * either a file or a directory. If a directory, all json files within the
	 * top level of the directory will be processed. Sub-folders are ignored.
	 * Only files with a ".json" extension will be processed.
	 * 
	 * @param sourcePath
	 *            - all or part of a data set to stage
	 * @param autoIngest
	 *            - if true, ES ingestion is also triggered
	 * @param overrides
	 *            - json data elements to override (e.g. title, firstname, etc)
	 * @return true for success, false for an error
	 */
	public Boolean stageData(String sourcePath, Boolean autoIngest, EntityType type, Map<String, String> overrides) {

		boolean hasOverrides = null != overrides && !overrides.isEmpty();

		if (hasOverrides) {
			// Normalize the overrides to avoid oddball issues with case for
			// table names, column names, or ids
			normalizeOverrides(overrides);
		}

		// A null result means a missing path, an invalid file or no JSON at all. In that case
		// nothing has been written.
		List<DataOperation> operations = buildOperations(sourcePath, Operation.UPSERT, overrides);

		// If we had any issues at all we want to quit immediately
		if (null == operations) {
			return false;
		}

		List<Mutation> mutations = new ArrayList<Mutation>();
		int count = 0;
		for (DataOperation op : operations) {

			// Each op counts as its number of Spanner mutation cells. The batch is flushed before
			// an op that would bring the total to 20000 or more. For example, count 19990 plus an
			// op of 10 gives 20000, so the 19990 are written first and the op starts a new batch.
			if ((count + op.getMutationCount()) >= MAX_MUTATIONS) {

				// Limit is 20k so execute just before that to prevent breaking
				// it
				if (logger.isDebugEnabled()) {
					logger.debug("reached: " + count + " mutations, execution batch");
				}
				try {
					this.spanner.write(mutations);
				} catch (SpannerException e) {
					logger.error("Error occuring in writing data to spanner", e);
					// After a failed batch the remaining operations are not written, and nothing is
					// published.
					return false;
				}

				// Reset the mutations and count
				mutations = new ArrayList<Mutation>();
				count = 0;

			}

			mutations.add(op.mutation);
			count += op.getMutationCount();

		}

		// Writes the last partial batch. A failure returns false before anything is published.
		if (!mutations.isEmpty()) {
			try {
				this.spanner.write(mutations);
			} catch (SpannerException e) {
				logger.error("Error occuring in writing data to spanner", e);
				return false;
			}
		}

		if (autoIngest) {

			boolean allSuccess = true;

			if (logger.isDebugEnabled()) {
				logger.debug("Triggering updates for " + operations.size() + " operations.");
			}

			// Make sure we don't send a separate message per parent id
			Set<String> entityIds = new HashSet<String>();
			// Several files can share one parent id, so ids are collected into a set to send one
			// message per entity.
			for (DataOperation op : operations) {
				entityIds.add(op.parentId);
			}

			for (String id : entityIds) {
				if (EntityType.PERSON.equals(type)) {
					// With &&, once one publish fails, no later id is published. The loop only
					// keeps going with allSuccess false.
					allSuccess = allSuccess && triggerPsnIngestion(id);
				} else if (EntityType.JOB.equals(type)) {
					allSuccess = allSuccess && triggerJobIngestion(id);
				} else {
					allSuccess = false;
					break;
				}
			}

			if (!allSuccess) {
				logger.warn("Not all messages could be published for entity type '"
						+ ((null != type) ? type.name() : "MISSING_INVALID_TYPE")
						+ "', please review the logs for more detail");
				return false;
			}
		}

		return true;

	}

	/**
	 * 
	 * Triggers the ingestion of a job with the supplied id. This method will
	 * publish to the currently configured job topic.
	 * 
	 * @param id
	 * @return
	 */
	public Boolean triggerJobIngestion(String id) {

		ApiFutureCallback<String> logResults = new ApiFutureCallback<String>() {

			@Override
			public void onSuccess(String messageId) {
				logger.info("The message for entity id '" + id + "' ( message id :'" + messageId
						+ "' ) was succesfully published");
			}

			@Override
			public void onFailure(Throwable t) {
				logger.error("The message for entity id '" + id + "' failed to publish: " + t);
			}
		};

		// The message body is the prefixed id, and every message carries the same fixed attribute
		// map.
		return this.gcp.publish(prepareId(id), DEFAULT_MESSAGE_ATTRS, this.jobTopic, logResults);

	}

	/**
	 * 
	 * Triggers the ingestion of a person with the supplied id. This method will
	 * publish to the currently configured person topic.
	 * 
	 * @param id
	 * @return
	 */
	public Boolean triggerPsnIngestion(String id) {

		ApiFutureCallback<String> logResults = new ApiFutureCallback<String>() {

			@Override
			public void onSuccess(String messageId) {
				logger.info("The message for entity id'" + id + "' ( message id :'" + messageId
						+ "' ) was succesfully published");
			}

			@Override
			public void onFailure(Throwable t) {
				logger.error("The message for entity id'" + id + "' failed to publish: " + t);
			}
		};
		return this.gcp.publish(prepareId(id), DEFAULT_MESSAGE_ATTRS, this.psnTopic, logResults);
	}

	/**
	 * Removes all data by processing the supplied sourcePath, which can be
	 * either a file or a directory. If a directory, all json files within the
	 * top level of the directory will be processed. Sub-folders are ignored.
	 * Only files with a ".json" extension will be processed.
	 * 
	 * If an index is supplied, the documents for the parent ids of the data are
	 * also removed from that Elasticsearch index.
	 * 
	 * @param sourcePath
	 * @param index
	 * @return
	 */
	public Boolean removeData(String sourcePath, String index) {

		List<DataOperation> operations = buildOperations(sourcePath, Operation.DELETE, null);

		// If we had any issues at all we want to quit immediately
		if (null == operations) {
			return false;
		}

		List<Mutation> mutations = new ArrayList<Mutation>();
		int count = 0;
		for (DataOperation op : operations) {

			if ((count + op.getMutationCount()) >= MAX_MUTATIONS) {

				// Limit is 20k so execute just before that to prevent breaking
				// it
				if (logger.isDebugEnabled()) {
					logger.debug("reached: " + count + " mutations, execution batch");
				}
				try {
					this.spanner.write(mutations);
				} catch (SpannerException e) {
					logger.error("Error occuring in writing data to spanner", e);
					return false;
				}

				// Reset the mutations and count
				mutations = new ArrayList<Mutation>();
				count = 0;

			}

			mutations.add(op.mutation);
			count += op.getMutationCount();

		}

		if (!mutations.isEmpty()) {
			try {
				this.spanner.write(mutations);
			} catch (SpannerException e) {
				logger.error("Error occuring in removing data from spanner", e);
				return false;
			}
		}

		if (null != index) {

			boolean allSuccess = true;
			// The document type is inferred from the index name, as in isDataIngested.
			String docType = index.contains("person") ? "person" : "job";

			logger.info("Removing data from Elasticsearch.");

			// Make sure we don't send a separate message per parent id
			Set<String> entityIds = new HashSet<String>();
			for (DataOperation op : operations) {
				entityIds.add(op.parentId);
			}

			for (String id : entityIds) {
				final String entity = String.format("/%s/%s/%s", index, docType, id);
				final SimpleRestClient.SimpleHttpResponse resp = this.restcli.delete(entity);
				boolean wasRemoved = resp.isSuccess();
				// The delete is issued before the &&, so every id is still attempted after a
				// failure.
				allSuccess = allSuccess && wasRemoved;
				if (!wasRemoved) {
					logger.warn(docType + " with id'" + id + "' was not removed");
				}
			}

			if (!allSuccess) {
				logger.warn("Not all messages could be published, please review the logs for more detail");
				return false;
			}

		}

		return true;

	}

	/**
	 * 
	 * Checks if a document exists within the specified Elasticsearch index
	 * within the timeout period.
	 * 
	 * @param index
	 * @param timeout,
	 *            in seconds.
	 * @return
	 */
	public Boolean isDataIngested(String id, String index, Integer timeout) {

		logger.info(String.format("Checking ES for entity '%s' in index '%s'", id, index));

		String qaId = prepareId(id);
		boolean isIngested = false;
		// Seconds to milliseconds, e.g. a timeout of 5 gives 5000 ms, roughly ten 500 ms polls.
		// The timeout must not be null.
		long diff = (timeout.intValue() * 1000);

		// If the amount of time we were given is <= our polling interval, that
		// means
		// the caller isn't going to get back anything but false, so just notify
		// them
		// of this fact. The actual polling interval will likely be less than
		// what we
		// report as our skewing is due to the network and the time it takes us
		// to both
		// send a request and get back an awkward http response.
		if (diff <= POLL_INTERVAL) {
			logger.warn(
					"Timeout is less than polling interval of '" + POLL_INTERVAL + "ms', polling will be skipped");
		}

		String docType = index.contains("person") ? "person" : "job";
		long start = System.currentTimeMillis();

		// Polling continues until the elapsed milliseconds exceed the window. A successful GET
		// ends it at once.
		while (((System.currentTimeMillis() - start) <= diff)) {

			// The document path is /index/type/id with the prefixed id. The type is "person" only
			// when the index name contains "person", otherwise "job".
			final String entity = String.format("/%s/%s/%s", index, docType, qaId);
			final SimpleRestClient.SimpleHttpResponse resp = this.restcli.get(entity);

			if (!resp.isSuccess()) {
				try {
					Thread.sleep(POLL_INTERVAL.longValue());
					logger.info("Still checking...");
				} catch (InterruptedException e) {
				}
			} else {
				isIngested = true;
				break;
			}

		}

		return isIngested;

	}

	/**
	 * Determines if the row with the supplied id has been staged in the given
	 * spanner table within the timeout period.
	 * 
	 * @param id
	 * @param table
	 * @param timeout
	 *            - in seconds
	 * @return
	 */
	public Boolean isDataStaged(String id, String table, int timeout) {

		String qaId = prepareId(id);
		boolean isStaged = false;
		// The product is computed as an int, so the timeout must stay at or below 2147483 seconds
		// for the window to be positive.
		long diff = (timeout * 1000);

		// If the amount of time we were given is <= our polling interval, that
		// means
		// the caller isn't going to get back anything but false, so just notify
		// them
		// of this fact. The actual polling interval will likely be less than
		// what we
		// report as our skewing is due to the network and the time it takes us
		// to both
		// send a request and get back an awkward http response.
		if (diff <= POLL_INTERVAL) {
			logger.warn(
					"Timeout is less than polling interval of '" + POLL_INTERVAL + "ms', polling will be skipped");
		}

		long start = System.currentTimeMillis();

		while (((System.currentTimeMillis() - start) <= diff)) {

			Key pk = Key.newBuilder().append(qaId).build();
			try (ReadContext readContext = this.spanner.singleUse()) {

				Struct result = readContext.readRow(table, pk, Arrays.asList("id"));
				// Counts as staged only when the row exists and its id column is non-null.
				if (null != result && null != result.getString("id")) {
					isStaged = true;
					break;
				}

			}

			try {
				Thread.sleep(POLL_INTERVAL.longValue());
			} catch (InterruptedException e1) {
			}
		}

		return isStaged;

	}

	/**
	 * Determines if the supplied alert id was returned from the provided
	 * sourceId (e.g. person or job id) within the timeout period.
	 * 
	 * @param sourceId
	 *            - Evaluate all alerts submitted for this and its related
	 *            sub-entities
	 * @param type
	 *            person or job
	 * @param alertId
	 *            - part of what is returned in the percolation results
	 * @param timeout
	 *            - in seconds
	 * @return
	 */
	public boolean didPercMatch(String sourceId, EntityType type, String alertId, int timeout) {

		boolean hasMatch = false;
		// Same int arithmetic as isDataStaged, so the same upper bound on timeout applies.
		long diff = (timeout * 1000);
		// If the amount of time we were given is <= our polling interval, that
		// means
		// the caller isn't going to get back anything but false, so just notify
		// them
		// of this fact. The actual polling interval will likely be less than
		// what we
		// report as our skewing is due to the network and the time it takes us
		// to both
		// send a request and get back an awkward http response.
		if (diff <= POLL_INTERVAL) {
			logger.warn(
					"Timeout is less than polling interval of '" + POLL_INTERVAL + "ms', polling will be skipped");
		}

		JsonParser parser = new JsonParser();

		long start = System.currentTimeMillis();
		while (((System.currentTimeMillis() - start) <= diff)) {

			// File names start with the source id, "_" and the release number read from the
			// feature-flag row for the entity type.
			String prefix = sourceId.trim() + "_" + (EntityType.PERSON.equals(type) ? psnPercRelNum : jobPercRelNum);
			List<String> fnames = this.gcp.getFileNamesByPrefix(this.percResultsBucket, prefix);
			// Evaluate the files in reverse name order
			Collections.sort(fnames, Collections.reverseOrder());
			for (String fname : fnames) {

				Blob blob = this.gcp.getFile(this.percResultsBucket, fname);
				try {
					String json = IOUtils.toString(blob.getContent(), "UTF-8");
					JsonObject results = parser.parse(json).getAsJsonObject();
					JsonElement hitsEl = results.get("hits");

					if (null != hitsEl && (!hitsEl.isJsonNull()) && hitsEl.isJsonArray()) {
						JsonArray hits = hitsEl.getAsJsonArray();
						for (int i = 0; i < hits.size(); i++) {
							JsonObject details = hits.get(i).getAsJsonObject();
							String hitAlertId = details.get("alertId").getAsString();
							if (alertId.equalsIgnoreCase(hitAlertId)) {
								// It's a match!
								return true;
							}
						}
					}

				} catch (Exception e) {
					// A file that can't be read or parsed is skipped, including a hit without
					// alertId. The remaining files are still checked.
					logger.warn("Unable to read contents of " + ((null != blob) ? blob.getName() : "?"), e);
				}

			} // end fname loop

			try {
				Thread.sleep(POLL_INTERVAL.longValue());
			} catch (InterruptedException e1) {
			}

		} // end while

		return hasMatch;

	}

	/**
	 * Leverages the supplied subscriber name to retrieve topic information
	 * which allows us to trigger synthetic alert and message events by allowing
	 * us to know the QA namespaced "job" topic by which to publish.
	 * 
	 * @param subscriberName
	 */
	public void setQaJobTopicBySubscriber(String subscriberName) {
		try {
			logger.info("Looking up QA Job Topic name from subscriber: " + subscriberName);
			String topicName = this.gcp.getTopicFromSubscriberName(subscriberName);
			setQaJobTopic(topicName);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Leverages the supplied subscriber name to retrieve topic information
	 * which allows us to trigger synthetic alert and message events by allowing
	 * us to know the QA namespaced "person" topic by which to publish.
	 * 
	 * @param subscriberName
	 */
	public void setQaPersonTopicBySubscriber(String subscriberName) {
		try {
			logger.info("Looking up QA Person Topic name from subscriber: " + subscriberName);
			String topicName = this.gcp.getTopicFromSubscriberName(subscriberName);
			setQaPersonTopic(topicName);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sets the specified topic name for the QA environment to which ingestion
	 * events for job entities should be published.
	 * 
	 * @param topicName
	 */
	public void setQaJobTopic(String topicName) {
		try {
			logger.info("Setting the QA Job Topic name to: " + topicName);
			this.jobTopic = this.gcp.publisher(("projects/" + this.projectId + "/topics/" + topicName), this.jobTopic);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sets the specified topic name for the QA environment to which ingestion
	 * events for person entities should be published.
	 * 
	 * @param topicName
	 */
	public void setQaPersonTopic(String topicName) {
		try {
			logger.info("Setting the QA Person Topic name to: " + topicName);
			this.psnTopic = this.gcp.publisher(("projects/" + this.projectId + "/topics/" + topicName), this.psnTopic);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Prepares an id by ensuring that it can be readily identified to be from
	 * this utility. This method prepends a prefix if it is not already present.
	 * 
	 * @param id
	 * @return
	 */
	public static String prepareId(String id) {
		String newId = id;

		// Idempotent: an id that already starts with "es_" is returned unchanged, so "es_123"
		// never becomes "es_es_123".
		if (!newId.startsWith(ID_PREFIX)) {
			newId = ID_PREFIX + newId;
		}

		return newId;
	}

	/**
	 * This method takes the supplied source path and assembles a validated list
	 * of DataOperation objects that can be used for processing a mutation or
	 * deletion.
	 * 
	 * @param sourcePath
	 * @return
	 */
	protected List<DataOperation> buildOperations(String sourcePath, Operation operationType,
			Map<String, String> overrides) {
		List<DataOperation> operations = new ArrayList<DataOperation>();
		File sysRef = getFileRef(sourcePath);
		if (!sysRef.exists()) {
			logger.error(String.format("The supplied path '%s' does not exist", sourcePath));
			return null;
		} else if (!sysRef.isDirectory()) {
			try {
				Path json = sysRef.toPath();
				logger.info(String.format("Evaluating '%s'", json.toString()));
				DataOperation op = buildOperation(json, operationType, overrides);
				if (null == op) {
					return null;
				}
				operations.add(op);
			} catch (Exception e) {
				logger.error(String.format(
						"An unknown error occurred while trying to prepare an operation from the file '%s'",
						sourcePath), e);
				return null;
			}
		} else {

			// Only top-level entries whose name ends in lower-case ".json" are read.
			// Sub-folders are not walked.
			try (DirectoryStream<Path> data = Files.newDirectoryStream(sysRef.toPath(),
					path -> path.toString().endsWith(".json"))) {

				for (Path json : data) {
					logger.info(String.format("Evaluating '%s'", json.toString()));
					DataOperation op = buildOperation(json, operationType, overrides);
					// One invalid file aborts the whole set, so a directory is staged either
					// entirely or not at all.
					if (null == op) {
						return null;
					}
					operations.add(op);

				}

			} catch (Exception e) {
				logger.error(String.format(
						"An unknown error occurred while trying to prepare operations from files in the supplied directory '%s'",
						sourcePath), e);
				return null;
			}

		}

		// No json files were found to prepare operations from
		if (operations.isEmpty()) {
			logger.warn(String.format("The directory '%s' did not contain any data (i.e. json files) to stage",
					sourcePath));
			return null;
		}

		return operations;

	}

	/**
	 * Parses the json and only if it is valid, creates a DataOperation with
	 * validated and query-ready Field values.
	 * 
	 * @param json
	 * @return
	 */
	protected DataOperation buildOperation(Path json, Operation operation, Map<String, String> overrides) {

		boolean hasOverrides = null != overrides && !overrides.isEmpty();
		JsonObject jsonData = validateAndParse(json);

		if (null == jsonData) {
			return null;
		}

		JsonElement attr = jsonData.get(JSON_KEY_ATTRS);
		DataOperation dataOp = new DataOperation(operation);
		// The parent id gets the prefix so published messages and Elasticsearch lookups use the
		// same form as the staged rows.
		dataOp.parentId = prepareId(attr.getAsJsonObject().get(JSON_KEY_PARENTID).getAsString());
		dataOp.table = attr.getAsJsonObject().get(JSON_KEY_TABLE).getAsString();

		// Get the data id field first
		for (Entry<String, JsonElement> field : jsonData.entrySet()) {
			String fname = field.getKey();
			JsonElement val = field.getValue();

			if (fname.equalsIgnoreCase(JSON_KEY_ID)) {
				dataOp.id = prepareId(val.getAsString());
				// The field name is kept as it appears in the JSON, and the value stored is the
				// prefixed id.
				dataOp.addFieldData(fname, dataOp.id);
			}
		}

		for (Entry<String, JsonElement> field : jsonData.entrySet()) {
			String fname = field.getKey();
			JsonElement val = field.getValue();

			// attributes is metadata, not a column, and id was already added with its prefix, so
			// both are excluded here.
			if (!(fname.equalsIgnoreCase(JSON_KEY_ATTRS) || fname.equalsIgnoreCase(JSON_KEY_ID))) {
				// Special case - handle JsonNull()
				String v = (null != val && !val.isJsonNull()) ? val.getAsString() : null;
				if (hasOverrides && hasOverride(overrides, fname, dataOp.table, dataOp.id)) {
					v = getOverride(overrides, fname, dataOp.table, dataOp.id);
				}
				dataOp.addFieldData(fname, v);
			}
		}

		applyMutation(dataOp);
		logger.info(dataOp.toString());
		return dataOp;

	}

	/*
	 * Builds the mutation and places it on the provided data operation requested
	 * (upsert or delete)
	 */
	protected void applyMutation(DataOperation dataOp) {

		Mutation mut = null;

		switch (dataOp.getOperation()) {

		case UPSERT:

			// Insert-or-update builder: every value is bound as a string, and columns not in the
			// JSON are left as they were on existing rows.
			Mutation.WriteBuilder wb = Mutation.newInsertOrUpdateBuilder(dataOp.table);
			for (Entry<String, String> kvp : dataOp.data.entrySet()) {
				wb.set(kvp.getKey()).to(kvp.getValue());
			}
			mut = wb.build();
			break;

		case DELETE:

			// Deletes match on the prefixed id alone, as a single-column primary key.
			Key key = Key.newBuilder().append(dataOp.id).build();
			mut = Mutation.delete(dataOp.table, key);
			break;

		// Any other operation leaves the mutation null.
		default:
			break;

		}

		dataOp.mutation = mut;

	}

	/**
	 * Validates that the supplied json is the required shell of various
	 * required elements: attributes.parentId attributes.table id
	 * 
	 * @param json
	 * @return
	 */
	protected JsonObject validateAndParse(Path json) {

		JsonParser parser = new JsonParser();
		JsonObject obj = null;

		try {
			obj = parser.parse(new String(Files.readAllBytes(json))).getAsJsonObject();
		} catch (IOException ioe) {
			logger.error(String.format("Unknown exception occurred in reading the contents of '%s'", json.toString()),
					ioe);
			return null;
		} catch (JsonParseException pe) {
			logger.error(String.format("The file '%s' appears to be invalid json, please correct and try again",
					json.toString()), pe);
			return null;
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			return null;
		}

		JsonElement attr = obj.get(JSON_KEY_ATTRS);
		if (null == attr || attr.isJsonNull()) {
			logger.error(String.format("The json document '%s' is missing the 'attributes' section", json.toString()));
			return null;
		}

		JsonElement parentId = attr.getAsJsonObject().get(JSON_KEY_PARENTID);
		if (null == parentId || parentId.isJsonNull() || parentId.getAsString().isEmpty()) {
			logger.error(String.format("The json document '%s' is missing 'attributes.parentId'", json.toString()));
			return null;
		}

		JsonElement table = attr.getAsJsonObject().get(JSON_KEY_TABLE);
		if (null == table || table.isJsonNull() || table.getAsString().isEmpty()) {
			logger.error(String.format("The json document '%s' is missing 'attributes.table'", json.toString()));
			return null;
		}

		JsonElement id = obj.get(JSON_KEY_ID);
		if (null == id || id.isJsonNull() || id.getAsString().isEmpty()) {
			logger.error(String.format(
					"The json document '%s' is missing the 'id' field. All tables require this field for insertion/updating",
					json.toString()));
			return null;
		}

		String objId = obj.get(JSON_KEY_ID).getAsString();
		// The 3-character prefix counts toward the 18-character limit, so a trimmed raw id may be
		// at most 15 characters. A 16-character id gives 16 + 3 = 19 > 18 and the file is
		// rejected.
		if (((objId.trim().length() + ID_PREFIX.length()) > MAX_ID_LENGTH)) {
			logger.error(String.format(
					"The json document '%s' has an id '%s' that is too long, it must be less than %s characters.",
					json.toString(), objId.trim(), (MAX_ID_LENGTH - ID_PREFIX.length())));
			return null;
		}

		String objParentId = attr.getAsJsonObject().get(JSON_KEY_PARENTID).getAsString();
		// Same limit as the id: a trimmed parent id of at most 15 characters, because prepareId
		// adds the prefix later.
		if (((objParentId.trim().length() + ID_PREFIX.length()) > MAX_ID_LENGTH)) {
			logger.error(String.format(
					"The json document '%s' has a parent id '%s' that is too long, it must be less than %s characters.",
					json.toString(), objParentId.trim(), (MAX_ID_LENGTH - ID_PREFIX.length())));
			return null;
		}

		return obj;

	}

	/**
	 * Returns a handle to the file or directory at the supplied path. If any
	 * errors occur, the issue is logged and null is returned.
	 * 
	 * @param path
	 * @return
	 */
	protected File getFileRef(String path) {
		File dir = null;
		try {
			dir = new File(path);
		} catch (Exception e) {
			logger.error(String.format("An unknown error occurred in getting a handle to the supplied source path '%s'",
					path), e);
		}
		return dir;
	}

	protected void initializeDefaultGcpArtifactValues(String env) {

		String defaultJobTopic = "";
		String defaultPsnTopic = "";
		// The feature-flag row is keyed by the upper-cased environment name. A missing row throws,
		// so the constructor fails.
		Key priKey = Key.newBuilder().append(env.toUpperCase()).build();
		try (ReadContext readContext = this.spanner.singleUse()) {

			List<String> fields = Arrays.asList(ConfigUtils.get("featureflag.column.qaJobTopic"),
					ConfigUtils.get("featureflag.column.qaPsnTopic"), ConfigUtils.get("featureflag.column.psnPercRelNum"),
					ConfigUtils.get("featureflag.column.jobPercRelNum"));
			Struct flags = readContext.readRow(FEAT_FLAGS_TBL, priKey, fields);
			if (null != flags) {
				defaultJobTopic = flags.getString(ConfigUtils.get("featureflag.column.qaJobTopic"));
				defaultPsnTopic = flags.getString(ConfigUtils.get("featureflag.column.qaPsnTopic"));
				this.psnPercRelNum = flags.getString(ConfigUtils.get("featureflag.column.psnPercRelNum"));
				this.jobPercRelNum = flags.getString(ConfigUtils.get("featureflag.column.jobPercRelNum"));
			} else {
				throw new RuntimeException("Unable to obtain default QA topic names from Spanner using '" + env.toUpperCase() + "' as the primary key");
			}

		}

		// Fail immediately if we have issues getting the publishers
		try {
			// Topic paths have the form "projects/<projectId>/topics/<name>". A failure here
			// aborts construction.
			this.jobTopic = this.gcp.publisher(("projects/" + this.projectId + "/topics/" + defaultJobTopic));
			this.psnTopic = this.gcp.publisher(("projects/" + this.projectId + "/topics/" + defaultPsnTopic));
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}

	}

	/**
	 * Normalizes the keys of the supplied overrides collection so that any key
	 * is lower-case. This helps to facilitate logical comparisons without
	 * nuisances such as case-sensitivity.
	 * 
	 * @param overrides
	 */
	protected void normalizeOverrides(Map<String, String> overrides) {

		if (null == overrides || overrides.isEmpty()) {
			return;
		}

		// Keys are copied into an array first so the map can be changed inside the loop without a
		// ConcurrentModificationException. Keys that differ only by case end up as one lower-case
		// entry.
		String[] keys = overrides.keySet().toArray(new String[overrides.size()]);
		for (String key : keys) {

			if (key != key.toLowerCase()) {
				overrides.put(key.toLowerCase(), overrides.get(key));
				overrides.remove(key);
			}

		}

	}

	/**
	 * Gets the correct data for overriding the data being populated in the
	 * data operation. This code handles the nuances of when to use a supplied
	 * value vs. a specific column value tied to a specific row.
	 * 
	 * @param overrides
	 * @param fieldname
	 * @param table
	 * @param id
	 * @return
	 */
	protected String getOverride(Map<String, String> overrides, String fieldname, String table, String id) {
		// The plain field name is the fallback. "table.id.field" wins over "table.field", which
		// wins over "field". For example, with {"title":"A","person.title":"B"} and table Person,
		// field Title, the result is "B".
		String v = overrides.get(fieldname.toLowerCase());
		if (overrides.containsKey(table.toLowerCase() + "." + id.toLowerCase() + "." + fieldname.toLowerCase())) {
			v = overrides.get(table.toLowerCase() + "." + id.toLowerCase() + "." + fieldname.toLowerCase());
		} else if (overrides.containsKey(table.toLowerCase() + "." + fieldname.toLowerCase())) {
			v = overrides.get(table.toLowerCase() + "." + fieldname.toLowerCase());
		}
		return v;
	}

	/**
	 * Checks if the provided overrides contains an override for the specified
	 * field name, table OR table/data id which is where additional specific
	 * granularity is provided.
	 * 
	 * @param overrides
	 * @param fieldname
	 * @param table
	 * @param id
	 * @return
	 */
	protected Boolean hasOverride(Map<String, String> overrides, String fieldname, String table, String id) {
		// Three key forms are accepted: "field", "table.field" and "table.id.field", all
		// lower-case to match the normalized map.
		return overrides.containsKey(fieldname.toLowerCase())
				|| overrides.containsKey(table.toLowerCase() + "." + fieldname.toLowerCase())
				|| overrides.containsKey(table.toLowerCase() + "." + id.toLowerCase() + "." + fieldname.toLowerCase());
	}

}
