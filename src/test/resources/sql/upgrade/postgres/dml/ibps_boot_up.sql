INSERT INTO ibps_boot_up (id_) VALUES (1);
