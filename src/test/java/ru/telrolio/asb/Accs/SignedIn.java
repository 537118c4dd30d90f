package ru.telrolio.asb.Accs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;

import ru.telrolio.asb.Backend;
import ru.telrolio.core_lib.Parsers.SqlLiteParser;
import ru.telrolio.core_lib.Store.GlobalParameter;
import ru.telrolio.core_lib.Store.StoreBase;
import ru.telrolio.jkh_lib.Main.Main.MainData;
import ru.telrolio.jkh_lib.Models.Account;
import ru.telrolio.jkh_lib.System.ActivitySubjectArea;
import ru.telrolio.jkh_lib.System.LocalDataManager;
import stubserver.StubServer;

/** Test glue that LinkedAccountsTest still uses: the seeded user signed in, and the accounts that the main screen caches. */
public final class SignedIn {
    private SignedIn() {
    }

    /**
     * Backend.start(), again for a moment while the previous test's server port is still taken
     * (its connections closing).
     */
    public static StubServer start() throws Exception {
        for (int i = 0; ; i++) {
            try {
                return Backend.start();
            } catch (BindException e) {
                if (i == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** A fresh local database and the seeded user signed in with this current account. */
    public static void as(String accountId) throws Exception {
        Backend.resetLogin();
        GlobalParameter.LocalDBHelper = new SqlLiteParser(RuntimeEnvironment.getApplication());
        new LocalDataManager(Robolectric.buildActivity(Activity.class).get());
        LocalDataManager.User = Backend.LOGIN;
        LocalDataManager.Password = Backend.PASSWORD;
        LocalDataManager.userUuid = Backend.UUID;
        LocalDataManager.accountId = accountId;
    }

    public static ArrayList<Account> accounts() {
        ArrayList<Account> out = new ArrayList<>();
        for (Object o : StoreBase.GetObjectList(Account.class, " user=? ", new String[]{Backend.LOGIN}))
            out.add((Account) o);
        return out;
    }

    /** user/accounts, then account/info for each, through the app's MainData. */
    public static void cacheAccounts(int count) throws Exception {
        ActivitySubjectArea host = Robolectric.buildActivity(ActivitySubjectArea.class).setup().get();
        MainData.getAccounts(null, host, new ArrayList<>());
        Backend.waitFor(() -> accounts().size() == count && accounts().stream().allMatch(a -> a.Address != null));
        settle();
    }

    /** Runs what the app stores with a delay (StoreBase.SetListAsync). */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
}
