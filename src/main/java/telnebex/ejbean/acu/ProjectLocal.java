package telnebex.ejbean.acu;

import telnebex.ejbean.NEOOMLocal;

/**
 * Projects of the access-control policy (rows of ProjectEJB); the policy compiler names this type.
 */
public interface ProjectLocal extends NEOOMLocal {
}
