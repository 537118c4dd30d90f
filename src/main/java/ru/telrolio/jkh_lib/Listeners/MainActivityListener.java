package ru.telrolio.jkh_lib.Listeners;

import android.content.Intent;

/**
 * Интерфейс содержащий методы которые вызывает {@link ru.telrolio.jkh_lib.Main.Main.MainActivity}
 */
public interface MainActivityListener {
    /**
     * Открытие push-уведомления
     *
     * @param i Интент с параметрами уведомления
     */
    void openPush(Intent i);

    /**
     * Запуск активити личного кабинета
     */
    void openUserInerface();

    /**
     * Has no documentation and no arguments; it takes and returns nothing.
     */
    void notifsUpd();

    /**
     * Получение фрагмента с уведомлениями
     *
     * @return фрагмент с уведомлениями
     */
    NotificationListener getNotifFragment();

    /**
     * Получение количества новых уведомлений
     */
    void getNotif();
}
