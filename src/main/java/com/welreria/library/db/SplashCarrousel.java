/*
 * Maps one row of the splashcarrousel table; SplashCarrouselDAO stores, reads and deletes rows by
 * language.
 */
package com.welreria.library.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORM class.
 */
@DatabaseTable(tableName = "splashcarrousel")
public class SplashCarrousel {

    /**
     * ORMLite uses this no-argument constructor when building rows from query results.
     */
    public SplashCarrousel(){}

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(canBeNull = false)
    public String language;

    @DatabaseField(canBeNull = false)
    public String title;

    @DatabaseField(canBeNull = false)
    public String text;

    @DatabaseField(canBeNull = false)
    public String url;

    @DatabaseField(canBeNull = true)
    public String bgColorUp;

    @DatabaseField(canBeNull = true)
    public String bgColorDown;

}
