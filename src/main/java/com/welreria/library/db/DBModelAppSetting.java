/*
 * Maps the appsettings table: a generated id plus a name and a value, neither allowed null. Both
 * are tagged FieldData(encrypt = true), an annotation kept at runtime on fields so code can read
 * the flag by reflection.
 */
package com.welreria.library.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@DatabaseTable(tableName = "appsettings")
public class DBModelAppSetting {

    @DatabaseField(generatedId = true) private int id;
    @FieldData(encrypt = true) @DatabaseField (canBeNull = false) public String name;
    @FieldData(encrypt = true) @DatabaseField (canBeNull = false) public String value;

    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface FieldData {
        boolean encrypt () default false;
    }

}
