-- Stand-in for a Kingbase server: the sys_* catalog views that the Kingbase code reads
-- (KingbaseTableMeta, KingbaseIndexOperator), created on PostgreSQL over its pg_* catalogs,
-- which are what Kingbase's sys_* catalogs are. Only the columns the code reads are exposed.
--
-- Case: the Kingbase code was written for a server whose catalogs report identifiers in
-- upper case (KingbaseIndexOperator upper-cases table and index names before it matches
-- relname, and upper-cases the names of the indexes it creates and drops). PostgreSQL folds unquoted
-- names to lower case, so relname and attname are exposed as upper(...): the catalogs then
-- read as that server's do and the code runs unchanged. nspname is left as it is, because
-- the code compares it with current_schema(), which PostgreSQL reports in lower case.
--
-- Load it before the library starts, on a connection whose first schema in search_path is
-- the one to hold the views (example.datasource.scripts=file:stubs/kingbase/sys_catalog.sql).
-- Safe to run again.
CREATE OR REPLACE VIEW sys_namespace AS
	SELECT oid, nspname FROM pg_catalog.pg_namespace;
CREATE OR REPLACE VIEW sys_class AS
	SELECT oid, upper(relname) AS relname, relnamespace, relkind, relam FROM pg_catalog.pg_class;
CREATE OR REPLACE VIEW sys_index AS
	SELECT indexrelid, indrelid, indkey FROM pg_catalog.pg_index;
CREATE OR REPLACE VIEW sys_attribute AS
	SELECT attrelid, upper(attname) AS attname, attnum FROM pg_catalog.pg_attribute;
CREATE OR REPLACE VIEW sys_am AS
	SELECT oid, amname FROM pg_catalog.pg_am;
CREATE OR REPLACE VIEW sys_description AS
	SELECT objoid, classoid, objsubid, description FROM pg_catalog.pg_description;
