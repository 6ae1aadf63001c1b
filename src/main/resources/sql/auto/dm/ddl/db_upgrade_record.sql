CREATE TABLE db_upgrade_record (
	sha256_ VARCHAR2(64) NOT NULL,
	time_ TIMESTAMP,
	cause_ CLOB
);
