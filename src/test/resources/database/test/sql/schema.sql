CREATE TABLE tbl_item (id INTEGER PRIMARY KEY, name TEXT NOT NULL);
INSERT INTO tbl_item (id, name) VALUES (1, 'one');
