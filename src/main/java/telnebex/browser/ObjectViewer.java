package telnebex.browser;

public interface ObjectViewer{
  /**
   * Interface describing objects that can be printed in a form readable to people.
   **/

  public Node print(HTMLOutput out, Node n,String path) throws Exception;

}
