package ru.telrolio.jkh_lib.Models;

import ru.telrolio.core_lib.Model.IdentityObject;
import ru.telrolio.core_lib.Store.StoreBase;

public class Settings extends IdentityObject {
    // An empty object until the first save, so settings can be added to it before any row exists.
    public String JsonParams = "{}";

    public Settings(){
    }

    public boolean SaveObject(){
        return StoreBase.SetObject(this.getClass(),this," 1=1 ", null);
    }

    public static Settings LoadObject(){
        return (Settings) StoreBase.GetObject(Settings.class," 1=1 ",null);
    }
}
