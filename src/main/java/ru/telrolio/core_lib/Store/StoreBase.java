package ru.telrolio.core_lib.Store;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;

import ru.telrolio.core_lib.Model.IdentityObject;
import ru.telrolio.core_lib.Parsers.SqlLiteParser;

public class StoreBase {

    protected SqlLiteParser DBhelper;

    public StoreBase() {
        // The helper is captured once here. The static methods read GlobalParameter.LocalDBHelper
        // on each call instead.
        DBhelper = GlobalParameter.LocalDBHelper;
    }

    /**
     * Очистить кеш
     */
    public String ClearCache() {
        return DBhelper.ClearCache();
    }

    /**
     * Получить список сущностей из бд
     *
     * @param cls    класс сущности
     * @param where  дополнитеьная фильтрация
     * @param params парметры фильтра
     * @return возвращает список сущностей
     */
    public static ArrayList<ContentValues> GetList(Class cls, String where, String[] params) {
        ArrayList<ContentValues> result = null;
        try {
            // The filter is placed into the SQL as is, so it must be a valid condition and cannot
            // be empty. Only params are passed separately.
            String SQL = "SELECT * FROM " + cls.getSimpleName() + " WHERE " + where + " ";
            if (GlobalParameter.LocalDBHelper != null) {
                // The result stays null when there is no helper or a NullPointerException is
                // caught.
                result = GlobalParameter.LocalDBHelper.GetDataByScript(SQL, params);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Получить список сущностей из бд
     *
     * @param cls    класс сущности
     * @param where  дополнитеьная фильтрация
     * @param params парметры фильтра
     * @return возвращает список сущностей
     */
    public static ArrayList<IdentityObject> GetObjectList(Class cls, String where, String[] params) {
        ArrayList<ContentValues> data = GetList(cls, where, params);
        ArrayList<IdentityObject> result = new ArrayList<>();

        // A missing result becomes an empty list, so callers never receive null.
        if (data == null) {
            return result;
        }

        for (ContentValues item : data) {
            try {
                // The new instance is added first and then filled in place through the last list
                // element.
                result.add((IdentityObject) cls.newInstance());

                Field[] fields = cls.getDeclaredFields();
                if (cls.getSuperclass() != IdentityObject.class)
                    fields = cls.getFields();

                for (Field obj : fields) {
                    if (obj.isSynthetic()) continue;
                    result.get(result.size() - 1).SetField(item, obj);
                }
            } catch (InstantiationException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Получить отдельную сущность с null в случае отсутствия записи в бд
     *
     * @param cls    класс сущности
     * @param where  дополнитеьная фильтрация
     * @param params парметры фильтра
     * @return возвращает сущность или null, если записей не найдено
     */
    public static IdentityObject GetObjectNull(Class cls, String where, String[] params) {
        // Returns only the first matching row, and null when nothing matches.
        ArrayList<IdentityObject> data = GetObjectList(cls, where, params);
        if (data.size() > 0) {
            return data.get(0);
        } else {
            return null;
        }
    }

    /**
     * Получить отдельную сущность
     *
     * @param cls    класс сущности
     * @param where  дополнитеьная фильтрация
     * @param params парметры фильтра
     * @return возвращает сущность
     */
    public static IdentityObject GetObject(Class cls, String where, String[] params) {
        ArrayList<IdentityObject> data = GetObjectList(cls, where, params);
        try {
            // Returns the first row, or a new default instance when nothing matches. It returns
            // null only if that instance cannot be created.
            return (IdentityObject) (data.size() > 0 ? data.get(0) : cls.newInstance());
        } catch (IllegalAccessException | InstantiationException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Сохранение списка сущностей в бд
     *
     * @param cls  класс сущности
     * @param list список сущностей
     * @return возвращает результат операции
     */
    public static boolean SetList(Class cls, ArrayList<? extends IdentityObject> list) {
        // The " 1=1 " filter matches every row, so this replaces the whole table with the list.
        return SetList(cls, list, " 1=1 ", null);
    }

    public static void SetListAsync(Class cls, ArrayList<? extends IdentityObject> list, String where, String[] params) {
        // The save runs on the main thread after 10 ms, and its result is discarded.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                SetList(cls, list, where, params);
            }
        }, 10);
    }

    /**
     * Сохранение списка сущностей в бд
     *
     * @param cls    класс сущности
     * @param list   список сущностей
     * @param where  дополнитеьная фльтрация удалениия
     * @param params парметры фильтра удаления
     * @return возвращает результат операции
     */
    public static boolean SetList(Class cls, ArrayList<? extends IdentityObject> list, String where, String[] params) {
        // An empty list does not insert anything. It deletes the rows that match the filter and
        // returns the delete result.
        if (list.size() == 0) {
            //Если список новых данных пустой, то стереть данные из бд
            return DelObject(cls, where, params);
        }
        if (GlobalParameter.LocalDBHelper == null) {
            return false;
        }
        boolean result = true;
        // Columns come from declared fields when the direct superclass is IdentityObject,
        // otherwise from public fields, which include inherited ones. Reading in GetObjectList
        // picks fields the same way.
        Field[] fields = cls.getDeclaredFields();
        String fieldsName = "(";
        if (cls.getSuperclass() != IdentityObject.class)
            fields = cls.getFields();
        ArrayList<String> t = new ArrayList<>();
        for (int s = 0; s < fields.length; s++) {
            if (fields[s].isSynthetic()) {
                continue;
            }
            t.add(fields[s].getName());
            fieldsName += fields[s].getName() + ", ";
        }
        if (fields.length > 0) {
            // Drops the trailing ", ", so "(id, name, " becomes "(id, name) ".
            fieldsName = fieldsName.substring(0, fieldsName.length() - 2);
            fieldsName += ") ";
        }
        if (GlobalParameter.LocalDBHelper.CheckTable(cls.getSimpleName(), t.toArray(new String[0]))) {
            int r = 0;
            ArrayList<StringBuilder> sql = new ArrayList<>();
            StringBuilder sqlString = new StringBuilder();

            // The delete and the inserts share one transaction, so a failing batch keeps the old
            // rows.
            GlobalParameter.LocalDBHelper.BeginTransaction();
            try {
                for (IdentityObject item : list) {
                    // A zero counter starts a new INSERT statement in its own builder, so each
                    // batch runs as a separate query.
                    if (r == 0) {
                        sql.add(new StringBuilder());
                        sqlString = sql.get(sql.size() - 1);
                        sqlString.append("INSERT INTO ").append(cls.getSimpleName()).append(" ").append(fieldsName);
                    } else {
                        //UNIONS - SQL объединяет 2 запроса в 1 операцию если стоит "ALL". Иначе это - "UNION" - удаляет дубли
                        sqlString.append(" UNION ALL ");
                    }
                    r++;
                    sqlString.append(" SELECT ");
                    // This walks the same array as the column list and skips the same synthetic
                    // fields, so each SELECT lists its values in column order.
                    for (int s = 0; s < fields.length; s++) {
                        if (fields[s].isSynthetic()) {
                            continue;
                        }
                        // Every value is written as a quoted text literal, with single quotes
                        // doubled, so O'Neil becomes 'O''Neil'.
                        sqlString.append("'").append(item.GetField(fields[s]).replace("'", "''")).append("'");
                        sqlString.append(" AS ").append(fields[s].getName());

                        if (s == fields.length - 1) {
                            sqlString.append(" \n");
                        } else {
                            sqlString.append(", ");
                        }
                    }
                    if (sqlString.charAt(sqlString.length() - 2) == ',') {
                        sqlString.setLength(sqlString.length() - 2);
                    }

                    //Ограничение количества SELECT в одном составном запросе
                    if (r >= SqlLiteParser.SQLITE_LIMIT_COMPOUND_SELECT) {
                        r = 0;
                        sqlString.append(";");
                    }
                }

                //Удалить информацию со старого состояния
                GlobalParameter.LocalDBHelper.Del(cls.getSimpleName(), where, params);

                //Выполнение каждой цепочки запросов по отдельности
                for (StringBuilder str : sql) {
                    GlobalParameter.LocalDBHelper.Query(str.toString());
                }
                GlobalParameter.LocalDBHelper.SetTransactionSuccessful();
            } catch (RuntimeException e) {
                e.printStackTrace();
                result = false;
            } finally {
                GlobalParameter.LocalDBHelper.EndTransaction();
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Сохранение сущности
     *
     * @param cls       класс сущности
     * @param obj       сохраняемая сущность
     * @param where     дополнитеьная фильтрация
     * @param whereArgs парметры фильтра
     * @return результат сохранения
     */
    public static boolean SetObject(Class cls, IdentityObject obj, String where, String[] whereArgs) {
        if (GlobalParameter.LocalDBHelper == null) {
            return false;
        }
        boolean result = true;
        try {
            // Unlike SetList, this always uses declared fields, whatever the superclass.
            Field[] intrfaces = cls.getDeclaredFields();
            ArrayList<String> t = new ArrayList<>();
            for (int s = 0; s < intrfaces.length; s++) {
                if (intrfaces[s].isSynthetic()) {
                    continue;
                }
                t.add(intrfaces[s].getName());
            }
            // If CheckTable returns false, nothing is saved and the method returns false.
            if (GlobalParameter.LocalDBHelper.CheckTable(cls.getSimpleName(), t.toArray(new String[0]))) {
                ContentValues values = new ContentValues();
                for (int s = 0; s < intrfaces.length; s++) {
                    String key = intrfaces[s].getName();
                    if (intrfaces[s].isSynthetic()) {
                        continue;
                    }
                    String val = obj.GetField(intrfaces[s]);
                    values.put(key, val);
                }
                result = GlobalParameter.LocalDBHelper.SaveObject(cls.getSimpleName(), values, where, whereArgs);
            } else {
                result = false;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Обновление данных сущности в БД
     *
     * @param cls       класс сущности
     * @param obj       обновлеемая сущности
     * @param where     дополнитеьная фильтрация
     * @param whereArgs парметры фильтра
     * @return результат обновления
     */
    public static boolean UpdObject(Class cls, IdentityObject obj, String where, String[] whereArgs) {
        if (GlobalParameter.LocalDBHelper == null) {
            return false;
        }
        boolean result = true;
        try {
            Field[] intrfaces = cls.getDeclaredFields();
            ArrayList<String> t = new ArrayList<>();
            for (int s = 0; s < intrfaces.length; s++) {
                if (intrfaces[s].isSynthetic()) {
                    continue;
                }
                t.add(intrfaces[s].getName());
            }
            if (GlobalParameter.LocalDBHelper.CheckTable(cls.getSimpleName(), t.toArray(new String[0]))) {
                ContentValues values = new ContentValues();
                for (int s = 0; s < intrfaces.length; s++) {
                    String key = intrfaces[s].getName();
                    if (intrfaces[s].isSynthetic()) {
                        continue;
                    }
                    String val = obj.GetField(intrfaces[s]);
                    values.put(key, val);
                }
                result = GlobalParameter.LocalDBHelper.UpdObject(cls.getSimpleName(), values, where, whereArgs);
            } else {
                result = false;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Удаление сущности
     *
     * @param cls       Класс сущности
     * @param where     дополнитеьная фильтрация
     * @param whereArgs парметры фильтра
     * @return результат удаления
     */
    public static boolean DelObject(Class cls, String where, String[] whereArgs) {
        if (GlobalParameter.LocalDBHelper == null) {
            return false;
        }
        boolean result = true;
        try {
            Field[] intrfaces = cls.getDeclaredFields();
            ArrayList<String> t = new ArrayList<>();
            for (int s = 0; s < intrfaces.length; s++) {
                if (intrfaces[s].isSynthetic()) {
                    continue;
                }
                t.add(intrfaces[s].getName());
            }
            // Rows are deleted only when CheckTable accepts the table and field names. Otherwise
            // the method returns false.
            if (GlobalParameter.LocalDBHelper.CheckTable(cls.getSimpleName(), t.toArray(new String[0]))) {
                GlobalParameter.LocalDBHelper.Del(cls.getSimpleName(), where, whereArgs);
            } else {
                result = false;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }
}
