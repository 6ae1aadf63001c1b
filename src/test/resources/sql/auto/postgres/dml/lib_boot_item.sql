INSERT INTO lib_boot_item (id_, name_) VALUES ('1', 'first');
