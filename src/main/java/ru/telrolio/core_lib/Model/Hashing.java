/*
 * Holds api, params and hash strings; neither constructor sets the inherited id, so equality stays
 * reference identity until setID is called.
 */
package ru.telrolio.core_lib.Model;

public class Hashing extends IdentityObject {
    public String api;
    public String params;
    public String hash;
    public Hashing(){
        super();
    }
    public Hashing(String api, String params, String hash){
        super();
        this.api = api;
        this.params = params;
        this.hash = hash;
    }
}
