package ru.telrolio.core_lib.Handlers;

import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

public class TextHandler {

    /**
     * Из "yyyy-MM-dd" сделать "август, 2020". Все буквы строчные.
     *
     * @param date - дата в виде "yyyy-MM-dd"
     */
    public static String StringDate2NameDate(String date){
        // The default locale is used for both parse and format. "LLLL" is the standalone month
        // name, e.g. "2020-08-15" → "август, 2020" in a Russian locale. Input that does not parse
        // yields "".
        SimpleDateFormat inputsdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        SimpleDateFormat outputsdf = new SimpleDateFormat("LLLL, yyyy", Locale.getDefault());
        String outString = "";

        // Вывод в виде "август, 2020"
        try {
            Date inDate = inputsdf.parse(date);
            outString = outputsdf.format(inDate);
            outString=outString.toLowerCase();
        }  catch (ParseException e) {e.printStackTrace();
        }

        return outString;
    }

    /**
     * Из Float сделать красивую строку 10 000,54
     *
     * @param num - число вида 10000.54
     */
    public static String MoneyToString(double num){
        // Two decimals with the default locale's grouping and decimal mark, e.g. 10000.54 → "10
        // 000,54" in a Russian locale.
        return String.format(Locale.getDefault(), "%,.2f", num);
    }

    /**
     * Из float и double делаем тупо тупо строку и убираем из неё по возможности .0
     *
     * @param number - любое число
     */
    public static String MoneyToStrTryTrimZ(double number){
        String Result = Double.toString(number).replace(",", ".");
        // Only a trailing ".0" occurs here, e.g. 12.0 → "12", while 12.5 stays "12.5".
        if(Result.endsWith(".0")){
            Result = Result.replace(".0", "");
        }
        return Result;
    }

    // Функция добавляет код +7 если номер телефона без него
    public static String PhonePlus7(String phone){
        // Length is judged on the digits left after dropping spaces, dashes and brackets. The
        // returned string keeps the original formatting.
        String phon = phone.replace(" ", "")
                .replace("-", "")
                .replace("(", "")
                .replace(")", "");

        // A number already starting with "+", or of any other length, is returned unchanged.
        if(!phon.startsWith("+")){
            if(phon.length() == 10){
                // e.g. "9123456789" → "+7 9123456789".
                phone = "+7 " + phone;
            } else
            if(phon.length() == 11 && (phon.startsWith("8") || phon.startsWith("7"))){
                // Drops the first character of the original string, so that character must be the
                // leading 8 or 7: "8 912 345-67-89" → "+7 912 345-67-89".
                phone = "+7" + phone.substring(1);
            }
            else if(phon.length() == 11){ // Если не начинается с 8 или 7, то, значит с какого-то другого региона и просто добавляем "+"
                phone = "+" + phone;
            }
        }

        return phone;
    }

    /**
     * Преобразует массив строк в одну строку с разделителем
     *
     * @param arr - массив строк
     * @param delimiter - разделитель
     */
    public static String Array2String(Collection<String> arr, String delimiter){
        StringBuilder string = new StringBuilder();
        int index = 0;
        for (String s : arr){
            string.append(s);
            // The delimiter goes between items only. An empty collection gives "".
            if(index < arr.size() - 1) string.append(delimiter);
            index += 1;
        }
        return string.toString();
    }

    /**
     * Преобразует массив строк в одну строку с разделителем
     *
     * @param arr - массив строк
     * @param delimiter - разделитель
     */
    public static String Array2String(String[] arr, String delimiter){
        StringBuilder string = new StringBuilder();
        boolean first = true;
        for (String s : arr){
            if (!first) {
                string.append(delimiter);
            } else {
                first = false;
            }
            string.append(s);
        }
        return string.toString();
    }

    /**
     * Добавляет слушатель, который выводит введённый номер телефона,
     * дополненный маской вида "(___)___-__-__", в отдельное поле.
     *
     * @param editText - Поле ввода в котором вводится номер телефона
     * @param phoneTextMask - Поле в котором выводится маска
     */
    public static void addPhoneNumberWatcher(EditText editText, TextView phoneTextMask){
        // The formatting watcher is registered first, so for each edit it is called before the
        // mask watcher below.
        editText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String addString =  "";
                String phone = "" + s.toString();
                if(!phone.equals("")){
                    String tempS;
                    if(phone.contains(" ")){ // Действует с помощью пробелов
                        // Text up to the first space is the country code. E.g. "+7 912 345"
                        // becomes "+7(912)345" against the mask "+7(___)___-__-__", and the mask
                        // tail from length 10, "-__-__", is appended.
                        int one = phone.indexOf(" "); // 1 пробел
                        int two = phone.indexOf(" ", one + 1); // 2 пробел
                        String sityCode = phone.substring(0, one);
                        tempS = sityCode + "(___)___-__-__";
                        if(two > 0){ // Если Есть 2 пробел
                            String temp = phone.substring(one + 1, two);
                            phone = phone.replace(" " + temp + " ", "("+temp+")");
                        } else if(!phone.contains("-")){ // Если нет 2 пробела, но при этом нет тире
                            phone = phone.replace(" ", "(");
                        } else {
                            tempS = "___ ___-__-__";
                        }
                    } else {
                        tempS = "___-__-__";
                    }

                    // The mask is padded by length alone, so the typed characters must line up
                    // with its positions.
                    if(phone.length() < tempS.length()){
                        addString = tempS.substring(phone.length());
                    }

                    phoneTextMask.setText(phone + addString);
                } else {
                    phoneTextMask.setText("");
                }
            }
        });
    }

    /**
     * Первая буква в предложении становится с большой буквы
     *
     * @param sText - текст
     */
    public static String Capitalize(String sText){

        // An empty string is returned as is. Only the first character is changed.
        if(sText.length()>0){
            String temp=sText.substring(0, 1);

            temp=temp.toUpperCase();

            temp+=sText.substring(1);

            return temp;
        }

        return sText;
    }

    /**
     * Возвращает md5-хеш строки в шестнадцатеричном виде
     *
     * @param s - строка
     */
    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // The bytes are taken in the platform default charset.
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // The mask drops the byte's sign extension. Without it a negative byte prints as
                // eight hex digits. The padding turns e.g. "a" into "0a", so the result is always
                // 32 characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Возвращает ключ для авторизации
     */
    public static String forAuth(){
        byte[] bytes = "AUTH_KEY_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);

        String s = new String(bytes, StandardCharsets.UTF_8);

        return s;
    }
}
