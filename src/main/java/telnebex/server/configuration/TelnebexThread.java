/*
 * Runnable carrying public message, option, frame and tool fields; execute starts it on a new
 * thread, whose run body is empty, then sets executing.
 */
package telnebex.server.configuration;

import javax.swing.JFrame;

public class TelnebexThread implements Runnable {


public String message;
public int option;
public boolean executing;
public JFrame frame;


public ConfigurationTool configurationTool;

  public TelnebexThread() {
  }

  public synchronized void run() {
  }

  public void execute(){
    new Thread(this).start();
    executing = true;
  }

}
