package telnebex.util;

import java.io.IOException;
import java.util.Hashtable;

import telnebex.api.utils.StringUtils;

import org.apache.log4j.Logger;

/**
 * This glorified HashTable is a linear cache for zipped strings.
 * It also provides putting strings, which are zipped before storing.
 */
public class Cache {
  private static Logger logger = Logger.getLogger(Cache.class);

  /**
   * Counts compressed bytes: the summed lengths of all stored arrays.
   */
  int _memory=0; // no of bytes stored
  Hashtable _cache = new Hashtable();

  public synchronized byte [] get(String id){
    logger.debug("get('"+id+"')");
    logger.debug(_cache.size()+" items cached, used memory="+_memory);
    return (byte []) _cache.get(id);
  }

  /**
   * Expects data that is already compressed.
   */
  synchronized void put(String id, byte [] zdata){
    logger.debug("put('"+id+",..)");
    Object old = _cache.put(id,zdata);
    // Replacing an id subtracts the old array's length so _memory keeps matching the stored
    // arrays.
    if (old != null) _memory-=((byte []) old).length;
    _memory+=zdata.length;
    logger.debug(_cache.size()+" items cached, used memory="+_memory);
  }

  public synchronized byte [] put(String id, String data, boolean store) throws IOException {
    byte [] zip = StringUtils.compress(data);
    logger.debug("data.len ="+data.length()+" zip.len ="+zip.length);
    // With store false, the data is only compressed and the cache stays unchanged.
    if (store) put(id,zip);
    return zip;
  }

  public synchronized byte [] put(String id, String data) throws IOException {
    return put(id,data,true);
  }
}
