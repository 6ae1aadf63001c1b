INSERT INTO db_upgrade_record (sha256_, time_, cause_) VALUES (?, ?, ?)
