package telnebex.ejbean.acu;

import telnebex.ejbean.NEOOMLocal;

/**
 * Agreements of the access-control policy (rows of AgreementEJB); the policy compiler names this type.
 */
public interface AgreementLocal extends NEOOMLocal {
}
