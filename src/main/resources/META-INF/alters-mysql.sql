CREATE FULLTEXT INDEX ft_title ON StudyEJB (title);
CREATE FULLTEXT INDEX ft_abstractText ON StudyEJB (abstractText);
CREATE FULLTEXT INDEX ft_keywords ON StudyEJB (keywords);
CREATE FULLTEXT INDEX ft_subcat ON StudyEJB (subcat);
CREATE FULLTEXT INDEX ft_docTitle ON StudyEJB (docTitle);
CREATE FULLTEXT INDEX ft_universe ON StudyEJB (universe);
CREATE FULLTEXT INDEX ft_nation ON StudyEJB (nation);
CREATE FULLTEXT INDEX ft_geographicalCover ON StudyEJB (geographicalCover);
CREATE FULLTEXT INDEX ft_seriesName ON StudyEJB (seriesName);
CREATE FULLTEXT INDEX ft_stdyAuthEntity ON StudyEJB (stdyAuthEntity);
CREATE FULLTEXT INDEX ft_stdyProducer ON StudyEJB (stdyProducer);
CREATE FULLTEXT INDEX ft_distributor ON StudyEJB (distributor);
CREATE FULLTEXT INDEX ft_dataCollector ON StudyEJB (dataCollector);
CREATE FULLTEXT INDEX ft_name ON VariableEJB (name);
CREATE FULLTEXT INDEX ft_label ON VariableEJB (label);
CREATE FULLTEXT INDEX ft_questionText ON VariableEJB (questionText);
CREATE FULLTEXT INDEX ft_notes ON VariableEJB (notes);
CREATE FULLTEXT INDEX ft_label ON CategoryStatisticEJB (label);
CREATE FULLTEXT INDEX ft_label ON EGMSResourceEJB (label);
CREATE FULLTEXT INDEX ft_comment ON EGMSResourceEJB (comment);
CREATE FULLTEXT INDEX ft_notes ON EGMSResourceEJB (notes);
CREATE INDEX ix_studyID ON VariableEJB (studyID);
CREATE INDEX ix_variableID ON CategoryStatisticEJB (variableID);
CREATE INDEX ix_object ON StatementEJB (objectType, objectId);
CREATE INDEX ix_subject ON StatementEJB (subjectType, subjectId);
-- Indexes added after the tables were created: one FULLTEXT index per column listed in
-- telnebex/server/repository/mysql/Index.config, for MATCH ... AGAINST
