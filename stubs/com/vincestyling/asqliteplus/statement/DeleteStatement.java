/*
 * Stand-in for the asqliteplus statement builder (com.vincestyling.asqliteplus): DELETE FROM table
 * WHERE column < value.
 */
package com.vincestyling.asqliteplus.statement;

public class DeleteStatement extends Statement {

    public static DeleteStatement produce(String table) {
        DeleteStatement statement = new DeleteStatement();
        statement.sql.append("DELETE FROM ").append(table);
        return statement;
    }

    public DeleteStatement where(String column) {
        sql.append(" WHERE ").append(column);
        return this;
    }

    public DeleteStatement lt(Object value) {
        sql.append(" < ").append(literal(value));
        return this;
    }
}
