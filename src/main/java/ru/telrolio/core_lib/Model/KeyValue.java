/*
 * Name and value pair with an optional KeyType; it carries no id unless setID is called.
 */
package ru.telrolio.core_lib.Model;

public class KeyValue extends IdentityObject {
    public String Name;
    public String Value;
    public String KeyType;

    public KeyValue() {

    }

    public KeyValue(String Name, String Value) {
        this.Name = Name;
        this.Value = Value;
    }

    public KeyValue(String Name, String Value, String KeyType) {
        this.Name = Name;
        this.Value = Value;
        this.KeyType = KeyType;
    }

    /**
     * String conversion shows Value, which is still null after the no-argument constructor.
     */
    @Override
    public String toString() {
        return Value;
    }
}
