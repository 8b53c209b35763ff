/*
 * Wraps one Session so it can be stored in a SessionList and read back through getSession.
 */
package com.lansalix.engine.core;

import unnamed.Session;

public final class SessionHolder {
    private Session session;

    SessionHolder(Session session) {
        this.session = session;
    }
    
    final Session getSession() {
        return session;
    }
}
