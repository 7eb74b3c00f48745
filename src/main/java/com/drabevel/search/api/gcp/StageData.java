/*
 * Parses the command line for staging data to GCP, checks the values, logs them, then hands them
 * to a DataStager built for the chosen environment. If a topic or subscriber is given, the
 * stager's target is changed for the entity type before staging. The source path is then staged
 * with or without ingestion. The process ends through System.exit: 0 on success or help, 1 on a
 * parse error, bad input, failed staging or any exception.
 */
package com.drabevel.search.api.gcp;

import com.drabevel.search.enums.EntityType;
import com.drabevel.search.gcp.DataStager;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StageData {
	private static final Logger logger = LoggerFactory.getLogger(StageData.class);

	/**
	 * Command line arguments
	 * 
	 * @return the supported command line options
	 */
	public static Options buildOptions() {
		Options options = new Options();

		// The env, type and source options are marked required, so leaving any of them out makes
		// parsing fail and print usage.
		options.addOption(Option.builder("e").longOpt("env").hasArg().numberOfArgs(1).argName("environment")
				.desc("Specify the execution environment (i.e. PROD, LOAD, TEST, DEV) ").required().build());

		options.addOption(Option.builder("t").longOpt("type").hasArg().numberOfArgs(1).argName("type")
				.desc("Type of data, 'person' or 'job'").required().build());

		options.addOption(Option.builder("s").longOpt("source").hasArg().numberOfArgs(1).argName("source").desc(
				"The absolute path to a single json file or a folder containing one or many json files to be staged")
				.required().build());

		// Topic and subscriber are alternatives; supplying both is rejected after parsing.
		options.addOption(Option.builder("q").longOpt("topic").hasArg().numberOfArgs(1).argName("topic").desc(
				"If supplied, this will be the target topic that that messages are delivered to. If not supplied, the default topic for your 'type' will be used. Consult 'es_inges_feature_flags' to see the default topics")
				.build());

		options.addOption(Option.builder("b").longOpt("subscriber").hasArg().numberOfArgs(1).argName("subscriber")
				.desc("This is an alternative to supplying a topic name. If a value is given, the associated topic for the subscriber will be use to submitted messages to invoke the ingestion. If not supplied, the default topic for your 'type' will be used. Consult 'es_inges_feature_flags' to see the default topics")
				.build());

		options.addOption(Option.builder("a").longOpt("ingest").hasArg().numberOfArgs(1).argName("ingest")
				.desc("If 'false', data will NOT immediately be submitted for ingestion. By default, staged data IS automatically submitted to the appropriate topic for ingestion.")
				.build());

		options.addOption(Option.builder("h").longOpt("help").desc("Prints this usage information").build());

		return options;

	}

	public static void main(String[] args) {
		Options options = buildOptions();
		CommandLineParser parser = new DefaultParser();
		HelpFormatter formatter = new HelpFormatter();
		CommandLine line = null;
		try {
			// On a ParseException the usage text is printed and the process exits with 1, so line
			// is non-null after this block.
			line = parser.parse(options, args);
		} catch (ParseException e) {
			formatter.printHelp("Stage Data to GCP", options);
			logger.error(e.getMessage(), e);
			System.exit(1);
		}

		boolean help = line.hasOption("help");
		if (help) {
			formatter.printHelp("Stage Data to GCP", options);
			System.exit(0);
		}

		// The environment is upper-cased before use, so "test" becomes "TEST" for the DataStager.
		String env = line.getOptionValue("env").toUpperCase();

		// The lookup ignores case, so "Person" maps to PERSON; an unknown value gives null, which
		// is rejected below.
		EntityType entityType = EntityType.get(line.getOptionValue("type"));

		String source = line.getOptionValue("source");

		// A blank value counts as absent: "  " leaves topic null and the default topic is kept.
		String topic = null;
		if (line.hasOption("topic") && null != line.getOptionValue("topic")
				&& !line.getOptionValue("topic").trim().isEmpty()) {
			topic = line.getOptionValue("topic");
		}

		String subscriber = null;
		if (line.hasOption("subscriber") && null != line.getOptionValue("subscriber")
				&& !line.getOptionValue("subscriber").trim().isEmpty()) {
			subscriber = line.getOptionValue("subscriber");
		}

		// Ingestion stays on unless the value is given; any text other than "true" in any case
		// turns it off, so "no" or "FALSE" both give false.
		Boolean autoIngest = true;
		if (line.hasOption("ingest") && null != line.getOptionValue("ingest")
				&& !line.getOptionValue("ingest").trim().isEmpty()) {
			autoIngest = "true".equalsIgnoreCase(line.getOptionValue("ingest")) ? true : false;
		}

		if (null == entityType) {
			logger.error(String.format("An invalid Entity Type of '%s' was supplied", line.getOptionValue("type")));
			System.exit(1);
		}

		// Only one way of choosing the target topic is allowed per run.
		if (null != topic && null != subscriber) {
			logger.error("Both a subscriber and a topic name were supplied, please choose one or the other");
			System.exit(1);
		}

		// entityType is non-null here because the null case has already exited.
		StringBuilder sb = new StringBuilder();
		sb.append("\n Arguments\n-------------------------------------\n");
		sb.append(" - env: ").append(env).append("\n");
		sb.append(" - type: ").append(entityType.name()).append("\n");
		sb.append(" - topic: ").append(topic).append("\n");
		sb.append(" - subscriber: ").append(subscriber).append("\n");
		sb.append(" - auto ingest: ").append(autoIngest).append("\n");
		sb.append(" - source: ").append(source).append("\n");
		sb.append("-------------------------------------");
		logger.info(sb.toString());

		// The stager is AutoCloseable and is closed when the block ends normally or by an
		// exception.
		try (DataStager stager = new DataStager(env)) {

			// A subscriber takes precedence in the branch, though both cannot be set after the
			// check above; any type other than PERSON uses the job setters.
			if (null != topic || null != subscriber) {
				logger.info("Changing topic name....");
				// override the topic name
				if (null != subscriber) {
					if (EntityType.PERSON.equals(entityType)) {
						stager.setQaPersonTopicBySubscriber(subscriber);
					} else {
						stager.setQaJobTopicBySubscriber(subscriber);
					}
				} else {
					if (EntityType.PERSON.equals(entityType)) {
						stager.setQaPersonTopic(topic);
					} else {
						stager.setQaJobTopic(topic);
					}
				}
			}

			Boolean success = false;
			if (autoIngest) {
				logger.info("Staging Data and auto ingesting...");
				// this should auto ingest the data
				success = stager.stageData(source, true, entityType);
			} else {
				logger.info("Staging Data only...");
				success = stager.stageData(source);
			}

			// A false result from either staging call ends the process with status 1.
			if (!success) {
				logger.error("!!! Staging was not successful !!!");
				System.exit(1);
			}

		} catch (Exception e) {
			// Any exception, from the stager's constructor, setters, staging or close, is logged
			// and ends the process with status 1.
			logger.error(e.getMessage(), e);
			System.exit(1);
		}

		logger.info("Done");
		System.exit(0);

	}
}
