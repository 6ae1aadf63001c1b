ALTER TABLE ibps_boot_missing ADD COLUMN x_ INT;
