/*
 * Local view of a role, which exposes only its string id.
 */
package telnebex.ejbean.acu;

import telnebex.ejbean.NEOOMLocal;

public interface RoleLocal extends NEOOMLocal {
}
