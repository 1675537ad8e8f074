package telnebex.server.analysis;

public abstract class Frequency extends StatOp { 
    Boolean _addEmptyCategories;

    /**
     * Return the value of the *addEmptyCategories* parameter
     */
    public boolean get_addEmptyCategories() {return _addEmptyCategories != null && _addEmptyCategories;}

    /**
     * Set the value of the *addEmptyCategories* parameter
     */
    public void set_addEmptyCategories(Boolean addEmptyCategories) {_addEmptyCategories=addEmptyCategories;}
    public void set_addEmptyCategories(String addEmptyCategories) {_addEmptyCategories=new Boolean(addEmptyCategories);}
}
