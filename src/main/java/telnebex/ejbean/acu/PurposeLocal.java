package telnebex.ejbean.acu;

import telnebex.ejbean.NEOOMLocal;

/**
 * Purposes of the access-control policy (rows of PurposeEJB); the policy compiler names this type.
 */
public interface PurposeLocal extends NEOOMLocal {
}
