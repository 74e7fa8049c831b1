-- Schema "integration" for cg.cz.integration.repository.Statements.
-- One script for PostgreSQL 15 and H2 2.x: Statements upserts with ON CONFLICT (PostgreSQL)
-- and MERGE ... KEY (H2), so each conflict key below is the table's primary key.
-- "property" and "value" stay quoted lower-case: H2 reads them quoted, and VALUE is an H2 keyword.
-- Column types keep to those SqlBuilderHelper reads: VARCHAR, TEXT, INTEGER, TIMESTAMP.

CREATE SCHEMA IF NOT EXISTS integration;

CREATE TABLE IF NOT EXISTS integration.doctor (
  integrationsystem VARCHAR(64) NOT NULL,
  zam VARCHAR(255) NOT NULL,
  token VARCHAR(4000),
  tokenhash VARCHAR(64),
  updated TIMESTAMP,
  PRIMARY KEY (integrationsystem, zam)
);
CREATE INDEX IF NOT EXISTS doctor_tokenhash_ix ON integration.doctor (integrationsystem, tokenhash);

CREATE TABLE IF NOT EXISTS integration.doctorcloud (
  integrationsystem VARCHAR(64) NOT NULL,
  tokenhash VARCHAR(64) NOT NULL,
  doctorid VARCHAR(255),
  updatedby VARCHAR(255),
  updated TIMESTAMP,
  PRIMARY KEY (integrationsystem, tokenhash)
);

CREATE TABLE IF NOT EXISTS integration.workplace (
  integrationsystem VARCHAR(64) NOT NULL,
  prac VARCHAR(255) NOT NULL,
  workplaceid VARCHAR(255) NOT NULL,
  updated TIMESTAMP,
  updatedby VARCHAR(255),
  PRIMARY KEY (integrationsystem, prac)
);
CREATE INDEX IF NOT EXISTS workplace_workplaceid_ix ON integration.workplace (integrationsystem, workplaceid);

CREATE TABLE IF NOT EXISTS integration.patient (
  integrationsystem VARCHAR(64) NOT NULL,
  pac VARCHAR(255) NOT NULL,
  workplaceid VARCHAR(255) NOT NULL,
  patientid VARCHAR(255),
  updated TIMESTAMP,
  updatedby VARCHAR(255),
  PRIMARY KEY (integrationsystem, pac, workplaceid)
);
CREATE INDEX IF NOT EXISTS patient_patientid_ix ON integration.patient (integrationsystem, workplaceid, patientid);

CREATE TABLE IF NOT EXISTS integration.prescription (
  integrationsystem VARCHAR(64) NOT NULL,
  ereceptid VARCHAR(255) NOT NULL,
  workplaceid VARCHAR(255) NOT NULL,
  prescriptionid VARCHAR(255),
  updated TIMESTAMP,
  updatedby VARCHAR(255),
  PRIMARY KEY (integrationsystem, ereceptid, workplaceid)
);

-- reftime: the time of the data the last successful update sent
CREATE TABLE IF NOT EXISTS integration.patientupdate (
  integrationsystem VARCHAR(64) NOT NULL,
  pac VARCHAR(255) NOT NULL,
  workplaceid VARCHAR(255) NOT NULL,
  patientid VARCHAR(255),
  updated TIMESTAMP,
  updatedby VARCHAR(255),
  reftime TIMESTAMP,
  PRIMARY KEY (integrationsystem, pac, workplaceid)
);

-- problem: the JSON of the failed import item
CREATE TABLE IF NOT EXISTS integration.patientproblem (
  integrationsystem VARCHAR(64) NOT NULL,
  pac VARCHAR(255) NOT NULL,
  workplaceid VARCHAR(255) NOT NULL,
  patientid VARCHAR(255),
  updated TIMESTAMP,
  updatedby VARCHAR(255),
  problem TEXT,
  reftime TIMESTAMP,
  sortkey VARCHAR(1000),
  jobid VARCHAR(255),
  PRIMARY KEY (integrationsystem, pac, workplaceid)
);

-- mode: I = import, U = update, S = synchronisation; imported NULL = the job is pending
CREATE TABLE IF NOT EXISTS integration.patientimport (
  integrationsystem VARCHAR(64) NOT NULL,
  jobid VARCHAR(255) NOT NULL,
  prac VARCHAR(255) NOT NULL,
  pacs VARCHAR(255) ARRAY,
  workplaceid VARCHAR(255) NOT NULL,
  updated TIMESTAMP NOT NULL,
  updatedby VARCHAR(255),
  mode VARCHAR(1),
  range VARCHAR(255),
  invitation INTEGER,
  imported TIMESTAMP,
  PRIMARY KEY (integrationsystem, jobid)
);
CREATE INDEX IF NOT EXISTS patientimport_prac_ix ON integration.patientimport (integrationsystem, prac, workplaceid);

-- response: the JSON answer to the invitation
CREATE TABLE IF NOT EXISTS integration.userinvitation (
  integrationsystem VARCHAR(64) NOT NULL,
  zam VARCHAR(255),
  workplaceid VARCHAR(255),
  userid VARCHAR(255),
  email VARCHAR(255),
  updated TIMESTAMP,
  updatedby VARCHAR(255),
  response TEXT
);

CREATE TABLE IF NOT EXISTS integration.documentcache (
  docid VARCHAR(2000) NOT NULL,
  doc TEXT,
  updated TIMESTAMP,
  PRIMARY KEY (docid)
);

CREATE TABLE IF NOT EXISTS integration.manifest (
  "property" VARCHAR(255) NOT NULL,
  "value" VARCHAR(4000),
  PRIMARY KEY ("property")
);

CREATE TABLE IF NOT EXISTS integration.autoupdate (
  integrationsystem VARCHAR(64) NOT NULL,
  prac VARCHAR(255) NOT NULL,
  zam VARCHAR(255),
  autoupdate INTEGER,
  updated TIMESTAMP,
  PRIMARY KEY (integrationsystem, prac)
);
