/*
 * Plain holder of raw bytes with a type and MPname; unlike the model classes it extends nothing
 * and has no id, so equality is by reference.
 */
package ru.telrolio.core_lib.Model;

public class File2Send{
    public byte[] bytes;
    public String type;
    public String MPname;
    public File2Send(){}
    public File2Send(byte[] bytes, String type){
        this.bytes = bytes;
        this.type = type;
    }
    public File2Send(byte[] bytes, String type,String MPname){
        this.bytes = bytes;
        this.type = type;
        this.MPname = MPname;
    }
}
