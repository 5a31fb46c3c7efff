/*
 * Stores one image string and its hash per plate id in the plateimages table through ORMLite.
 * setPlateImage looks up the row by plate id, then either inserts a new one or overwrites hash and
 * image on the existing one, so callers need not know whether the plate was seen before.
 */
package com.welreria.library.db;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class DAOPlateImage extends BaseDaoImpl<DBModelPlateImage, Integer> {

    public DAOPlateImage(ConnectionSource connectionSource, Class<DBModelPlateImage> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public DBModelPlateImage getByPlateId (String plateId) throws SQLException {
        QueryBuilder< DBModelPlateImage, Integer> queryBuilder = queryBuilder();
        Where< DBModelPlateImage, Integer> where = queryBuilder.where();
        SelectArg selectArg = new SelectArg();
        where.eq("plateId", selectArg);
        PreparedQuery<DBModelPlateImage> preparedQuery = queryBuilder.prepare();
        selectArg.setValue(plateId);
        List<DBModelPlateImage> data = query(preparedQuery);
        // When several rows share a plate id the first is returned; when none match, null.
        if (data!=null && data.size()>0) {
            return data.get(0);
        } else return null;
    }

    public void setPlateImage(String plateId, String imageHash, String image) throws SQLException {
        boolean isNew=false;
        DBModelPlateImage dbModelPlateImageage = getByPlateId(plateId);
        if (dbModelPlateImageage==null) {
            dbModelPlateImageage=new DBModelPlateImage(plateId, imageHash, image);
            isNew=true;
        } else {
            // Only hash and image change, while the stored id and creationDate stay, so the update
            // keeps the original creation time.
            dbModelPlateImageage.imageHash=imageHash;
            dbModelPlateImageage.image=image;
        }

        if (isNew) {
            create(dbModelPlateImageage);
        } else update(dbModelPlateImageage);
    }

}
