-- Tables of Extract Keywords. Written for H2, the stand-in for the Sybase server:
--   java -cp "target/lib/*" org.h2.tools.RunScript -url jdbc:h2:./ekdb -user sa \
--        -script src/main/resources/org/renvivel/extractkeywords/schema.sql

-- Keyword table of DB mode (ek.database.table): one row per header card of a data package.
-- kw_value_numeric holds 30 digits, 15 of them decimals, as Keyword computes it.
CREATE TABLE keywords (
    dp_id             VARCHAR(80)    NOT NULL,
    dp_prefix         VARCHAR(80),
    dp_time           TIMESTAMP,
    dp_id_version     INT            NOT NULL,
    kw_name           VARCHAR(80)    NOT NULL,
    kw_value          VARCHAR(4000),
    kw_value_datetime TIMESTAMP,
    kw_value_numeric  NUMERIC(30,15),
    kw_comment        VARCHAR(4000),
    kw_type           CHAR(1)        NOT NULL,
    kw_ind            INT            NOT NULL,
    ext_id            INT            NOT NULL,
    PRIMARY KEY (dp_id, dp_id_version, ext_id, kw_ind)
);

-- Staging table of STAGING mode, with the columns of the keyword table.
CREATE TABLE keywords_staging (
    dp_id             VARCHAR(80)    NOT NULL,
    dp_prefix         VARCHAR(80),
    dp_time           TIMESTAMP,
    dp_id_version     INT            NOT NULL,
    kw_name           VARCHAR(80)    NOT NULL,
    kw_value          VARCHAR(4000),
    kw_value_datetime TIMESTAMP,
    kw_value_numeric  NUMERIC(30,15),
    kw_comment        VARCHAR(4000),
    kw_type           CHAR(1)        NOT NULL,
    kw_ind            INT            NOT NULL,
    ext_id            INT            NOT NULL,
    PRIMARY KEY (dp_id, dp_id_version, ext_id, kw_ind)
);

-- Selection table of STAGING mode (ek.database.selection.table): the staging table that each
-- process (ek.database.process.id) writes to.
CREATE TABLE keywords_selection (
    process_id        VARCHAR(80)    NOT NULL PRIMARY KEY,
    active_table      VARCHAR(80)    NOT NULL
);
