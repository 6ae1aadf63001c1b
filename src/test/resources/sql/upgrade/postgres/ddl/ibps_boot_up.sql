CREATE TABLE ibps_boot_up (id_ INT);
