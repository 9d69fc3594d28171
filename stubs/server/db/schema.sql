-- The tables of the stand-in database (H2, in memory), made at each start of server.ServletStandIn;
-- statements.properties beside this file names the SQL that GARVEZO_DB commands run.
CREATE TABLE item (name VARCHAR(40) PRIMARY KEY, price DECIMAL(10, 2));
INSERT INTO item VALUES ('apple', 0.50), ('bread', 2.20), ('cheese', 7.90);
