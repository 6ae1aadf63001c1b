ALTER TABLE lib_boot_missing ADD COLUMN x_ INT;
