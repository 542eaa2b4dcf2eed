/*
 * Stand-in for the host platform: a transaction on the stand-in's one database. The outermost
 * handle commits on close unless marked for rollback, else it rolls back.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.host.Store;

public class TXHandle implements AutoCloseable {
    private final boolean outermost;
    private boolean rollback;

    TXHandle() {
        try {
            Connection c = Store.connection();
            outermost = c.getAutoCommit();
            c.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The work is to stay; close commits it anyway unless it is marked for rollback. */
    public void commit() {
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (!outermost) {
            return;
        }
        try {
            Connection c = Store.connection();
            if (!rollback) {
                c.commit();
            } else {
                c.rollback();
            }
            c.setAutoCommit(true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
