SELECT sha256_ FROM db_upgrade_record WHERE sha256_ = ?
