create table StudyEJB (
ID varchar(255) not null,
stdyID varchar(255),
creationDate varchar(30),
scheduleDate datetime,
scheduleCatalogID text,
scheduleEmailText text,
language varchar(20),
subStudy tinyint not null default 0,
title text,
abstractText text,
accessConditions text,
analyticUnit text,
availability text,
collectionStart date,
collectionEnd date,
collMode text,
nation text,
dataCollector text,
dataKind text,
source text,
docAuthEntity text,
docCopyright text,
docDistributor text,
docProducer text,
docTitle text,
geographicalCover text,
geographicalUnit text,
keywords text,
periodStart date,
periodEnd date,
researchInstr text,
response text,
sampling text,
seriesName text,
site text,
stdyAuthEntity text,
stdyCopyright text,
stdyDepositor text,
distributionDate date,
distributor text,
stdyProducer text,
stdyclass text,
timeMeth text,
subcat text,
universe text,
primary key (ID)
);
create table VariableEJB (
ID varchar(255) not null,
studyID varchar(255),
varID varchar(255),
datafileID varchar(255),
isWeight tinyint,
isKey tinyint,
position int,
positionInVariableGroup int,
creationDate varchar(30),
expression text,
syntax varchar(64),
name varchar(255),
label text,
comment text,
instructions text,
notes text,
questionText text,
universe text,
primary key (ID)
);
create table CategoryStatisticEJB (
ID varchar(255) not null,
studyID varchar(255),
variableID varchar(255),
position int,
creationDate varchar(30),
catValue varchar(255),
label text,
frequency double,
primary key (ID)
);
create table SectionEJB (
ID varchar(255) not null,
studyID varchar(255),
sectionID varchar(255),
label text,
comment text,
position int,
creationDate varchar(30),
primary key (ID)
);
create table SectionVariable (
rowID int not null auto_increment,
sectionID varchar(255),
variableID varchar(255),
primary key (rowID)
);
create table VariableWeightVariable (
rowID int not null auto_increment,
variableID varchar(255),
weightVariableID varchar(255),
primary key (rowID)
);
create table DatafileEJB (
ID varchar(255) not null,
studyID varchar(255),
ddiDatafileID varchar(255),
ddiFileDescID varchar(255),
name text,
creationDate varchar(30),
primary key (ID)
);
create table FileGroup (
rowID int not null auto_increment,
datafileID varchar(255),
childID varchar(255),
primary key (rowID)
);
create table CubeEJB (
ID varchar(255) not null,
studyID varchar(255),
label text,
location text,
creationDate varchar(30),
primary key (ID)
);
create table DimensionEJB (
ID varchar(255) not null,
cubeID varchar(255),
variableID varchar(255),
isTime tinyint,
creationDate varchar(30),
primary key (ID)
);
create table MeasureEJB (
ID varchar(255) not null,
cubeID varchar(255),
variableID varchar(255),
hasMin tinyint,
hasMax tinyint,
hasMean tinyint,
hasSum tinyint,
hasN tinyint,
creationDate varchar(30),
primary key (ID)
);
create table EGMSResourceEJB (
ID varchar(255) not null,
externalId varchar(255),
studyID varchar(255),
position int,
creationDate varchar(30),
label text,
comment text,
notes text,
language varchar(20),
subResource tinyint not null default 0,
scheduleDate datetime,
scheduleCatalogID text,
scheduleEmailText text,
primary key (ID)
);
create table OrganisationEJB (
ID varchar(255) not null,
studyID varchar(255),
position int,
creationDate varchar(30),
label text,
abbreviation varchar(255),
primary key (ID)
);
create table StatementEJB (
ID varchar(255) not null,
label text,
comment text,
creationDate varchar(30),
subjectType varchar(64),
subjectId varchar(255),
objectType varchar(64),
objectId varchar(255),
predicateType varchar(255),
predicateIndex int,
primary key (ID)
);
create table CatalogEJB (
ID varchar(255) not null,
label text,
comment text,
creationDate varchar(30),
primary key (ID)
);
create table ServerEJB (
ID varchar(255) not null,
label text,
comment text,
creationDate varchar(30),
primary key (ID)
);
create table UserEJB (
ID varchar(255) not null,
label text,
comment text,
password varchar(255),
creationDate varchar(30),
primary key (ID)
);
create table RoleEJB (
ID varchar(255) not null,
label text,
comment text,
primary key (ID)
);
create table ProjectEJB (
ID varchar(255) not null,
label text,
comment text,
primary key (ID)
);
create table PurposeEJB (
ID varchar(255) not null,
label text,
comment text,
primary key (ID)
);
create table AgreementEJB (
ID varchar(255) not null,
label text,
comment text,
text text,
primary key (ID)
);
create table userRole (
ID varchar(255) not null,
roleID varchar(255) not null,
primary key (id, roleID)
);
create table userProject (
userID varchar(255) not null,
projectID varchar(255) not null,
primary key (userID, projectID)
);
create table userPurposes (
userID varchar(255) not null,
purposeID varchar(255) not null,
primary key (userID, purposeID)
);
create table userAgreement (
userID varchar(255) not null,
agreementID varchar(255) not null,
primary key (userID, agreementID)
);
