INSERT INTO ibps_boot_item (id_, name_) VALUES ('1', 'first');
