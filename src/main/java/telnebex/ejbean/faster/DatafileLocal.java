package telnebex.ejbean.faster;

import telnebex.ejbean.NEOOMLocal;

public interface DatafileLocal extends NEOOMLocal {

    /** The data file's id within its DDI document. */
    public String getDdiDatafileID();
}
