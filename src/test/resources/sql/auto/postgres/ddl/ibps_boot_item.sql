CREATE TABLE ibps_boot_item (id_ VARCHAR(64) PRIMARY KEY, name_ VARCHAR(64));
