INSERT INTO lib_boot_up (id_) VALUES (1);
