/*
 * Keeps the signed-in account and app settings in static fields. These are backed by the
 * preferences of the first activity that constructs the class and by a LoadDataModel row in the
 * StoreBase database. The constructor opens the preferences once and loads every field; it falls
 * back to the database row when no user name was stored. saveData writes the account fields and
 * the int and mail settings, while Pin, requirePIN, useFprint and needHelp are written only by
 * their own savers. Some savers also mirror the account fields to the database; others touch
 * preferences alone.
 */
package ru.telrolio.jkh_lib.System;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import ru.telrolio.core_lib.Store.StoreBase;

public class LocalDataManager {

    public static String accountId;
    public static String Password;
    public static String CompanyID;
    public static String userUuid;
    public static String User;
    /**
     * These initial values apply only until loadData runs, which uses its own defaults: null for
     * Pin and 10 for Rate_Us.
     */
    public static String Pin = "";
    public static boolean requirePIN;
    public static boolean needHelp = true;
    public static boolean useFprint;
    public static String Disabled_Activity = "";
    public static String sup_mail = "support@company.example";
    public static int vitrinaDntShowFavoritesUnauth;
    public static int enter_phone = -1;
    /**
     * Holds NM_AUTO, NM_LIGTH or NM_DARK; NightModeHelper treats any other value like NM_AUTO.
     */
    public static int nigtn_mode = 0;
    public final static int NM_AUTO = 0;
    public final static int NM_LIGTH = 1;
    public final static int NM_DARK = 2;
    public static int Rate_Us = -1;
    /**
     * Shared by every instance and static method. It is set by the first constructor call and not
     * replaced afterwards.
     */
    private static SharedPreferences savPref;
    /**
     * Checked only by saveData; the other savers test savPref alone.
     */
    private static boolean isOpened_;

    private static final String ST_ACCOUNT_ID = "ACCOUNT_ID";
    private static final String ST_PASSWORD = "PASSWORD";
    private static final String ST_COMPANYID = "COMPANYID";
    private static final String ST_USER = "USER";
    private static final String ST_RATE_US = "RATE_US";
    private static final String ST_ENTER_PHONE = "ENTER_PHONE";
    private static final String ST_NIGHT_MODE = "NIGHT_MODE";
    private static final String ST_PIN = "PIN";
    private static final String ST_REQUIRE_PIN = "REQUIRE_PIN";
    private static final String ST_NEED_HELP = "NEED_HELP";
    private static final String ST_USE_FP = "USE_FP";
    private static final String ST_ACC_UUID = "ACC_UUID";
    private static final String ST_DISABLED_ACTIVITY = "DISABLED_ACTIVITY";
    private static final String ST_SUP_MAIL = "SUP_MAIL";

    /**
     * getPreferences returns the calling activity's private preferences, so the first activity to
     * construct this decides the file used by every later call. The database fallback overwrites
     * the five account fields whenever preferences gave no non-empty user name.
     */
    public LocalDataManager(Activity ctx) {
        if (savPref == null)
            savPref = ctx.getPreferences(Context.MODE_PRIVATE);
        if (savPref != null) {
            isOpened_ = true;
            loadData();
        }
        else isOpened_ = false;
        if(User == null || User.equals(""))
            LoadFromDB();
    }

    /**
     * getInt throws ClassCastException when a key holds another type. In that case the int fields
     * fall back to the same defaults they get when nothing is stored: 10, -1 and 0.
     */
    public static void loadData() {
        if (savPref != null) {
            accountId = savPref.getString(ST_ACCOUNT_ID, null);
            Password = savPref.getString(ST_PASSWORD, null);
            userUuid = savPref.getString(ST_ACC_UUID, null);
            User = savPref.getString(ST_USER, null);
            CompanyID = savPref.getString(ST_COMPANYID, null);
            Pin = savPref.getString(ST_PIN, null);
            requirePIN = savPref.getBoolean(ST_REQUIRE_PIN, false);
            needHelp = savPref.getBoolean(ST_NEED_HELP, true);
            useFprint = savPref.getBoolean(ST_USE_FP, false);
            Disabled_Activity = savPref.getString(ST_DISABLED_ACTIVITY, null);
            sup_mail = savPref.getString(ST_SUP_MAIL, "support@company.example");
            try {
                Rate_Us = savPref.getInt(ST_RATE_US, 10);
            }
            catch (ClassCastException e){
                Rate_Us = 10;
            }
            try {
                enter_phone = savPref.getInt(ST_ENTER_PHONE, -1);
            }
            catch (ClassCastException e){
                enter_phone = -1;
            }
            try {
                nigtn_mode = savPref.getInt(ST_NIGHT_MODE, 0);
            }
            catch (ClassCastException e){
                nigtn_mode = 0;
            }
        }
    }

    /**
     * Does nothing until a constructor has opened the preferences. After apply, SaveToDB stores
     * the account fields, plus the first-start marker read back from preferences, as a
     * LoadDataModel row.
     */
    public static void saveData() {
        if (isOpened_ && savPref != null) {
            SharedPreferences.Editor sprefEditor = savPref.edit();
            if (sprefEditor != null) {
                sprefEditor.putString(ST_ACCOUNT_ID, accountId);
                sprefEditor.putString(ST_PASSWORD, Password);
                sprefEditor.putString(ST_ACC_UUID, userUuid);
                sprefEditor.putString(ST_COMPANYID, CompanyID);
                sprefEditor.putString(ST_USER, User);
                sprefEditor.putString(ST_DISABLED_ACTIVITY, Disabled_Activity);
                sprefEditor.putString(ST_SUP_MAIL, sup_mail);
                sprefEditor.putInt(ST_RATE_US, Rate_Us);
                sprefEditor.putInt(ST_ENTER_PHONE, enter_phone);
                sprefEditor.putInt(ST_NIGHT_MODE, nigtn_mode);
                sprefEditor.apply();

                SaveToDB();
            }
        }
    }

    /**
     * Clears the account fields, PIN and flags in both preferences and memory, then deletes the
     * database row. Rate_Us, enter_phone and nigtn_mode are kept. The stored PIN becomes an empty
     * string, while the Pin field becomes null.
     */
    public static void DeleteData() {
        if (savPref != null) {
            SharedPreferences.Editor sprefEditor = savPref.edit();
            if (sprefEditor != null) {
                sprefEditor.putString(ST_ACCOUNT_ID, null);
                sprefEditor.putString(ST_PASSWORD, null);
                sprefEditor.putString(ST_ACC_UUID, null);
                sprefEditor.putString(ST_COMPANYID, null);
                sprefEditor.putString(ST_USER, null);
                sprefEditor.putString(ST_PIN, "");
                sprefEditor.putBoolean(ST_REQUIRE_PIN, false);
                sprefEditor.putBoolean(ST_NEED_HELP, true);
                sprefEditor.putBoolean(ST_USE_FP, false);
                sprefEditor.putString(ST_DISABLED_ACTIVITY, null);
                sprefEditor.putString(ST_SUP_MAIL, "support@company.example");
                sprefEditor.apply();

                accountId = null;
                Password = null;
                userUuid = null;
                CompanyID = null;
                User = null;
                Pin = null;
                requirePIN = false;
                needHelp = true;
                useFprint = false;
                Disabled_Activity = null;
                sup_mail = "support@company.example";

                DelDB();
            }
        }
    }

    /**
     * Writes only the PIN key; nothing is mirrored to the database.
     */
    public static void PINSave() {
        if (savPref != null) {
            SharedPreferences.Editor sprefEditor = savPref.edit();
            sprefEditor.putString(ST_PIN, Pin);
            sprefEditor.apply();
        }
    }

    /**
     * Stores requirePIN and useFprint together in one edit.
     */
    public static void requirePINSave() {
        if (savPref != null) {
            SharedPreferences.Editor sprefEditor = savPref.edit();
            sprefEditor.putBoolean(ST_REQUIRE_PIN, requirePIN);
            sprefEditor.putBoolean(ST_USE_FP, useFprint);
            sprefEditor.apply();
        }
    }

    public static void requireNeedHelpSave() {
        if (savPref != null) {
            SharedPreferences.Editor sprefEditor = savPref.edit();
            sprefEditor.putBoolean(ST_NEED_HELP, needHelp);
            sprefEditor.apply();
        }
    }

    /**
     * Writes one key and then calls SaveToDB, which stores the account fields and marker but not
     * Rate_Us. enterPhoneSave, nightModeSave and configSave follow the same pattern.
     */
    public static void RateSave() {
        if (savPref != null) {
            SharedPreferences.Editor sprefEditor = savPref.edit();
            sprefEditor.putInt(ST_RATE_US, Rate_Us);
            sprefEditor.apply();

            SaveToDB();
        }
    }

    public static void enterPhoneSave() {
        if (savPref != null) {
            SharedPreferences.Editor sprefEditor = savPref.edit();
            sprefEditor.putInt(ST_ENTER_PHONE, enter_phone);
            sprefEditor.apply();

            SaveToDB();
        }
    }

    public static void nightModeSave() {
        if (savPref != null) {
            SharedPreferences.Editor sprefEditor = savPref.edit();
            sprefEditor.putInt(ST_NIGHT_MODE, nigtn_mode);
            sprefEditor.apply();

            SaveToDB();
        }
    }

    public static void configSave() {
        if (savPref != null) {
            SharedPreferences.Editor sprefEditor = savPref.edit();
            sprefEditor.putString(ST_SUP_MAIL, sup_mail);
            sprefEditor.apply();

            SaveToDB();
        }
    }

    /**
     * Updates preferences only; the database row gets the new userUuid on the next SaveToDB.
     */
    public static void AccUuidSave() {
        if (savPref != null) {
            SharedPreferences.Editor sprefEditor = savPref.edit();
            sprefEditor.putString(ST_ACC_UUID, userUuid);
            sprefEditor.apply();
        }
    }

    public static void DisabledActivitySave() {
        if (savPref != null) {
            SharedPreferences.Editor sprefEditor = savPref.edit();
            sprefEditor.putString(ST_DISABLED_ACTIVITY, Disabled_Activity);
            sprefEditor.apply();
        }
    }

    public static boolean isOpened() {
        return isOpened_;
    }

    /**
     * False when preferences are missing, or when they hold a user name while the User field is
     * null. True when no user was ever stored.
     */
    public static boolean isAccLoadedCorrect() {
        return savPref != null && (User != null || savPref.getString(ST_USER, null) == null);
    }

    /**
     * Copies the account fields from the row matched by the condition 1=1. It then puts that row's
     * emptyFS into preferences under a separate key, so SaveToDB can write it back.
     */
    public static void LoadFromDB() {
        LoadDataModel ld = (LoadDataModel) StoreBase.GetObject(LoadDataModel.class, " 1=1 ", null);
        accountId = ld.PersonalAccount;
        Password = ld.Password;
        userUuid = ld.Acc_Uuid;
        CompanyID = ld.CompanyID;
        User = ld.User;

        if(savPref != null) {
            SharedPreferences.Editor sprefEditor = savPref.edit();
            sprefEditor.putString("EMPTY_IF_FIRST_START_NEW_COMFORT", ld.emptyFS);
            sprefEditor.apply();
        }
    }

    /**
     * Each caller tests savPref for null first; this method relies on that when it reads the
     * marker.
     */
    private static void SaveToDB() {
        LoadDataModel ld = new LoadDataModel();
        ld.PersonalAccount = accountId;
        ld.Password = Password;
        ld.Acc_Uuid = userUuid;
        ld.CompanyID = CompanyID;
        ld.User = User;
        ld.emptyFS = savPref.getString("EMPTY_IF_FIRST_START_NEW_COMFORT", null);

        StoreBase.SetObject(ld.getClass(), ld, " 1=1 ", null);
    }

    /**
     * Uses the same 1=1 condition that reading and writing use.
     */
    private static void DelDB() {
        StoreBase.DelObject(LoadDataModel.class, " 1=1 ", null);
    }

    /**
     * Returns the MD5 digest of input's bytes in the default charset as 32 lowercase hex digits,
     * or an empty string if MD5 is unavailable. Each byte is masked with 0xFF, so byte -1 gives
     * ff, and a single digit such as a is padded to 0a.
     */
    public static String md5(String input) {
        String md5 = "";

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(input.getBytes());
            byte[] messageDigest = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte mMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & mMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            md5 = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }
}
