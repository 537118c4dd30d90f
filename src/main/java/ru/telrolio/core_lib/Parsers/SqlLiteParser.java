/*
 * Wraps one writable SQLite database, opened through an SQLiteOpenHelper, and offers raw queries,
 * upserts, deletes, transactions and schema checks on it. All methods share the same db handle and
 * serve two storage styles: callers passing table names, field lists and ContentValues, and a
 * reflection path where the public fields of an IdentityObject subclass become text columns of a
 * table named after the class's simple name. CheckTable has to run before objects are saved or
 * loaded so that the table exists; SaveData(list) and LoadData call it themselves. Several methods
 * check db and isOpened first and return null or false when the database is not open.
 */
package ru.telrolio.core_lib.Parsers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import ru.telrolio.core_lib.Handlers.ResHandler;
import ru.telrolio.core_lib.Model.IdentityObject;

public class SqlLiteParser {
    private dbHelp dbHelper;
    private SQLiteDatabase db;
    /**
     * Set once in the constructor: true when getWritableDatabase returned a non-null handle, and
     * never changed afterwards.
     */
    private Boolean isOpened;
    public static int SQLITE_LIMIT_COMPOUND_SELECT = 490;

    public Boolean IsOpened() {
        return isOpened;
    }

    public SqlLiteParser(Context context) {
        dbHelper = new dbHelp(context);
        // Opens or creates the database file named by the local_db_name resource; the helper's
        // onCreate and onUpgrade are empty, so tables come only from CheckTable and CreateTable.
        db = dbHelper.getWritableDatabase();

        if (db != null)
            isOpened = true;
        else
            isOpened = false;
    }

    /**
     * Runs a raw query with ? placeholders bound from selectionArgs and copies each row into a
     * ContentValues keyed by column name, so the data outlives the closed cursor. Returns an empty
     * list when no rows match, and null when the database is not open or the query throws
     * SQLiteException or IllegalArgumentException.
     */
    public ArrayList<ContentValues> GetDataByScript(String QueryScript, String[] selectionArgs) {
        if ((db != null) && (isOpened)) {
            Cursor cursor = null;
            try {
                cursor = db.rawQuery(QueryScript, selectionArgs);

                ArrayList<ContentValues> result = new ArrayList<>();

                ContentValues cv;
                if (cursor.moveToFirst()) {
                    do {
                        cv = new ContentValues(cursor.getColumnCount());
                        for (int i = 0; i < cursor.getColumnCount(); i++)
                            switch (cursor.getType(i)) {
                                case Cursor.FIELD_TYPE_BLOB:
                                    cv.put(cursor.getColumnName(i), cursor.getBlob(i));
                                    break;
                                case Cursor.FIELD_TYPE_INTEGER:
                                    cv.put(cursor.getColumnName(i), cursor.getLong(i));
                                    break;
                                case Cursor.FIELD_TYPE_FLOAT:
                                    cv.put(cursor.getColumnName(i), cursor.getFloat(i));
                                    break;
                                case Cursor.FIELD_TYPE_STRING:
                                    cv.put(cursor.getColumnName(i), cursor.getString(i));
                                    break;
                                case Cursor.FIELD_TYPE_NULL:
                                    cv.putNull(cursor.getColumnName(i));
                                    break;
                            }
                        result.add(cv);
                    } while (cursor.moveToNext());
                }
                // The cursor is closed here on success and in the catch block on failure.
                cursor.close();
                return result;
            } catch (SQLiteException | IllegalArgumentException e) {
                if (cursor != null) cursor.close();
                return null;
            }
        }
        return null;
    }

    /**
     * Ensures TableName exists with at least the given columns, all typed text. An absent table is
     * created; for an existing one each missing field is added with ALTER TABLE, and a failed
     * ALTER is logged and skipped. Extra existing columns are kept. Returns false only when the
     * database is not open or the count query yields no row.
     */
    public Boolean CheckTable(String TableName, String... Fields) {
        if ((db != null) && (isOpened)) {
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[]{"table", TableName});

            if (cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                cursor.close();
                if (count == 0) {
                    CreateTable(TableName, Fields);
                } else {
                    // Queried only to read the column names; no row data is used.
                    cursor = db.query(TableName, null, null, null, null, null, null);
                    ArrayList<String> columnNames = new ArrayList<>(Arrays.asList(cursor.getColumnNames()));
                    cursor.close();

                    String CurrentField;
                    for (int i = 0, Fields_length = Fields.length; i < Fields_length; i++) {
                        CurrentField = Fields[i];
                        if (!columnNames.contains(CurrentField)) {
                            try {
                                db.execSQL("ALTER TABLE " + TableName + " ADD COLUMN " + CurrentField + " text;");
                            } catch (SQLiteException e) {
                                Log.e("SQLiteLog", e.toString());
                            }
                        }
                    }
                }
            } else {
                cursor.close();
                return false;
            }
            return true;
        } else
            return false;
    }

    /**
     * Drops any table of that name and recreates it with every field typed text, e.g. Fields
     * {"ID","name"} gives "create table T (ID text, name text);".
     */
    private void CreateTable(String TableName, String... Fields) {
        db.execSQL("DROP TABLE IF EXISTS " + TableName);

        String Query = "create table " + TableName + " (";
        for (int i = 0; i < Fields.length; i++) {
            if (i == Fields.length - 1)
                Query += Fields[i] + " text);";
            else
                Query += Fields[i] + " text, ";
        }

        db.execSQL(Query);
    }

    /**
     * Upsert: updates the rows matching whereClause and, when none changed, inserts cv as a new
     * row. Returns true whenever nothing throws; the row id returned by insert is not checked.
     */
    public boolean SaveObject(String tableName, ContentValues cv, String whereClause, String[] whereArgs) {
        int updCount = 0;
        try {
            updCount = db.update(tableName, cv, whereClause, whereArgs);
            if (updCount == 0) {
                db.insert(tableName, null, cv);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Update only; true when at least one row changed, false on zero rows or an exception.
     */
    public boolean UpdObject(String tableName, ContentValues cv, String whereClause, String[] whereArgs) {
        int updCount = 0;
        try {
            updCount = db.update(tableName, cv, whereClause, whereArgs);

            return updCount != 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Plain insert with no existence check; the result is always true.
     */
    public boolean SaveObject(String tableName, ContentValues cv) {
        db.insert(tableName, null, cv);
        return true;
    }

    /**
     * Executes a statement that returns no rows; exceptions from execSQL are not caught here.
     */
    public void Query(String script) {
        db.execSQL(script);
    }

    /**
     * Transaction calls pass straight to SQLiteDatabase: Begin must be paired with End, and
     * SetTransactionSuccessful called before End to commit, otherwise the work is rolled back.
     */
    public void BeginTransaction() {
        db.beginTransaction();
    }

    public void SetTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void EndTransaction() {
        db.endTransaction();
    }

    /**
     * Drops every table listed in sqlite_master and returns "delete " followed by each dropped
     * name and a space, e.g. "delete A B "; just "delete " when the database is not open or holds
     * no tables.
     */
    public String ClearCache() {
        String recs = "delete ";
        if ((db != null) && (isOpened)) {
            Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[]{"table"});
            if (cursor.moveToFirst())
                do {
                    recs += cursor.getString(0) + " ";
                    db.execSQL("DROP TABLE IF EXISTS " + cursor.getString(0) + " ;");
                } while (cursor.moveToNext());
            cursor.close();
        }
        return recs;
    }

    /**
     * Reflection variant: the table is named after the class's simple name, with one text column
     * per public field, inherited ones included. It only creates a missing table and, unlike the
     * string variant, never adds columns to an existing one.
     */
    public Boolean CheckTable(IdentityObject Obj) {
        String TableName = Obj.getClass().getSimpleName();
        if ((db != null) && (isOpened)) {
            String Query = "SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?";
            Cursor cursor = db.rawQuery(Query, new String[]{"table", TableName});

            if (cursor.moveToFirst()) {
                int count = cursor.getInt(0);
                cursor.close();
                if (count == 0) {
                    Query = "create table " + TableName + " (";

                    String CurName;
                    Field[] Fields = Obj.getClass().getFields();
                    for (Field Field : Fields) {
                        CurName = Field.getName();
                        // These two names are left out here and in SaveObject, so the columns
                        // match the ContentValues keys.
                        if (!CurName.equals("$change"))
                            if (!CurName.equals("serialVersionUID"))
                                Query += Field.getName() + " text, ";
                    }
                    // The trailing "bug text" column closes the list after the last ", " and keeps
                    // the statement valid even when the class has no public fields.
                    Query += "bug text);";
                    this.db.execSQL(Query);
                }
            } else {
                cursor.close();
                return false;
            }
            return true;
        } else
            return false;
    }

    /**
     * Stores every public field except the two excluded names as its toString text, and a null as
     * "", then updates the row whose ID matches getID() or inserts one when none matched. The
     * table must already exist; the result is always true.
     */
    public boolean SaveObject(IdentityObject Obj) {
        ContentValues cv = new ContentValues();
        Field[] Fields = Obj.getClass().getFields();

        String CurName;
        Object Value;
        for (Field CurrentField : Fields) {
            CurName = CurrentField.getName();
            if (!CurName.equals("$change"))
                if (!CurName.equals("serialVersionUID")) {
                    try {
                        Value = CurrentField.get(Obj);
                        if (Value != null)
                            cv.put(CurName, Value.toString());
                        else
                            cv.put(CurName, "");
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
        }
        // Matching on "ID = ?" needs an ID column, meaning the class has a public field named ID.
        int updCount = db.update(Obj.getClass().getSimpleName(), cv, "ID = ?", new String[]{Obj.getID()});
        if (updCount == 0) {
            db.insert(Obj.getClass().getSimpleName(), null, cv);
        }

        return true;
    }

    public boolean SaveData() {
        return true;
    }

    public void Drop(String TableName) {
        db.execSQL("DROP TABLE IF EXISTS " + TableName + " ;");
    }

    /**
     * An empty where clause adds no WHERE condition, so every row is deleted.
     */
    public void Del(String TableName) {
        db.delete(TableName, "", new String[]{});
    }

    public void Del(String TableName, String whereClause, String[] whereArgs) {
        db.delete(TableName, whereClause, whereArgs);
    }

    /**
     * Only the first element's class is checked with CheckTable, so all objects are expected to
     * share that class and table. An empty list returns true, and per-object SaveObject results
     * are ignored.
     */
    public boolean SaveData(ArrayList<IdentityObject> Objects) {
        if (Objects.isEmpty()) return true;

        if (CheckTable(Objects.get(0))) {
            for (IdentityObject Obj : Objects)
                SaveObject(Obj);

            return true;
        } else
            return false;
    }

    /**
     * Loads every row of the table named after the class's simple name into new instances built
     * with the no-argument constructor. Returns null when the class is not found or CheckTable
     * fails, and an empty list when the first instantiation fails. Columns are matched by exact
     * field name; fields with no column, or of a type other than String, int or double, keep their
     * default value.
     */
    public ArrayList<IdentityObject> LoadData(String ClassName) throws IllegalAccessException {
        ArrayList<IdentityObject> result = new ArrayList<>();

        Class cls = null;
        try {
            cls = Class.forName(ClassName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        Field[] Fields = cls.getFields();

        String FieldName;
        String FieldValue;
        String FieldType;
        int FieldIndex;
        Field CurrentField;

        IdentityObject newObj = null;
        try {
            // This first instance exists only so CheckTable can read its class and make sure the
            // table exists.
            newObj = (IdentityObject) cls.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
            return result;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return result;
        }
        if (!CheckTable(newObj)) {
            return null;
        }

        Cursor Data = db.query(cls.getSimpleName(), null, null, null, null, null, null, null);
        if (Data.moveToFirst()) {
            do {
                try {
                    newObj = (IdentityObject) cls.newInstance();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    Data.close();
                    return result;
                }
                for (Field field : Fields) {
                    CurrentField = field;
                    FieldName = CurrentField.getName();
                    FieldIndex = Data.getColumnIndex(FieldName);
                    if (FieldIndex >= 0) {
                        FieldValue = Data.getString(FieldIndex);
                        FieldType = CurrentField.getType().getSimpleName();

                        switch (FieldType) {
                            case ("String")  : CurrentField.set(newObj, Data.getString(FieldIndex)); break;
                            // Values were saved as text, so getInt and getDouble rely on SQLite's
                            // conversion; a null saved as "" reads back as 0.
                            case ("int")     : CurrentField.set(newObj, Data.getInt(FieldIndex));    break;
                            case ("double")  : CurrentField.set(newObj, Data.getDouble(FieldIndex)); break;
                        }

                    }
                }

                result.add(newObj);
            } while (Data.moveToNext());
        }
        Data.close();
        return result;
    }

    /**
     * Obj only supplies its fully qualified class name.
     */
    public ArrayList<IdentityObject> LoadData(IdentityObject Obj) throws IllegalAccessException {
        return LoadData(Obj.getClass().getName());
    }

    /**
     * Helper at schema version 1, with the database name looked up in a string resource through
     * ResHandler.
     */
    protected class dbHelp extends SQLiteOpenHelper {
        public dbHelp(Context context) {
            super(context, ResHandler.getString(context,"local_db_name"), null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
