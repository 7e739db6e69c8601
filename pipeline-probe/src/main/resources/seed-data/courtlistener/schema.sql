-- CourtListener test schema, only the tables and columns the seed writes and the JDBC crawl reads.
-- Run by CourtListenerSeedService, split on the statement terminator, only while opinion_clusters
-- is empty, so it starts over from clean tables.
DROP TABLE IF EXISTS opinions, opinion_clusters, dockets, courts CASCADE;

CREATE TABLE courts (
    id varchar(15) PRIMARY KEY,
    short_name text NOT NULL,
    full_name text NOT NULL
);

CREATE TABLE dockets (
    id bigint PRIMARY KEY,
    court_id varchar(15) NOT NULL REFERENCES courts (id),
    docket_number text,
    case_name_full text
);

CREATE TABLE opinion_clusters (
    id bigint PRIMARY KEY,
    docket_id bigint REFERENCES dockets (id),
    case_name text,
    case_name_full text,
    date_filed date,
    date_modified date,
    judges text,
    nature_of_suit text,
    precedential_status text,
    syllabus text,
    headnotes text,
    disposition text,
    attorneys text,
    citation_count integer NOT NULL DEFAULT 0
);

CREATE TABLE opinions (
    id bigint PRIMARY KEY,
    cluster_id bigint NOT NULL REFERENCES opinion_clusters (id),
    type text,
    author_str text,
    per_curiam boolean,
    page_count integer,
    plain_text text
);

CREATE INDEX opinion_clusters_date_modified ON opinion_clusters (date_modified)
