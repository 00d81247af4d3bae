/*
 * Stand-in for the asqliteplus statement builder (com.vincestyling.asqliteplus): SELECT columns
 * FROM tables.
 */
package com.vincestyling.asqliteplus.statement;

public class QueryStatement extends Statement {

    public static QueryStatement produce(Object[] columns) {
        QueryStatement statement = new QueryStatement();
        statement.sql.append("SELECT ").append(join(columns));
        return statement;
    }

    public QueryStatement from(Object[] tables) {
        sql.append(" FROM ").append(join(tables));
        return this;
    }
}
