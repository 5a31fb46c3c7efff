/*
 * ORMLite DAO for stand payments that reads every row, inserts one, or deletes one by its
 * generated id.
 */
package com.welreria.library.db;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.List;

public class StandPaymentDAO extends BaseDaoImpl<StandPayment, Integer> {

    public StandPaymentDAO(ConnectionSource connectionSource, Class<StandPayment> dataClass) throws SQLException {
        super(connectionSource, dataClass);
    }

    public List<StandPayment> getAllStandPayments() throws SQLException {
        return queryForAll();
    }

    public void setStandPayment(StandPayment object) throws SQLException {
        create(object);
    }

    public void deleteStandPayment(int id) throws SQLException {
        // An id with no matching row deletes nothing and raises no error.
        deleteById(id);
    }
}
