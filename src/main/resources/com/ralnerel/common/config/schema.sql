-- Tables of the EAI and scheduler database (H2 in DB2 mode), run by the INIT of each connection in Dbinfo.xml.
CREATE SCHEMA IF NOT EXISTS DB2IBANK;
