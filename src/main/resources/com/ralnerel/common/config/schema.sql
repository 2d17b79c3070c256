-- Tables of the EAI and scheduler database (H2 in DB2 mode), run by the INIT of each connection in Dbinfo.xml.
CREATE SCHEMA IF NOT EXISTS DB2IBANK;

-- bus: business batch schedule of BusScheduleService (conn_aptxn); times are yyyyMMddHHmmss,
-- FREQ "min hour * * *", REOCCURE 1 periodic, EXECSTATUS 0 wait, 2 running, 1 finished, 3 failed, -2 no exefile
CREATE TABLE IF NOT EXISTS BUSSCHDL (SID VARCHAR(16) PRIMARY KEY, NAME VARCHAR(100), EXEFILE VARCHAR(200),
  EXEARGV VARCHAR(500) DEFAULT '' NOT NULL, REOCCURE INTEGER, FREQ VARCHAR(64), NEXTTIME VARCHAR(14),
  LASTTIME VARCHAR(14), LASTFINISHED VARCHAR(14), EXECSTATUS INTEGER DEFAULT 0, ENABLE INTEGER DEFAULT 1,
  REMARK VARCHAR(200), UPDATETIME VARCHAR(14));
