package com.amazon.adrive.client.sync.sql;

import com.amazon.adrive.client.sync.SyncFatalException;
import com.amazon.adrive.client.sync.exception.SyncTransientException;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.EnumMap;
import java.util.EnumSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared facilities to deal with SQL connections
 */
public abstract class ConnectionWrapper<E extends Enum<E>> extends Typer {

    private static final Logger logger = LoggerFactory.getLogger(ConnectionWrapper.class);

    protected final Connection conn;
    /**
     * Holds one prepared statement per enum constant. A constant's toString() is its SQL.
     */
    protected final EnumMap<E, PreparedStatement> statements;

    protected ConnectionWrapper(File dbFile, Class<E> type) {
        try {
            // Loading the driver class registers it so DriverManager can resolve "jdbc:sqlite:"
            // URLs.
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            throw new SyncFatalException("SQLite JDBC not found", e);
        }
        assert dbFile.isAbsolute();

        logger.debug("Opening {} to {}", type.getEnclosingClass().getSimpleName(), dbFile);
        try {
            conn = DriverManager.getConnection("jdbc:sqlite:" + dbFile);
            statements = new EnumMap<E, PreparedStatement>(type);

            // InitConnection statements are executed by create() through a plain Statement and are
            // not prepared here. WAL journal mode is stored in the database file and lets readers
            // work alongside a writer.
            if (type.equals(InitConnection.Sql.class)) {
                runPragma("journal_mode = WAL");
            } else {
                for (E stmt : type.getEnumConstants()) {
                    statements.put(stmt, conn.prepareStatement(stmt.toString()));
                }
            }
            // With autocommit off, writes stay pending until update() is called with commit set,
            // or until close().
            conn.setAutoCommit(isAutoCommit());
        } catch (SQLException e) {
            throw new SyncFatalException("Failed to connect to " + dbFile, e);
        }
    }

    /**
     * DiffConnection overrides this to use autocommit
     */
    protected boolean isAutoCommit() {
        return false;
    }

    public String runPragma(String pragma) throws SQLException {
        Statement pragmaStmt = conn.createStatement();
        try {
            ResultSet rs = pragmaStmt.executeQuery("PRAGMA " + pragma);
            return rs.getString(1);
        } finally {
            pragmaStmt.close();
        }
    }

    /**
     * Closes database connection
     */
    public void close() {
        try {
            // Pending writes are committed before closing. The statements and the connection are
            // closed even if the commit fails. Errors are only logged, so callers never see a
            // failure here.
            try {
                if (!isAutoCommit()) conn.commit();
            } finally {
                for (PreparedStatement pstmt : statements.values()) {
                    pstmt.close();
                }
                conn.close();
            }
        } catch (SQLException e) {
            logger.error("Error closing database connection", e);
        }
    }


    // ========================================================
    // Various forms of query
    // ========================================================

    /**
     * Shared implementation for all update functions
     */
    protected synchronized int update(E stmt, boolean commit, TypedObject... params)
            throws SQLException {
        // Prepared statements are shared, so binding, executing and clearing happen under this
        // instance's lock.
        PreparedStatement pstmt = populate(stmt, params);
        int result = pstmt.executeUpdate();
        if (commit) {
            logger.debug("==== {} ====", stmt.name());
            if (!isAutoCommit()) {
                conn.commit();
            }
        }

        // Cleared so values from this call are not reused by a later call that binds fewer
        // parameters.
        pstmt.clearParameters();
        return result;
    }

    /**
     * Rethrow exceptions as SyncTransient
     */
    protected int updateCatch(E stmt, boolean commit, TypedObject... params)
            throws SyncTransientException {
        try {
            return update(stmt, commit, params);
        } catch (SQLException e) {
            throw new SyncTransientException(e);
        }
    }

    /**
     * Runs a query and returns the raw result set
     */
    protected ResultSet query(E stmt, TypedObject... params)
            throws SQLException {
        PreparedStatement pstmt = populate(stmt, params);
        // The caller owns the returned ResultSet and must close it. Parameters are left bound.
        return pstmt.executeQuery();
    }

    /**
     * Runs a query and caches its first row, or returns null if there is none
     */
    protected QueryResult query(EnumSet<QueryResult.QR> tables, E stmt, TypedObject... params)
            throws SyncTransientException {
        try {
            // The same instance lock as update(), so a query and an update never share the
            // connection and its statements at once.
            synchronized (this) {
                ResultSet result = query(stmt, params);
                try {
                    if (result.next()) {
                        // The row is copied into QueryResult before the ResultSet is closed in the
                        // finally block.
                        return new QueryResult(result, tables);
                    }
                } finally {
                    result.close();
                    statements.get(stmt).clearParameters();
                }
            }
            return null;
        } catch (SQLException e) {
            throw new SyncTransientException(e);
        }
    }


    private PreparedStatement populate(E stmt, TypedObject... params)
            throws SQLException {
        PreparedStatement pstmt = statements.get(stmt);
        for (int i = 0; i < params.length; i++) {
            // JDBC parameters are 1-based and bound in the order given, each with its declared SQL
            // type.
            pstmt.setObject(i + 1, params[i].value, params[i].type);
        }
        return pstmt;
    }
}
