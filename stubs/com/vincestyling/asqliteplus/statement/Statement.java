/*
 * Stand-in for the asqliteplus statement builder (com.vincestyling.asqliteplus), which no registry
 * serves: a statement builds its SQL text, and toString() gives it.
 */
package com.vincestyling.asqliteplus.statement;

public abstract class Statement {

    protected final StringBuilder sql = new StringBuilder();

    protected static String join(Object[] items) {
        StringBuilder joined = new StringBuilder();
        for (Object item : items) {
            if (joined.length() > 0)
                joined.append(", ");
            joined.append(item);
        }
        return joined.toString();
    }

    /**
     * A value as an SQL literal: numbers as they are, anything else as a quoted string.
     */
    protected static String literal(Object value) {
        if (value == null)
            return "NULL";
        if (value instanceof Number)
            return value.toString();
        return "'" + value.toString().replace("'", "''") + "'";
    }

    @Override
    public String toString() {
        return sql.toString();
    }
}
