UPDATE tbl_item SET size = 3;
