/*
 * Writes files into a new zip archive at maximum deflate compression. Construct it with the target
 * file, call add once per file, then close to finish the archive. Entry names are either the
 * file's path as given, with '/' separators, or its bare name, depending on storePath.
 */
package telnebex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

public class Zip
{
  private static Logger logger = Logger.getLogger(Zip.class);

  ZipOutputStream _zip;
  boolean _storePath;

  public Zip( File f, boolean storePath ) throws IOException {
    _zip = new ZipOutputStream( new FileOutputStream( f ) );
    _zip.setMethod( ZipOutputStream.DEFLATED );
    _zip.setLevel( Deflater.BEST_COMPRESSION );
    _storePath = storePath;
  }

  /**
   * storePath true turns dir\a.txt into entry dir/a.txt on Windows; false gives a.txt. A directory
   * gets an entry with no data.
   */
  public void add( File f ) throws IOException {
    String name;

    if( _storePath ) {
      name = f.toString();
      if( File.separatorChar != '/' ) {
         name = name.replace( File.separatorChar, '/' );
      }
    } else
      name = f.getName();

    ZipEntry entry = new ZipEntry( name );
    entry.setMethod( ZipEntry.DEFLATED );

    // Modification time and length are written into the entry header before the data.
    entry.setTime( f.lastModified() );
    entry.setSize( f.length() );

    _zip.putNextEntry( entry );

    if( f.isFile() ) {
      FileInputStream in = new FileInputStream( f );

      // Now transfer all the data from the file to the archive
      byte[] buffer=new byte[1024];
      int len=0;
      try {
        while( ( len = in.read( buffer ) ) != -1   )
           _zip.write( buffer, 0, len );
      } finally {
        in.close();
      }
    }

    _zip.closeEntry();
  }

  public void close() throws IOException {
    _zip.close();
  }
}
