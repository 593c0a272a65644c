// Stand-in for xUtils 2's Selector (the library is not served): a query on one entity's table,
// with one where condition and one order, whose value goes in as an SQL parameter.
package com.lidroid.xutils.db.sqlite;

public class Selector {
    final Class<?> entityType;
    String where = "";
    String orderBy = "";
    String[] args = new String[0];

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    public Selector where(String column, String op, Object value) {
        where = " WHERE \"" + column + "\" " + op + " ?";
        args = new String[]{value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value)};
        return this;
    }

    public Selector orderBy(String column, boolean desc) {
        orderBy = " ORDER BY \"" + column + "\"" + (desc ? " DESC" : "");
        return this;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    public String[] getArgs() {
        return args;
    }

    @Override
    public String toString() {
        return "SELECT * FROM \"" + entityType.getSimpleName() + "\"" + where + orderBy;
    }
}
