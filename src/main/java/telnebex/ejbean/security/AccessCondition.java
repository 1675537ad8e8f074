package telnebex.ejbean.security;

import java.lang.reflect.Method;
import java.util.Collection;

import telnebex.ejbean.acu.UserLocal;

/**
 * A condition of the access-control policy, as the security proxies generated from it evaluate
 * it: given the invoked method, its arguments and the ids of the objects it reaches (the
 * universe), it gives the part of the universe the user may reach.
 */
public interface AccessCondition {

	public AccessResult evaluate(Method m, Object[] args, Collection universe, UserLocal user,
			EJBSession session, Class cls);
}
