// Stand-in for xUtils 2's DbUtils (the library is not served): an ORM over android.database.sqlite. Each entity class has a table of its simple name,
// created on first use, with a column per field (static, @Transient, @Finder and other non-plain
// fields left out). The id column is the @Id field, else the field named "id"; an id of 0 is given,
// as one more than the highest, by the database on save and bound back to the object. @Finder lists
// are loaded with their owner.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Finder;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DbUtils {
    private final SQLiteDatabase db;
    private final Set<Class<?>> tables = new HashSet<Class<?>>();

    /**
     * This constructor is public in this stub; xUtils builds DbUtils only through its static
     * create methods.
     */
    public DbUtils(Context context, String name) {
        db = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
    }

    public void close() {
        db.close();
    }

    /** Finds all rows of a type. */
    public <T> List<T> findAll(Class<T> type) throws DbException {
        return findAll(Selector.from(type));
    }

    /** Finds the first row a selector gives, or null. */
    public <T> T findFirst(Selector selector) throws DbException {
        List<T> rows = findAll(selector);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Saves or updates one entity. */
    public void saveOrUpdate(Object entity) throws DbException {
        save(entity, true);
    }

    /** Saves or updates each entity. */
    public void saveOrUpdateAll(List<?> entities) throws DbException {
        for (Object entity : entities) save(entity, true);
    }

    /** Runs a statement. */
    public void execNonQuery(String sql) throws DbException {
        try {
            db.execSQL(sql);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    /** Creates the type's table if it is absent. */
    public synchronized void createTableIfNotExist(Class<?> type) throws DbException {
        if (tables.contains(type)) return;
        // Tables take the class's simple name in this stub, so two classes with one simple name
        // share a table; xUtils names a table without @Table by the full class name with dots
        // turned to underscores.
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + type.getSimpleName() + "\" (");
        Field id = idField(type);
        sql.append('"').append(id.getName()).append("\" INTEGER PRIMARY KEY");
        for (Field f : columns(type)) {
            if (f.equals(id)) continue;
            Class<?> t = f.getType();
            String sqlType = t == String.class ? "TEXT" : t == float.class || t == double.class ? "REAL" : "INTEGER";
            sql.append(", \"").append(f.getName()).append("\" ").append(sqlType);
        }
        execNonQuery(sql.append(")").toString());
        tables.add(type);
    }

    /** Saves one entity and binds its new id. */
    public void saveBindingId(Object entity) throws DbException {
        save(entity, false);
    }

    /** Saves each entity. */
    public void saveAll(List<?> entities) throws DbException {
        // Binds each new id in this stub, unlike xUtils, whose saveAll only inserts and leaves the
        // entities' ids as they were.
        saveBindingIdAll(entities);
    }

    /** Finds all rows a selector gives, with their @Finder lists. */
    @SuppressWarnings("unchecked")
    public <T> List<T> findAll(Selector selector) throws DbException {
        Class<?> type = selector.getEntityType();
        createTableIfNotExist(type);
        List<T> rows = new ArrayList<T>();
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(selector.toString(), selector.getArgs());
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                Object row = constructor.newInstance();
                for (Field f : columns(type)) {
                    int i = cursor.getColumnIndex(f.getName());
                    if (i < 0 || cursor.isNull(i)) continue;
                    Class<?> t = f.getType();
                    if (t == String.class) f.set(row, cursor.getString(i));
                    else if (t == int.class) f.setInt(row, cursor.getInt(i));
                    else if (t == long.class) f.setLong(row, cursor.getLong(i));
                    else if (t == boolean.class) f.setBoolean(row, cursor.getInt(i) != 0);
                    else if (t == float.class) f.setFloat(row, cursor.getFloat(i));
                    else f.setDouble(row, cursor.getDouble(i));
                }
                rows.add((T) row);
            }
            for (Object row : rows) loadFinders(row);
        } catch (SQLException e) {
            throw new DbException(e);
        } catch (ReflectiveOperationException e) {
            throw new DbException(e);
        } finally {
            if (cursor != null) cursor.close();
        }
        return rows;
    }

    /** Deletes one entity by its id. */
    public void delete(Object entity) throws DbException {
        createTableIfNotExist(entity.getClass());
        try {
            db.delete("\"" + entity.getClass().getSimpleName() + "\"", "\"" + idField(entity.getClass()).getName() + "\" = ?",
                    new String[]{String.valueOf(idField(entity.getClass()).get(entity))});
        } catch (SQLException e) {
            throw new DbException(e);
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    /** Saves each entity and binds its new id. */
    public void saveBindingIdAll(List<?> entities) throws DbException {
        for (Object entity : entities) save(entity, false);
    }

    /** Drops the type's table. */
    public synchronized void dropTable(Class<?> type) throws DbException {
        execNonQuery("DROP TABLE IF EXISTS \"" + type.getSimpleName() + "\"");
        tables.remove(type);
    }

    /** Deletes each entity. */
    public void deleteAll(List<?> entities) throws DbException {
        for (Object entity : entities) delete(entity);
    }

    private void save(Object entity, boolean replace) throws DbException {
        Class<?> type = entity.getClass();
        createTableIfNotExist(type);
        try {
            Field id = idField(type);
            ContentValues values = new ContentValues();
            for (Field f : columns(type)) {
                Object value = f.get(entity);
                if (f.equals(id) && ((Number) value).longValue() == 0) continue;
                if (value instanceof Boolean) value = (Boolean) value ? 1 : 0;
                values.put("\"" + f.getName() + "\"", value == null ? null : value.toString());
            }
            String table = "\"" + type.getSimpleName() + "\"";
            long rowId = replace ? db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE)
                    : db.insertOrThrow(table, null, values);
            if (rowId == -1) throw new DbException(new SQLException("insert into " + table + " failed"));
            if (id.getType() == long.class) id.setLong(entity, rowId);
            else id.setInt(entity, (int) rowId);
        } catch (SQLException e) {
            throw new DbException(e);
        } catch (IllegalAccessException e) {
            throw new DbException(e);
        }
    }

    private void loadFinders(Object row) throws DbException, IllegalAccessException, NoSuchFieldException {
        for (Field f : row.getClass().getDeclaredFields()) {
            Finder finder = f.getAnnotation(Finder.class);
            if (finder == null) continue;
            f.setAccessible(true);
            Field value = row.getClass().getDeclaredField(finder.valueColumn());
            value.setAccessible(true);
            Class<?> element = (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
            f.set(row, findAll(Selector.from(element).where(finder.targetColumn(), "=", value.get(row))));
        }
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        for (Field f : type.getDeclaredFields()) {
            Class<?> t = f.getType();
            if (Modifier.isStatic(f.getModifiers()) || f.isAnnotationPresent(Transient.class)
                    || f.isAnnotationPresent(Finder.class) || !(t.isPrimitive() || t == String.class)) continue;
            f.setAccessible(true);
            fields.add(f);
        }
        return fields;
    }

    private static Field idField(Class<?> type) {
        Field named = null;
        for (Field f : columns(type)) {
            if (f.isAnnotationPresent(Id.class)) return f;
            if (f.getName().equals("id")) named = f;
        }
        return named;
    }
}
