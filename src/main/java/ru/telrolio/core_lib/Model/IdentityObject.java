/*
 * Base for the model classes: holds an id, a representation and a report period id, and compares
 * objects by that id. SetField and GetField map a reflected field to and from ContentValues and
 * strings by field name, converting by the field's declared type. Dates go through
 * GlobalParameter.sdf both ways, so a formatted value parses back; ArrayList and Bitmap fields are
 * never carried, being set to null on read and written as "".
 */
package ru.telrolio.core_lib.Model;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.util.ArrayList;

import ru.telrolio.core_lib.Store.GlobalParameter;

public abstract class IdentityObject {
    /**
     * Identity used by equals and hashCode; null until setID or one of the id constructors runs.
     */
    String innerId;
    String Representation;
    String ReportPeriodID;

    public IdentityObject() {

    }

    public IdentityObject(String Id, String Representation) {
        this.setID(Id);
        this.Representation = Representation;
    }
    public IdentityObject(String Id, String Representation,String ReportPeriodID) {
        this.setID(Id);
        this.Representation = Representation;
        this.ReportPeriodID = ReportPeriodID;
    }

    /**
     * Does nothing when values has no key with the field's name. Failures caught by the outer
     * handlers are printed and leave the field unchanged, for example an unparsable date string or
     * a null for a boolean field.
     */
    public void SetField(ContentValues values, Field field) {
        if (values.containsKey(field.getName())) {
            try {
                if (field.getType().equals(java.util.Date.class))
                    field.set(this,values.getAsString(field.getName()) == null ? null : GlobalParameter.sdf.parse(values.getAsString(field.getName())));
                else if (field.getType().equals(int.class) || field.getType().equals(Integer.class)) {
                    try {
                        // A value that cannot become an Integer arrives here as null; storing null
                        // into an int field throws, so 0 is stored instead.
                        field.set(this,values.getAsInteger(field.getName()));
                    } catch (IllegalArgumentException ex) {
                        field.set(this,0);
                    }
                } else if (field.getType().equals(double.class) || field.getType().equals(Double.class)) {
                    try {
                        field.set(this,values.getAsDouble(field.getName()));
                    } catch (IllegalArgumentException ex){
                        try{
                            // Falls back to a decimal comma: "3,5" is rejected as a double, then
                            // parsed as 3.5 after the replace; anything still unparsable gives
                            // 0.0.
                            field.set(this,Double.valueOf(values.getAsString(field.getName()).replace(",",".")));
                        }catch(Exception e){
                            field.set(this,0.0);
                        }
                    }
                } else if (field.getType().equals(boolean.class) || field.getType().equals(Boolean.class)) {
                    field.set(this,values.getAsBoolean(field.getName()));
                } else if (field.getType().equals(long.class)) {
                    try {
                        field.set(this,values.getAsLong(field.getName()));
                    } catch (IllegalArgumentException ex) {
                        field.set(this,0);
                    }
                } else if (field.getType().equals(ArrayList.class)) {
                    field.set(this,null);
                } else if (field.getType().equals(Bitmap.class)) {
                    field.set(this,null);
                } else if (field.getType().equals(Uri.class)) {
                    try{
                        // A missing or null value throws on toString, which leaves the field null.
                        field.set(this,Uri.parse(values.get(field.getName()).toString()));
                    }catch (Exception e){
                        field.set(this,null);
                    }
                } else {
                    // Raw copy; a value whose type does not match the field throws
                    // IllegalArgumentException, which is printed and leaves the field unchanged.
                    field.set(this,values.get(field.getName()));
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Null fields, lists and bitmaps all give "", so an empty result cannot tell them apart; an
     * access failure also gives "".
     */
    public String GetField(Field field) {
        try {
            if (field.get(this) == null)
                return "";
            if (field.getType().equals(java.util.Date.class)) {
                return GlobalParameter.sdf.format(field.get(this));
            } else if (field.getType().equals(ArrayList.class)) {
                return "";
            } else if (field.getType().equals(Bitmap.class)) {
                return "";
            } else
                return field.get(this).toString();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return "";
    }

    public void setID(String id) {
        innerId = id;
    }

    public String getID() {
        return innerId;
    }

    public String getRepresentation() {
        return Representation;
    }

    public String CompareId() {
        return getID();
    }

    @Override
    public boolean equals(Object object) {
        if (object instanceof IdentityObject) {
            try {
                String id = ((IdentityObject)object).getID();
                return getID().equals(id);
            } catch (Exception ex){
                return super.equals(object);
            }
        }
        return super.equals(object);
    }

    @Override
    public int hashCode() {
        String id = getID();
        return id == null ? super.hashCode() : id.hashCode();
    }

}
