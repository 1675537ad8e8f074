/*
 * Declares the storage operations loaders use: inserting, updating and loading rows of a schema
 * table by ID, holding a study ID, managing the JDBC connection and recording error text.
 */
package telnebex.server.ddi;

import java.sql.Connection;

public interface DBAdaptor
{
	public void insert(Table t,Row row) throws DDIException;
	public Row getRow(Table t,String l_ID) throws DDIException;
	public String getStudyID();
	public void setStudyID(String val);

	public Row load(Table t,String ID) throws Exception;

	public Connection getConnection();
	public void closeConnection() throws Exception;

	void save(Table t,Row row) throws DDIException;
	
	public String getErrorReport(); 
	public boolean getError();
	public void setError(String e);

}
