CREATE TABLE db_upgrade_record (
	sha256_ VARCHAR(64) NOT NULL,
	time_ TIMESTAMP,
	cause_ TEXT
);
