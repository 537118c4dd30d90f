package ru.telrolio.core_lib.Handlers;

import android.content.Context;

/**
 * Содержит методы для определения id в ресурсах программно
 */
public class ResHandler {

    /**
     * Возвращает String по его названию в strings.xml
     * Если нет id, вернется "".
     *
     * @param Ctx - Контекст
     * @param StrKey - Название String
     */
    public static String getString (Context Ctx, String StrKey){
        try {
            // getIdentifier gives 0 for an unknown name. getString(0) then throws, and "" is
            // returned.
            return Ctx.getString(Ctx.getResources().getIdentifier(StrKey , "string", Ctx.getPackageName()));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Возвращает id layout
     *
     * @param Ctx - Контекст
     * @param LayoutKey - Название Layout
     */
    public static int getLayoutId (Context Ctx, String LayoutKey){
        // Like every id getter here, this returns 0 when the name is unknown, and 0 is never a
        // valid resource id. The lookup is by name at runtime in this app's package, so a renamed
        // resource fails only here and not at build time.
        return Ctx.getResources().getIdentifier(LayoutKey , "layout", Ctx.getPackageName());
    }

    /**
     * Возвращает id Элемента в интерфейсе
     *
     * @param Ctx - Контекст
     * @param src - Название Элемента
     */
    public static int getId (Context Ctx, String src){
        return Ctx.getResources().getIdentifier(src , "id", Ctx.getPackageName());
    }

    /**
     * Возвращает id drawable
     *
     * @param Ctx - Контекст
     * @param src - Название drawable
     */
    public static int getDrawableId (Context Ctx, String src){
        return Ctx.getResources().getIdentifier(src , "drawable", Ctx.getPackageName());
    }

    /**
     * Возвращает id цвета
     *
     * @param context - Контекст
     * @param src - Название цвета
     */
    public static int getColorId(Context context, String src){
        return context.getResources().getIdentifier(src, "color", context.getPackageName());
    }

    /**
     * Возвращает id темы
     *
     * @param context - Контекст
     * @param src - Название темы
     */
    public static int getStyleId(Context context, String src) {
        return context.getResources().getIdentifier(src, "style", context.getPackageName());
    }

    /**
     * Возвращает id меню
     *
     * @param context - Контекст
     * @param src - Название меню
     */
    public static int getMenuId(Context context, String src) {
        return context.getResources().getIdentifier(src, "menu", context.getPackageName());
    }

    /**
     * Возвращает id буливной переменной
     *
     * @param context - Контекст
     * @param src - Название переменной
     */
    public static int getBoolId(Context context, String src){
        return  context.getResources().getIdentifier(src, "bool", context.getPackageName());
    }

    /**
     * Возвращает буливную переменную при помощи id
     *
     * @param context - Контекст
     * @param src - Название переменной
     */
    public static boolean getBool(Context context, String src){
        try{
            // An unknown name gives id 0, which throws and yields false, so false also means
            // "missing".
            return  context.getResources().getBoolean(getBoolId(context, src));
        } catch (Exception e){
            return false;
        }
    }
}
