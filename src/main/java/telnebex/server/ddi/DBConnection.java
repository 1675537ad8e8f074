/*
 * Implements DBAdaptor on one JDBC connection taken from the JNDI DataSource named in
 * configuration. add and save build INSERT and UPDATE statements from a Table's field names, cache
 * them per table, and bind row properties in that same field order through set, which picks the
 * JDBC setter from each value's Java type. load reads one record by ID back into a Row by column
 * label. Error reporting does nothing here, and getDBAdaptor returns a MySQL adaptor rather than
 * this class.
 */
package telnebex.server.ddi;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Iterator;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import telnebex.server.translation.ServerTranslation;

public class DBConnection implements DBAdaptor
{
	private static org.apache.commons.logging.Log logger = org.apache.commons.logging.LogFactory.getLog(DBConnection.class);
	/**
	 * Static, so every instance shares one connection; closeConnection clears it and the next
	 * getConnection looks it up again.
	 */
	public static Connection con;
	/**
	 * Prepared statements keyed by "INSERT" or "SAVE" plus the table name, reused for later rows
	 * of the same table.
	 */
	Hashtable statements=new Hashtable();
	String studyID;

	public DBConnection()
	{
		setConnection();		
	}

	public Connection getConnection()
	{
		// Reconnects lazily; setConnection only logs a failure, so this can still return null.
		if (con == null)
		{
			setConnection();
		}

		return con;
	}

	public static void setConnection()
	{
		try
		{
			logger.debug("Using data source "+telnebex.server.configuration.TelnebexProperties.getJdbcDataSource());
			InitialContext myContext = new InitialContext();
			DataSource ds=(DataSource) myContext.lookup(telnebex.server.configuration.TelnebexProperties.getJdbcDataSource());
			con=ds.getConnection();
		}
		catch (Exception ex)
		{
			logger.error("[DBConnection][setConnection] Fatal error making database connection: "+ex.toString());
		}
	}

	public void closeConnection() throws Exception
	{
		con.close();
		con = null;
	}

	/**
	 * Creates an empty Row carrying only the ID; nothing is read from the database.
	 */
	public Row getRow(Table t,String ID)
	{
		return new Row(ID);
	}

	public void setStudyID(String ID)
	{
		studyID = ID;		
	}

	public String getStudyID()
	{
		return studyID;
	}



	/**
	 * Wraps every failure from add, a DDIException included, in a translated message naming the
	 * row ID and table.
	 */
	public void insert(Table table,Row row) throws DDIException
	{
		try
		{
			add(table,row);
		}
		catch (Exception e)
		{
			logger.debug("[DBConnection][insert] Error: "+e.toString());
			logger.error(e,e);
			Object[] params = {row.getID(),table.getTableName(),e.toString()};
			throw new DDIException(ServerTranslation.translate(73,params)); 
		}
	}



		

	/**
	 * No error state is kept: getError is always false, the report is empty and setError discards
	 * its argument.
	 */
	public boolean getError()
	{
		return false;
	}

	public String getErrorReport()
	{
		return "";
	}

	public void setError(String error)
	{
		
	}

	/**
	 * Copies the first result record into row by column label. Null columns are skipped, so
	 * earlier properties survive. Failures are only logged, and the row comes back as filled so
	 * far. Returns null when there is no record.
	 */
	private  Row load(Row row, ResultSet rs)
	{
		int columnCount = 0;

		try
		{
			ResultSetMetaData rsmd = rs.getMetaData();

			columnCount = rsmd.getColumnCount();
			
			Object value=null;
			String field=null;
			if (!rs.next())
				return null;
			for(int i = 1; i <= columnCount; i++)
			{
				field = rsmd.getColumnLabel(i);
				value = rs.getObject(i);
				
				if (value != null)
				{					
					row.setProperty(field,value);					
				}
			}
		}
		catch (Exception e)
		{
            Object[] params = {row.getID(),"-",e.toString()};
            logger.debug(ServerTranslation.translate(76,params));			
		}
		return row;
	}


	/**
	 * Synchronized on this instance, so loads run one at a time; the ID is bound as a parameter
	 * while the table name is concatenated into the SQL.
	 */
	public synchronized Row load(Table table, String ID) throws Exception
	{

		Row row;
		
		
		row = new Row(ID);
		PreparedStatement stmt = null;
		try
		{
			
			String query="Select * from "+table.tablename+" where ID = ?";
			stmt = getConnection().prepareStatement(query);
			stmt.setString(1, ID);
			ResultSet rs=stmt.executeQuery();
			// A missing record becomes an SQLException, which like any other failure is rethrown
			// as a translated DDIException.
			if (load(row,rs) == null)
				throw new SQLException("No record with ID "+ID+" in "+table.tablename);
		}
		catch (Exception e)
		{
			Object[] params = {row.getID(),table.getTableName(),e.toString()};
			throw new DDIException(ServerTranslation.translate(76,params)); 
		}
		finally
		{
			// Runs whether or not the query succeeded; a failure to close is only logged.
			if (stmt != null)
			{
				try
				{
					stmt.close();
				}
				catch (SQLException ex)
				{
					logger.debug("[DBConnection][load] Error closing statement: "+ex.toString());
				}
			}
		}
		
		return row;
	}



	/**
	 * Placeholders are numbered from 1 in getFieldNames order, the order getInsertSQL used for its
	 * column list, so value i lands in column i. A DDIException from set passes through unwrapped.
	 */
	public void add(Table table,Row row) throws DDIException
	{
		try
		{
			PreparedStatement ps = getInsertSQL(table); 
			Iterator i = table.getFieldNames();
			int pos = 1;
			while (i.hasNext())
			{
				String property = (String) i.next();
				set(ps, pos++, row.getProperty(property));
			}
			ps.executeUpdate();
		}
		catch (java.sql.SQLException ex)
		{
			throw new DDIException("[DBConnection][add] Error inserting '"+row.getID()+"' into '"+table.tablename+"': "+ex.toString());		
		}
	}
		
	/**
	 * Binds fields 1..n as add does, then the row ID at n+1; fields A and B on table T give
	 * "Update T set A=?, B=? where ID=?" with the ID at position 3.
	 */
	@Override
	public void save(Table table,Row row) throws DDIException
	{

		try
		{
			PreparedStatement ps = getSaveSQL(table); 
			Iterator i = table.getFieldNames();
			int pos = 1;
			while (i.hasNext())
			{
				String property = (String) i.next();
				set(ps, pos++, row.getProperty(property));
			}
			// the last parameter is the ID in the where clause
			ps.setString(pos++, row.getID());
			ps.executeUpdate();
		}
		catch (java.sql.SQLException ex)
		{
			Object[] params = {row.getID(),table.getTableName(),ex.toString()};
			throw new DDIException(ServerTranslation.translate(84,params)); 
		}
	}

	/**
	 * Null becomes an SQL null, and a value of any type not tested below raises a translated
	 * DDIException.
	 */
	private void set (PreparedStatement ps, int pos, Object value) throws java.sql.SQLException, DDIException
	{
		if (value == null)
		{
			ps.setNull(pos, Types.NULL);
		}
		else
		{
			if (value instanceof String)
			{
				String str=null;
				try
				{
					// Strings go through DBConversion first, fall back to the raw text if the
					// encoding is unsupported, and are trimmed before binding.
					str= telnebex.util.DBConversion.UnicodeStringToDBText((String) value);
				}
				catch (java.io.UnsupportedEncodingException e)
				{
					str=(String)value;
				}
				ps.setString(pos, str.trim());
			}
			else
			{
				// java.sql.Date and Timestamp are tested before java.util.Date because both extend
				// it; otherwise a Timestamp would be bound as a plain date.
				if (value instanceof java.sql.Date)
				{
					ps.setDate(pos, (java.sql.Date)value);
				}
				else
				{
					if (value instanceof java.sql.Timestamp)
					{
						ps.setTimestamp(pos, (java.sql.Timestamp)value);
					}
					else
					{
						if (value instanceof java.util.Date)
						{
							ps.setDate(pos, new java.sql.Date(((java.util.Date)value).getTime()));
						}
						else
						{
							if (value instanceof Integer)
							{
								ps.setInt(pos, ((Integer)value).intValue());
							}
							else
							{
								if (value instanceof Float)
								{
									ps.setFloat(pos, ((Float)value).floatValue());
								}						
								else
								{
									if (value instanceof Boolean)
									{
										ps.setBoolean(pos, ((Boolean)value).booleanValue());
									}
									else
									{
										if (value instanceof Row)
										{
											// a referenced row is stored by its ID
											Row row = (Row) value;
											String ID = (String) row.getProperty("ID");
											ps.setString(pos, ID);
										}
										else
										{
											Object[] params = {value.toString(),value.getClass().toString()};
											throw new DDIException(ServerTranslation.translate(86,params)); 
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}


	/**
	 * Returns null when the key is absent, the statement reports itself closed, or that check
	 * throws, so the caller prepares a fresh one.
	 */
	private PreparedStatement getCachedStatement(String key)
	{
		PreparedStatement ps = (PreparedStatement) statements.get(key);
		try
		{
			return (ps == null || ps.isClosed()) ? null : ps;
		}
		catch (SQLException ex)
		{
			return null;
		}
	}

	private PreparedStatement getInsertSQL(Table table) throws DDIException
	{
		String tableName = table.getTableName();
		PreparedStatement insertSQL = getCachedStatement("INSERT"+tableName);
		if (insertSQL == null)
		{
			// Example: fields A, B, C on table T give "Insert T (A,B,C) VALUES (?,?,?);".
			String s = "Insert " + tableName + " (";
			Iterator i = table.getFieldNames();
			if (i.hasNext())
				s += (String) i.next();
			while (i.hasNext())
			 s += ("," + (String) i.next());
			s += (") VALUES (?");
			// The first field is skipped here because "(?" already supplied its placeholder.
			i = table.getFieldNames();
			if (i.hasNext())
				i.next();
			while (i.hasNext())
			{
				i.next();
				s += (",?");
			}
			s += (");");
			try
			{
				insertSQL = getConnection().prepareStatement(s);
				statements.put("INSERT"+tableName, insertSQL);
			}
			catch (SQLException ex)
			{
				throw new DDIException(ex.toString());
			}
		}


		return insertSQL;
	}

	/**
	 * Built once per table and cached under "SAVE" plus the table name; the ID placeholder comes
	 * last, where save binds it.
	 */
	private PreparedStatement getSaveSQL(Table table) throws DDIException
	{
		String tableName = table.getTableName();
		PreparedStatement saveSQL = getCachedStatement("SAVE"+tableName);
		if (saveSQL == null)
		{
			Iterator i = table.getFieldNames();
			String s = "Update " + tableName + " set ";
			s += ((String) i.next() + "=?");

			while (i.hasNext())
				s += (", " + (String) i.next() + "=?");

			s += " where ID=?";

			try
			{
				saveSQL = getConnection().prepareStatement(s);
				statements.put("SAVE"+tableName, saveSQL);
			}
			catch (SQLException ex)
			{
				throw new DDIException(ex.toString());
			}
		}

		return saveSQL;
	}


	/**
	 * Returns a new MysqlDBAdaptor on each call.
	 */
	public static DBAdaptor getDBAdaptor()
	{
		DBAdaptor db=new telnebex.server.ddi.adaptors.MysqlDBAdaptor();
		logger.debug("Using Mysql DBConnection class");
	
		return db;
	}

}
