INSERT INTO tn_up (id_) VALUES ('1');
