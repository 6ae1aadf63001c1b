CREATE TABLE lib_boot_up (id_ INT);
