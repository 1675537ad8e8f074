/*
 * Callbacks DDIParser makes for each element (start, add, end), then postProcessing; getAdaptor
 * supplies recorded errors.
 */
package telnebex.server.ddi;

public interface DDIParserController { 
   public void add(DDINode currentNode) throws Exception;   
   public void start(DDINode currentNode) throws Exception;
   public void end(DDINode currentNode) throws Exception;
   public void postProcessing();  
   public DBAdaptor getAdaptor();
 }
