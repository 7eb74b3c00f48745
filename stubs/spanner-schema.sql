-- Example schema of the Spanner stand-in (H2 SQL), loaded when it starts.
-- The feature-flag row per environment: default topics and percolation release numbers.
CREATE TABLE es_ingest_feature_flags (
	Env VARCHAR PRIMARY KEY,
	QaJobTopic VARCHAR,
	QaPsnTopic VARCHAR,
	PsnPercRelNum VARCHAR,
	JobPercRelNum VARCHAR
);
INSERT INTO es_ingest_feature_flags VALUES ('DEV', 'qa-job-ingest', 'qa-person-ingest', 'p1', 'j1');

CREATE TABLE Person (
	Id VARCHAR PRIMARY KEY,
	FirstName VARCHAR,
	LastName VARCHAR,
	Title VARCHAR,
	Age BIGINT,
	commit_timestamp VARCHAR
);

-- Child of Person, tied to it by PersonId
CREATE TABLE PersonAddress (
	Id VARCHAR PRIMARY KEY,
	PersonId VARCHAR,
	City VARCHAR,
	Country VARCHAR
);

CREATE TABLE Job (
	Id VARCHAR PRIMARY KEY,
	Title VARCHAR,
	Company VARCHAR
);
