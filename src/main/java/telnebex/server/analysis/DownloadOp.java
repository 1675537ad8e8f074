package telnebex.server.analysis;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import telnebex.api.MIMEObject;
import telnebex.api.utils.StringUtils;
import telnebex.ejbean.NEOOMBean;
import telnebex.ejbean.faster.CatalogBean;
import telnebex.ejbean.faster.VariableLocal;
import telnebex.server.admin.FileOp;
import telnebex.server.configuration.TelnebexConfig;
import telnebex.server.configuration.TelnebexProperties;
import telnebex.server.ddi.DBAdaptor;
import telnebex.server.ddi.DBConnection;
import telnebex.server.repository.Query;
import telnebex.server.service.CommandExecutor;
import telnebex.server.translation.ServerTranslation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A download operation that supports subsets of variables
 * and subsets of cases and that is able to merge files
 */
public class DownloadOp extends Download {
    
    // microdata conversion timeout in milliseconds
    public static int __convTimeout=3600000;
    /**
     * Creates a unique string for a variable/case/reference identifier.
     * Used to identify a datafile download uniquely
     */
    public static String serialise(String variables, String condition, String reference){
        StringBuffer fullVarList=new StringBuffer();
        if (!StringUtils.isWhitespace(variables))
            fullVarList.append(variables);
        
        // handle subset conditions and references
        if (!StringUtils.isWhitespace(condition)) {
            if (fullVarList.length()>0)
                fullVarList.append(" ");
            fullVarList.append(condition);
        }
        if (!StringUtils.isWhitespace(reference)) {
            if (fullVarList.length()>0)
                fullVarList.append(" ");
            fullVarList.append(reference);
        }
        return fullVarList.toString();
    }
    
    private static Log logger=LogFactory.getLog(DownloadOp.class);

    private static int zipLimit=25000;
    
    private static Hashtable headingFormats;
    
    /**
     * A cache of zipped files, emptied once it reaches zipLimit entries
     */
    private static Hashtable zipCache;
    
    /**
     * A list of download formats
     */
    private static Hashtable<String,String> formats;
    /**
     * A time stamp to see if the converter has been replaced
     */
    private static long converterStamp;
    
    /**
     * Returns a MIMEObject which is the result of this operation.
     */
    
    public MIMEObject run() throws Exception {
        boolean multifile=false;
        // check there is a format specified
        if (StringUtils.isWhitespace(get_format())) {
            throw new Exception(ServerTranslation.translate(60));
        }
        String xml=getComputeXml();
        if (xml==null) xml="";
        
        String dataFile=get_datafile();
        if (dataFile==null || dataFile.length()==0) {
            dataFile="";
            Enumeration e=get_datafiles().elements();
            while(e.hasMoreElements()) {
                dataFile+=((File)e.nextElement()).getCanonicalPath()+",";
            }
        }

        // build a signature for a hashtable of zipped files to see if this has already been done
        String download=get_id()+":"+dataFile+":"+get_format()+":"+get_cases()+":"+getVariablesAndKeys()+xml+getIncludeComputed();
        if (zipCache==null) zipCache=new Hashtable();
        else if (zipCache.containsKey(download)) {
            // check if file exists
            File output=(File)zipCache.get(download);
            if (output.exists()) {
                // check if the input datafiles are older than the output file
                Enumeration e=get_datafiles().elements();
                while(e.hasMoreElements()) {
                    File datafile=(File)e.nextElement();
                    logger.debug("datafile="+datafile);
                    if (datafile.lastModified()>output.lastModified()) {
                        logger.debug("Cache is older than data, using data created: "+datafile.lastModified());
                        zipCache.remove(download);
                        output.delete();
                    }
                }
                if (zipCache.containsKey(download)) {
                    logger.debug("Loading from cache: "+download);
                    logger.debug("Cached file: "+output.getPath());
                    return new MIMEObject("text/plain",getTemporaryFileURL(output));
                }
            }
        }
        
        // get the suffix from the formats table
        String suffix;
        suffix=getFormats().get(get_format());
        if (suffix==null) {
            Object[] params={get_format(),getFormatsAsString()};
            throw new Exception(ServerTranslation.translate(40,params));
        }
        
        // derive variable ranges from the case condition if no variables are given
        if (!StringUtils.isWhitespace(get_cases())
        && StringUtils.isWhitespace(getVariablesAndKeys())) {
            set_variables(getVariableRanges(get_cases()));
        }
        
        // handle subset conditions and references in one file or many
        if (hasMultipleFiles()) {
            multifile=true;
            MergeOp merge=new MergeOp(get_id());
            merge.setAlphaDelimiter("'");
            try {
                merge.runMerge(get_keys(),getVariablesAndKeys(),get_cases(),get_reference());
            } catch (Exception e) {
                throw new Exception(ServerTranslation.translate(41)+": "+e.getMessage());
            }
            set_datafile(merge.getDatafile());
            set_variables(merge.getVariables());
            set_cases(merge.getCondition());
        } else {
            // add a datafile command to avoid one being generated for each
            try {
                set_datafile(FileOp.parseFileName(get_id(),serialise()));
            } catch (Exception e) {
                set_datafile("");
            }
            set_variables(FileOp.convertVariables(getVariablesAndKeys(),"\""));
            set_cases(FileOp.convertVariables(get_cases(),"\""));
        }
        
        File output=new File(FileOp.getDownloadTempDirectory(),get_id()+".zip");
        output.deleteOnExit();
        // if there is no datafile then convert each datafile in turn
        if (get_datafile().length()==0) {
            Enumeration e=get_datafiles().elements();
            while(e.hasMoreElements()) {
                set_datafile(((File)e.nextElement()).getCanonicalPath());
                execute_download(output,suffix,multifile);
            }
        } else {
            execute_download(output,suffix,multifile);
        }
        
        // empty the ZIP cache if gone to or above the limit
        if (zipCache.size()>=zipLimit) zipCache.clear();
        zipCache.put(download,output);
        
        // return the download URL
        return new MIMEObject("text/plain",getTemporaryFileURL(output));
    }
    
    /**
     * Actually execute the conversion command to produce the downloadable file
     */
    private void execute_download(File zipfile, String suffix, boolean multifile) throws Exception {
        
        String filename;
        if(multifile) {
            filename = get_id();
        } else {
            filename=FileOp.getShortFileName(get_datafile());
        }
        
        File output=new File(FileOp.getDownloadTempDirectory(),filename+suffix);
        output.deleteOnExit();
        
        // for SAS files run special escape
        if(get_format().equals("SAS")) {
            output=FileOp.escapeSAS(output);
        }
        output.delete();
        
        List<String> command=getCommandArray(output,zipfile);
        
        execute_download(command.toArray(new String[0]),getTimeout());
    }
    
    /**
     * @return a list of command line arguments for the converter execution
     */
    protected List<String> getCommandArray(File output,File zipfile) {
        List<String> command=new LinkedList<String>();
        command.add(TelnebexConfig.getConverterExe().getPath());
        command.add("SOURCE="+get_datafile());
        command.add("DEST="+output);
            
        command.addAll(getConverterCmd(get_format(),getIncludeHeadings(),get_cases(),get_variables()));
        
        command.add("ZIP="+zipfile);
        
        return command;
    }
    
    private String getVariablesAndKeys() {
        String variables=get_variables();
        if (variables!=null && !StringUtils.isWhitespace(get_keys())) {
            String[] keyVariables=get_keys().split(" ");
            for (String key : keyVariables) {
                variables+=" , "+key;
            }
        }
        return variables;
    }
    
    /**
     * Actually execute the conversion command to produce the downloadable file
     */
    protected void execute_download(String[] command, int timeoutMillisecs) throws Exception {
        String output="";
        String errMsg="";
        final CommandExecutor executor=new CommandExecutor();
        // a conversion that runs past the timeout is stopped
        Timer timer=new Timer(true);
        timer.schedule(new TimerTask() {
            public void run() {
                if (executor.runTimeProcess!=null) executor.runTimeProcess.destroy();
            }
        }, timeoutMillisecs);
        try {
            output=executor.executeCmd(command);
            errMsg=executor.errorMessage.trim();
        } catch (Exception e) {
            String msg=ServerTranslation.translate(0)+": "+executor.errorMessage;
            if (executor.getExitCode()==0) 
                throw new Exception(msg);
        } finally {
            timer.cancel();
        }
        if(executor.exitCode!=0) {
            logger.error("Download Engine returned exit code: "+executor.exitCode);
            if (output.length()>0) logger.debug("Dumping stat result:\n"+output);
            String e;
            switch (executor.exitCode) {
            case 34:
                e=ServerTranslation.translate(42);
                break;
            default:
                e=ServerTranslation.translate(37);
                break;
            }
            throw new Exception(e);
            
        } else if (errMsg.length()>0 && output.length()>0)
            logger.debug("Dumping stat result:\n"+output);
    }
    
    /**
     * Creates a unique string for a variable/case identifier.
     * Used to identify a datafile download uniquely
     */
    private String serialise() {
        StringBuffer compVarList=new StringBuffer();
        // include the variable and condition lists first
        if (!StringUtils.isWhitespace(get_variables()))
            compVarList.append(get_variables());
        if (!StringUtils.isWhitespace(get_cases())) {
            if (compVarList.length()>0)
                compVarList.append(" ");
            compVarList.append(get_cases());
        }
        return compVarList.toString();
    }
    
    /**
     * Return a URL reference for a temporary file
     */
    private String getTemporaryFileURL(File file) throws Exception {
        int pos=file.getCanonicalPath().toLowerCase().lastIndexOf(File.separator);
        pos=file.getCanonicalPath().toLowerCase().lastIndexOf(File.separator,pos-1);
        String relative=file.getCanonicalPath().substring(pos).replace(File.separator.charAt(0),'/');
        String url=get_requestUrl()+"/telnebex/temp"+relative;
        logger.debug("download url="+url);
        return url;
    }
    
    /**
     * check if multifile operations are required
     */
    private boolean hasMultipleFiles() {
        return isMultipleFile(serialise(get_variables(),get_cases(),get_reference()));
    }
    
    /**
     * The includer for the converter command options
     */
    protected List<String> getConverterCmd(String format,String headings, String condition, String variables) {
        List<String> cmd=new LinkedList<String>();
        cmd.add(quote+"FORMAT="+format+quote);
        if (!StringUtils.isWhitespace(headings)) cmd.add(quote+headings+quote);
        if (!StringUtils.isWhitespace(condition)) cmd.add(quote+"CASE="+condition+quote);
        if (!StringUtils.isWhitespace(variables)) cmd.add(quote+"VAR="+variables+quote);
        return cmd;
    }
    
    private String getFormatsAsString() throws Exception {
        if(formats==null)
            getFormats();
        StringBuffer formatlist=new StringBuffer();
        for(Iterator<String> keys=getFormats().keySet().iterator();keys.hasNext();) {
            String key=keys.next();
            formatlist.append(key);
            if(keys.hasNext())
                formatlist.append(" ");
        }
        return formatlist.toString();
    }
    
    /**
     * get the formats hashtable from Converter
     */
    private Hashtable<String,String> getFormats() throws Exception {
        synchronized(DownloadOp.class) {
        // clear format cache if Converter.exe is newer
        if(TelnebexConfig.getConverterExe().lastModified()>converterStamp) {
            logger.debug("Loading new microdata formats!");
            converterStamp=TelnebexConfig.getConverterExe().lastModified();
            formats=null;
        }

        if(formats!=null && formats.size()>0) return formats;
        Hashtable<String,String> newFormats=new Hashtable<String,String>();
        Vector<String[]> result=TelnebexConfig.getFormats();
        int size=result.size();
        for (int i=0;i<size;i++) {
            String[] details=result.elementAt(i);
            String ext=details[2];
            String format=details[3];
            if (format.length()==0 || ext.length()==0) continue;
            newFormats.put(format,ext);
        }
        formats=newFormats;
        return formats;
        }
    }
    
    /**
     * get a string of min-max variable names for every file in the subset condition
     */
    private String getVariableRanges(String condition) throws Exception {
        StringBuffer variables=new StringBuffer();
        StringTokenizer t=new StringTokenizer(condition);
        Vector fileList=new Vector();
        // find all the variables in the subset
        while (t.hasMoreTokens()) {
            String token=t.nextToken();
            if (FileOp.isVariable(token)) {
                String fid=FileOp.getFileID(token);
                // skip derived variables
                if (!fileList.contains(fid) && !FileOp.isDerived(fid)) {
                    fileList.add(fid);
                }
            }
        }

        // find the min and max var ids from the subset and find the corresponding variables
        Integer min=new Integer(1);
        Integer max=new Integer(1);
        Enumeration fids=fileList.elements();
        while (fids.hasMoreElements()) {
            String fid=(String)fids.nextElement();
            DBAdaptor db=DBConnection.getDBAdaptor();
            String select="SELECT MIN(position), MAX(position) FROM VariableEJB WHERE studyID=? AND datafileID=?";
            PreparedStatement stmt=null;
            try {
                stmt= db.getConnection().prepareStatement(select);
                stmt.setString(1,get_id());
                stmt.setString(2,get_id()+"_"+fid);
                logger.debug("Executing query: "+select);
                ResultSet r=stmt.executeQuery();
                if (r.next()) {
                    min=new Integer(r.getInt(1));
                    max=new Integer(r.getInt(2));
                }
            } finally {
                if (stmt!=null) stmt.close();
                db.closeConnection();
            }
            select="GET Variable WHERE (Variable.position == '"+min+"' OR Variable.position == '"+max+"') AND Variable.studyId == '"+get_id()+"' ORDER BY ASCENDING Variable.position";
            logger.debug("Executing query: "+select);
            Query query = CatalogBean.newQuery(select);
            Enumeration vars=query.execute(TelnebexProperties.getJdbcDataSource()).elements();
            while (vars.hasMoreElements()) {
                // replace position with name
                VariableLocal variable=(VariableLocal)NEOOMBean.getBean("java:/comp/env/ejb/fVariable",(String)vars.nextElement());
                variables.append(variable.getName()+"."+fid);
                if (vars.hasMoreElements()) variables.append(" - ");
            }
            if (fids.hasMoreElements()) variables.append(" , ");
        }
        
        return variables.toString();
    }
    
    private int getTimeout() throws Exception {
        return __convTimeout;
    }

    /**
     * @return a special per-format string to add to the headings converter option
     */
    protected String getIncludeHeadings() {
        if(headingFormats==null) {
            headingFormats=new Hashtable();
            headingFormats.put("FREET","");
            headingFormats.put("DIF","");
        }
        if(headingFormats.containsKey(get_format()))
            return "NAMEIN1STREC";
        return null;
    }
}
