package com.garravan.irt.pro.ejbclient;

/**
 * Client of the change list management EJB of the PI/PO Integration Directory, reached like the
 * object access bean through the agent's P4 connection. Its bean exists only where the PI client
 * library is on the classpath, and the services that manage change lists through EJBs (the PI
 * rollback) are made only when it does.
 */
public class ChangeListMgmtBeanClient extends AbstractEjbClient {
}
