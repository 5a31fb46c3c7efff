/*
 * Maps the plateimages table of plate id, image hash and image string, all non-null, with a
 * generated id. creationDate is set to the current time whenever an object is built. ORMLite
 * builds loaded rows through the no-arg constructor, and the stored date then replaces that value.
 */
package com.welreria.library.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

@DatabaseTable(tableName = "plateimages")
public class DBModelPlateImage {

    @DatabaseField(generatedId = true) public int id;
    @DatabaseField (canBeNull = false) public DateTime creationDate=DateTime.now();
    @DatabaseField (canBeNull = false) public String plateId;
    @DatabaseField (canBeNull = false) public String imageHash;
    @DatabaseField (canBeNull = false) public String image;

    public DBModelPlateImage () {
    }

    public DBModelPlateImage (String plateId, String imageHash, String image) {
        this.plateId=plateId;
        this.imageHash=imageHash;
        this.image=image;
    }

}
