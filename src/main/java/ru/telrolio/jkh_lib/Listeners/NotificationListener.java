package ru.telrolio.jkh_lib.Listeners;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import ru.telrolio.core_lib.Model.KeyValue;

/**
 * Реализация взаимодействия с уведомлениями
 */
public interface NotificationListener {
    /**
     * Получить новый список уведомлений
     */
    void requestNotif(final FragmentActivity c);
    /**
     * Per-type results come back as KeyValue pairs, while newNotifCount returns a single int.
     */
    ArrayList<KeyValue> newCountByTypes();
    int newNotifCount();
    /**
     * Получить новые уведомления определенных типов
     *
     * @param types вид уведомлений
     */
    ArrayList<KeyValue> getNewNotif(String types);

    /**
     * Пометить уведомление как прочитанное
     *
     * @param notifId идешник нажатого уведомления
     */
    void sendNotifRead(final FragmentActivity c, String notifId);
}
