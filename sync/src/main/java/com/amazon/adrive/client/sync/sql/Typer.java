/*
 * Pairs each SQL parameter value with its java.sql.Types code, so the connection helpers can pass
 * a value and its JDBC type together, as ScanConnection.localInsert does.
 */
package com.amazon.adrive.client.sync.sql;

import java.sql.Types;

/**
 * Helpers that pair a value with its JDBC SQL type.
 */
abstract class Typer {
    /**
     * Immutable pair whose value is boxed; forInt(5) stores an Integer with type Types.INTEGER.
     */
    static protected class TypedObject {
        public final int type;
        public final Object value;

        public TypedObject(int type, Object value) {
            this.type = type;
            this.value = value;
        }
    }

    static protected TypedObject forInt(int value) {
        return new TypedObject(Types.INTEGER, value);
    }

    static protected TypedObject forString(String value) {
        return new TypedObject(Types.VARCHAR, value);
    }

    static protected TypedObject forBytes(byte[] value) {
        return new TypedObject(Types.VARBINARY, value);
    }

    /**
     * Inode IDs go through here, bound as BIGINT rather than INTEGER.
     */
    static protected TypedObject forLong(long value) {
        return new TypedObject(Types.BIGINT, value);
    }

    static protected TypedObject forBoolean(boolean value) {
        return new TypedObject(Types.BOOLEAN, value);
    }
}
