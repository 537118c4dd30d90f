package ru.telrolio.core_lib.ViewModel;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

import ru.telrolio.core_lib.Handlers.ResHandler;
import ru.telrolio.core_lib.Listners.AnimateOnScroll;
import ru.telrolio.core_lib.Model.KeyValue;
import ru.telrolio.core_lib.R;
import ru.telrolio.core_lib.Services.SendDeferredQueryService;
import ru.telrolio.core_lib.Store.GlobalParameter;
import ru.telrolio.core_lib.Store.JsonStore;
import ru.telrolio.core_lib.Store.StoreBase;

/**
 * Базовая Activity, на основе которой должны создаваться все Activity
 */
public class ActivityBase extends AppCompatActivity {
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Must be set before requesting CALL_PHONE, because the permission result reads its data.
     */
    public Intent actionCallIntent; //Интент вызова звонка

    /**
     * Non-static, so each instance is bound to an enclosing ActivityBase.
     */
    public class InnerVeriablesBase
    {   //переменные сохраняемые при пересоздании Activity
        public JsonStore Json;
    }

    Handler handlerNetworkStat = new Handler(Looper.getMainLooper());
    /**
     * Reschedules itself every 10000 ms (10 s). Errors from SetNetworkStat are swallowed so one
     * failure does not end the polling loop.
     */
    Runnable runnableNetworkStat = new Runnable() {
        @Override
        public void run() {
            try {
                SetNetworkStat();
            }
            catch (Exception ex) {
            }
            IsNetStatHandle = handlerNetworkStat.postDelayed(runnableNetworkStat, 10000);
        }
    };
    /**
     * True while a callback is queued. It guards onResume against starting a second parallel
     * polling loop.
     */
    boolean IsNetStatHandle = false;

    public Typeface DinDisplayPro_Bold,DinDisplayPro_Reg;
    protected Typeface DinDisplayPro_XThin;

    public InnerVeriablesBase IV;

    /**
     * флаг того что данные запрашиваем при swipe
     */
    public boolean IsOnSwipe = false;

    /**
     * Объект для анимации скрывающегося заголовка
     */
    protected AnimateOnScroll AnimateOnScrollListener = null;

    /**
     * хранилище данных
     */
    protected StoreBase Store;

    //region Константы
    protected static final int TAKE_PHOTO_CODE = 0;
    /**
     * Запрос открытия проводника для выбора картинки
     */
    protected static final int TAKE_PIC_FROM_GALLERY_CODE = 1;
    /**
     * Запрос открытия активити услуг
     */
    protected static final int SERV_ACTIVITY_CODE = 3;
    /**
     * Запрос открытия Safe-Pay
     */
    public static final int PAY_ACTIVITY_CODE = 2;
    /**
     * Запрос открытия активити реквизитов
     */
    public static final int REQ_ACTIVITY_CODE = 4;
    /**
     * Запрос открытия активити  плательщика-реквизитов
     */
    public static final int REQPPR_ACTIVITY_CODE = 5;
    /**
     * Запрос открытия Google Pay
     */
    public static final int GOOGLEPAY_ACTIVITY_CODE = 6;
    /**
     * Код ответа при успешном выполнении действия на активити
     */
    public static final int ACT_RESULT_CODE_SUCCESS = 222;
    /**
     * Константа запроса разрешения для записи во внешнюю память
     */
    public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Константа запроса разрешения для звонка
     */
    public static final int MY_PERMISSIONS_REQUEST_CALL_PHONE = 2;
    /**
     * Константа запроса разрешения на камеру
     */
    public static final int MY_PERMISSIONS_REQUEST_CAMERA = 3;
    /**
     * Константа запроса разрешения на местоположение
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 4;
    /**
     * Константа запроса разрешения на звонок по SIP
     */
    public static final int MY_PERMISSIONS_REQUEST_SIP = 5;
    /**
     * Константа запроса разрешения на запись звука для голосового ввода
     */
    public static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 6;
    //endregion

    //region Переменные для работы с камерой
    protected Uri outputFileUri; //Путь к файлу с картинкой
    //endregion

    public ActivityBase()
    {

    }

    /**
     * The context argument is ignored.
     */
    public ActivityBase(Context context)
    {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Typefaces are loaded here, so subclasses must call super.onCreate before setContentView,
        // or overrideFonts sees null fields.
        DinDisplayPro_Bold = Typeface.createFromAsset(getAssets(), "PFDinDisplayPro-Bold_cut.otf");
        DinDisplayPro_Reg = Typeface.createFromAsset(getAssets(), "PFDinDisplayPro-Reg_cut.otf");
        DinDisplayPro_XThin = Typeface.createFromAsset(getAssets(), "PFDinDisplayPro-XThin_cut.otf");

    }

    //Метод расчета высоты строки статуса
    public int getStatusBarHeight() {
        int result = 0;
        // getIdentifier returns 0 when the resource is absent.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        else
            result = 25;  //если ресурс не найден - используем значение по умолчанию
        return result;
    }

    /**
     * Переназначаем стандартный setContentView: после установки макета настраиваем анимацию, шрифты и ActionBar
     * @param layoutResID    ID-шник макета страницы
     */
    @Override
    public void setContentView(int layoutResID)
    {
        // Order matters: the scroll listener must exist before setFonts, because
        // addAnimateOnScroll attaches nothing while AnimateOnScrollListener is null.
        super.setContentView(layoutResID);
        setViewForScrollAnimate();
        setFonts(null);
        setCustomActionBar();

    }

    protected void setCustomActionBar()
    {

    }

    /**
     * Добавляет в список на добавление к отслеживанию AnimateOnScroll список элементов
     * @return список элементов или null
     */
    public ArrayList<View> getViewForScrollAnimate()
    {
        // Returning null or an empty list disables the scroll animation.
        return null;
    }

    //gets
    /**
     * Публичный вызов загрузки данных страницы
     */
    public void PublicRefresh()
    {
        Refresh();
    }

    /**
     * Метод загрузки данных
     * @return возвращает статко выполнения загрузки
     */
    public Boolean LoadData()
    {
        // Local data loads first, then the server load. Only the local result is returned; the
        // server result is discarded.
        Boolean out=LoadDataLocal();
        LoadDataServ();
        return out;
    }

    /**
     * Метод загрузки данных из локальной БД
     * @return возвращает статко выполнения загрузки
     */
    public Boolean LoadDataLocal()
    {
        return false;
    }

    /**
     * Метод загрузки данных с сервера
     * @return возвращает статко выполнения загрузки
     */
    public Boolean LoadDataServ()
    {
        return false;
    }

    /**
     * Загрузка данных с сервера при swipe (на время загрузки взводится флаг IsOnSwipe)
     * @return возвращает статко выполнения загрузки
     */
    public Boolean LoadDataServ_OnSwipe()
    {
        // The flag is set only for the synchronous part of LoadDataServ. If that method starts
        // async work, the flag is already false when the work finishes. If it throws, the flag
        // stays true.
        IsOnSwipe = true;
        boolean out = LoadDataServ();
        IsOnSwipe = false;
        return out;
    }
    //gets

    protected Boolean IsCValAvailable(ContentValues values, String key)
    {
        return GlobalParameter.IsCValAvailable(values, key);
    }

    //sets
    /**
     * Устанока фонтов на текст/форму
     * @param new_view    - передаем форму для выставления шрифтов, передаем null если для всей формы нужно менять установку шрифтов
     */
    public void setFonts(View new_view){
        try {
            ViewGroup vg_src=null;
            if(new_view==null)
            {
                // The content frame's first child is the root of the layout set by setContentView.
                // NullPointerException, for example before any layout is set, is ignored. A root
                // that is not a ViewGroup throws ClassCastException, which is not caught.
                vg_src = (ViewGroup) findViewById(android.R.id.content);
                new_view = (ViewGroup) vg_src.getChildAt(0);
            }
            overrideFonts(new_view);
            addAnimateOnScroll(new_view);
        }
        catch(NullPointerException ignore)
        {

        }
    }

    //sets

    /**
     * Перегружаем метод для возможности добавления/перезаполнения список на добавление к отслеживанию AnimateOnScroll
     */
    public void setAnimateOnScroll(View new_view)
    {
        // Same as setFonts without font changes; use it to attach the scroll listener to views
        // added later.
        try {
            ViewGroup vg_src=null;
            if(new_view==null)
            {
                vg_src = (ViewGroup) findViewById(android.R.id.content);
                new_view = (ViewGroup) vg_src.getChildAt(0);
            }
            addAnimateOnScroll(new_view);
        }
        catch(NullPointerException ignore)
        {

        }
    }

    /**
     * Конвертация значений для px/dp
     * @param float_dpi
     * @return
     */
    public int toPixels(float float_dpi) {
        // The fraction is truncated. Example: 3 dp at density 1.33 is 3.99 px, returned as 3; 16
        // dp at 2.0 is 32.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, float_dpi, getResources().getDisplayMetrics());
        return (int) px;
    }

    //region Методы для работы со сводками

    /**
     * Переопределяем отображение заголовка
     * @param Title
     */
    public void SetTitle(String Title)
    {
        return;
    }

    //endregion

    /**
     * Вынесено из overrideFonts для возможности добавлять в условие дополнительные элементы перехвата событий View
     * @param v
     */
    private void addAnimateOnScroll(View v)
    {
        try {
            // ListView is tested before ViewGroup because it is one. Its rows are not traversed,
            // and any existing touch listener on it is replaced.
            if (v instanceof ListView) {
                if(AnimateOnScrollListener!=null)
                    ((ListView) v).setOnTouchListener(AnimateOnScrollListener);
            } else if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    addAnimateOnScroll(child);
                }
            }
        }
        catch (Exception ex)
        {
        }
    }

    public void setViewForScrollAnimate()
    {
        ArrayList<View> out = this.getViewForScrollAnimate();
        // Null or empty lists keep the previous listener, which may still be null.
        if(out!=null)
            if(out.size()>0)
                AnimateOnScrollListener = new AnimateOnScroll(out);
    }

    /**
     * Функция перекодировки шрифтов
     * @param v - View для переакодировки шрифтов
     */
    private void overrideFonts(View v) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideFonts(child);
                }

            } else if (v instanceof TextView) {
                Typeface yourTypeface=DinDisplayPro_Reg;

                // Untagged views and views with unknown tags get the regular face. Button and
                // EditText are TextViews and are changed as well.
                switch (v.getTag()==null?"":v.getTag().toString())
                {
                    case "DinDisplayPro_Bold":
                        yourTypeface=DinDisplayPro_Bold;
                        break;
                    case "DinDisplayPro_Reg":
                        yourTypeface=DinDisplayPro_Reg;
                        break;
                    case "DinDisplayPro_XThin":
                        yourTypeface=DinDisplayPro_XThin;
                        break;
                    default:
                        yourTypeface=DinDisplayPro_Reg;
                        break;
                }
                ((TextView) v).setTypeface(yourTypeface);


            }
        }catch (Exception ignore)
        {

        }

    }

    public void onFingerAuthSucceeded()
    {

    }

    //region Общие методы работы с фоткой
    //работа с камерой
    protected void getPictureFromCamera() {

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            Log.d("myAppName", "permission:CAMERA: NOT granted!");
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.CAMERA},
                    MY_PERMISSIONS_REQUEST_CAMERA);
        } else {
            // permission is granted and now can proceed
            startCameraIntent();
        }


    }

    protected void startCameraIntent() {
        CreateOutputFileURI();

        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            //файл передаем камере через FileProvider
            String authority = ResHandler.getString(this, "generic_file_prov");
            // The authority is the package name plus a resource suffix and must match a
            // FileProvider declared for the app. A file outside its configured paths makes
            // getUriForFile throw, which ends in the toast.
            Uri fileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + authority, new File(outputFileUri.getPath()));
            // Lets the camera app write into our private file through the content URI.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            this.startActivityForResult(intent, TAKE_PHOTO_CODE);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Не удалось вызвать камеру", Toast.LENGTH_SHORT).show();
        }

    }

    public void CreateOutputFileURI()  //Формируем путь к файлу picture.jpeg в папке файлов приложения
    {
        // The URI is built once per activity and reused, so every photo and every OpenBitmap
        // overwrites the same picture.jpeg.
        if(outputFileUri==null) {
            String appDataPath = this.getFilesDir().getPath() + "/";
            File newFile = new File(appDataPath); //папка файлов приложения
            newFile.mkdirs();

            String outputFileURI = appDataPath + "picture.jpeg"; //Файл picture.jpeg в папке файлов приложения
            outputFileUri = Uri.fromFile(new File(outputFileURI));  //Конвертируем к URL
        }
    }

    public void OpenBitmap(Bitmap bitmap) //При помощи буфера создаем файл и открываем его сторонним приложением
    {
        FileOutputStream outStream = null;
        CreateOutputFileURI();

        try
        {
            outStream = new FileOutputStream(outputFileUri.getPath());
            // Write errors are only logged; the viewer step below still runs on whatever file
            // exists.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            try
            {
                if (outStream != null)
                    outStream.close();
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }

        try{
            Intent intent = new Intent(Intent.ACTION_VIEW);

            //файл отдаем через FileProvider
            String authority = ResHandler.getString(this, "generic_file_prov");
            Uri fileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + authority, new File(outputFileUri.getPath()));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(fileUri, "image/*");
            startActivity(intent);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this, "Не получилось открыть файл", Toast.LENGTH_SHORT).show();
        }
    }

    public void OpenFile(String MimeType,String FileName){
        try{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri fileUri = Uri.parse(FileName);
            //не content-ссылку отдаем через FileProvider
            if(fileUri==null||fileUri.getScheme()==null|| !fileUri.getScheme().equals("content")) {
                String authority = ResHandler.getString(this, "generic_file_prov");
                fileUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + authority, new File(FileName));
            }
            intent.setDataAndType(fileUri, MimeType.startsWith("image")?"image/*":MimeType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try{
                startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
                //пробуем определить тип по расширению файла
                String extension = MimeTypeMap.getFileExtensionFromUrl(FileName);
                String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                if (mimetype == null)
                    mimetype = "*/*";
                intent.setDataAndType(fileUri, mimetype);
                startActivity(intent);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(this, "Не получилось открыть файл", Toast.LENGTH_SHORT).show();
        }
    }



    //region Особые обработки CORE
    public void NeedNewVersion()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Версия Вашего мобильного приложения устарела. Обновите приложение");
        builder.setPositiveButton("Обновить", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                final String appName =getPackageName();//your application package name
                try {
                    // Tries the store app's market: scheme first and falls back to the web page if
                    // no app handles it. Either way all activities of the task are then closed.
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + appName)));
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id="
                                    + appName)));
                }
                finishAffinity();
            }
        });
        builder.setNegativeButton("Выход", (dialog, which) ->
                {
                    finishAffinity();
                }
        );
        // Not cancelable, so the user must choose update or exit.
        builder.setCancelable(false);
        builder.show();

    }

    public void NeedNewVersionSoft(final DialogInterface.OnClickListener cancel_choise)
    {   //предлагаем обновиться, но позволяем пытаться продолжить работу в тоже время
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Вышла новая версия Вашего мобильного приложения. Рекомендуем обновить.");
        builder.setPositiveButton("Обновить", (dialog, id) -> {
            final String appName =getPackageName();//your application package name
            try {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + appName)));
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id="
                                + appName)));
            }
            finishAffinity();
        });
        builder.setNegativeButton("Отмена", cancel_choise);
        builder.setCancelable(true);
        // Back press or an outside tap is routed to the same callback with a null dialog and which
        // = 0, so cancel_choise must be non-null and must accept a null dialog.
        builder.setOnCancelListener(dialog -> cancel_choise.onClick(null,0));
        builder.show();

    }
    //endregion

    //region Страницыные методы работы
    /**
     * после гет запроса сервера обрабатываем json'ом и меняем данными форму
     */
    public void HTTPPostProcessing(JSONObject json, String JsonString, String requestKey)
    {

    }

    /**
     * Вызываем базовый метод обработки результата запроса к серверу - задачи по обработке ошибке соединения
     * @param StatusCode - код ошибки полученной
     */
    public void HTTPIOError(JsonStore.ServerAnswerStat StatusCode)
    {

    }

    /**
     * Вызываем для выстроения параметров для GET запроса
     * @param Params - возвращаемый список ключ-значение
     */
    public void HTTPParamsProcessing(ArrayList<KeyValue> Params)
    {

    }

    /**
     * глобальный метод обновления данных на странице
     */
    protected void Refresh()
    {

    }

    /**
     * Точка переопределения для запуска отложенного запроса к серверу
     */
    public void StartDifferQueryServ()
    {
        startService(new Intent(this, SendDeferredQueryService.class));
    }

    /**
     * Сохранение данных на странице в базе данных и проверка на обязательность в зависимости от условия
     * @return - возвращает true если сохранено, false - если нет и если не все заполнено
     */
    public Boolean SaveDataLocal()
    {
        return false;
    }

    /**
     * Сохранение данных на странице в базе данных и проверка на обязательность в зависимости от условия
     * @param CallingButton - передаем нажатую кнопку
     */
    public Boolean SaveDataLocal(String CallingButton)
    {
        return SaveDataLocal();
    }

    public void PreSaving(String CallingButton)
    { //перегрузка для возможности выполнения перед фактическим сохранением чего-либо

    }

    public void PostSaving(String CallingButton)
    { //перегрузка для возможности выполнения после успешного сохранения чего-либо

    }

    public void SetNetworkStat()
    {

    }

    public class SaveLocalTask extends AsyncTask<String, Integer, Boolean> { //асинхронное локальное сохранение данных страницы

        @Override
        protected Boolean doInBackground(String... CallingButton) {
            Boolean Result=false;
            // This runs on a pool thread, so PreSaving and PostSaving overrides must not touch
            // views. PostSaving runs only when the save returned true.
            if(CallingButton.length>0) PreSaving(CallingButton[0]);
            Result = SaveDataLocal(CallingButton[0]);
            if(Result&&CallingButton.length>0) PostSaving(CallingButton[0]);
            return Result;
        }
    }

    protected void setBackBtnVis(Button button)
    {

        // VISIBLE is a static View constant read through the instance.
        button.setVisibility(button.VISIBLE);

    }

    public void SaveDataLocalAsync(String CallingButton)
    {
        // THREAD_POOL_EXECUTOR runs tasks in parallel, so two quick calls can save at the same
        // time.
        new SaveLocalTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, CallingButton);
    }
    //endregion

    /**
     * Обработчик нажатия на "стандартные" ABBar-кнопки (иконки) (не добавленные с помощью addButton, addViewBtn)
     * @param view - текущая и передается "контекстом"
     */
    public void onABButtonClick(View view)
    {
    }

    /**
     * Обработчик нажатия иконке "глобуса" ака выбора языка
     * @param view - текущая и передается "контекстом"
     */
    public void onGlobeClick(View view)
    {
    }
    
    public void onTitleClick(View view)
    {
    }

    public void setABButton(Bitmap bitmap)
    {
    }

    public void unsetABButton()
    {
    }

    //region работа с разрешениями
    //работа с разрешениями
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes not listed here (location, SIP, audio) get no action; subclasses handle them by
        // overriding.
        switch (requestCode) {
            // A granted storage permission continues straight to the camera intent.
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startCameraIntent();
                } else {
                    Toast.makeText(this,getText(R.string.permissions_storage_deny), Toast.LENGTH_SHORT).show();

                }
                return;
            }
            case MY_PERMISSIONS_REQUEST_CALL_PHONE:
            {
                // When permission is denied, or no call intent is stored, ACTION_DIAL is used. It
                // needs no permission and only opens the dialer with the stored number, if any.
                if(!(grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) || actionCallIntent==null)
                {
                    Intent actionCallIntent_tmp = new Intent(Intent.ACTION_DIAL);
                    actionCallIntent_tmp.setData(actionCallIntent==null?null:actionCallIntent.getData());
                    startActivity(actionCallIntent_tmp);
                }
                else startActivity(actionCallIntent);
                return;
            }
            case MY_PERMISSIONS_REQUEST_CAMERA: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Re-enters getPictureFromCamera, which checks permission again before
                    // starting the camera.
                    getPictureFromCamera();
                } else {
                    Toast.makeText(this,getText(R.string.permissions_camera_deny), Toast.LENGTH_SHORT).show();

                }
                return;
            }
        }
    }
    //endregion

    /**
     * Переопредедяемый метод сохранения конфигурации
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Handed back to the next instance on configuration change and read in SetInnerVeriables.
        return IV;

    }



    protected void Binding()
    {

    }

    //gets

    /**
     * Помимо возврата данных при повторном создании Activity также и восстанавливаем данные во всех проперти
     */
    public void SetInnerVeriables()
    {//передаем InnerVeriables после onStart с помощью getLastCustomNonConfigurationInstance в протект переменную
        IV = (InnerVeriablesBase) getLastCustomNonConfigurationInstance();
        // Qualified inner-class creation; this activity becomes the enclosing instance.
        if(IV==null) IV = new ru.telrolio.core_lib.ViewModel.ActivityBase.InnerVeriablesBase();
        if(IV.Json==null) IV.Json=new JsonStore(this);
        // A Json request still running from the previous instance is rebound to this activity, so
        // its result reaches the recreated screen.
        if(IV.Json.AsyncRun)
            IV.Json.setNewActivity(this);
    }

    /**
     * The parameter IV shadows the field, so the field is not assigned here and the caller must
     * store the returned value. On first creation InnerVeriables_new is used; on recreation the
     * retained one is kept.
     */
    public InnerVeriablesBase SetInnerVeriables(InnerVeriablesBase IV,InnerVeriablesBase InnerVeriables_new)
    {//Сеттим в InnerVeriables в наследнике базовый с подчиненными проперти-классами - установка сделана в отдельном методе (проще контролировать)
        if(IV == null) IV = InnerVeriables_new;
        if(IV.Json==null) IV.Json=new JsonStore(this);
        if(IV.Json.AsyncRun)
            IV.Json.setNewActivity(this);
        //после проверок возвращаем "правильный" (при повторном создании старый, а при первом новый)
        return IV;
    }

    //sets
    //endregion

    public void onBackClick(View view) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Runs on every resume so subclasses can redraw the title; their errors are ignored.
            SetTitle(null);
        } catch (Exception ignore) {
        }
        // Polling starts at once and keeps running through onPause; only onStop removes it.
        if(!IsNetStatHandle)
            IsNetStatHandle = handlerNetworkStat.post(runnableNetworkStat);
    }

    @Override
    protected void onStop() {
        super.onStop();

        if(IsNetStatHandle) {
            // Both the runnable and this call run on the main looper, so removal cannot interleave
            // with run() re-posting itself.
            handlerNetworkStat.removeCallbacks(runnableNetworkStat);
            IsNetStatHandle=false;
        }
    }

    //гасим клавиатуру при паузе переходе
    @Override
    protected void onPause() {
        try {
            // The keyboard is hidden before super.onPause while the window token is still valid.
            // Failures are only logged.
            View view = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            if (view != null) {
                InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                im.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

}
