/*
 * Local view of a user: its id plus string properties label, comment, password and creation date,
 * each with a getter and setter.
 */
package telnebex.ejbean.acu;

import telnebex.ejbean.NEOOMLocal;

public interface UserLocal extends NEOOMLocal {

    public String getComment();

    public void setComment(String comment);

    public String getCreationDate();

    public void setCreationDate(String date);

    public String getLabel();

    public void setLabel(String label);

    public String getPassword();

    public void setPassword(String password);
}
