package telnebex.ejbean;

/**
 * Local interface shared by every entity bean of the object model: each object has a string id.
 */
public interface NEOOMLocal {

    public String getId();
}
