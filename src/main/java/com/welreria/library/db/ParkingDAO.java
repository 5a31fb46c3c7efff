package com.welreria.library.db;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ParkingDAO extends BaseDaoImpl<Parking, Integer> {
	
	public ParkingDAO(ConnectionSource connectionSource, Class<Parking> simpleDataClass) throws SQLException {
		super(connectionSource,simpleDataClass);
	}

	/**
	 * Returns the first row matching both plate and zoneId, or null when none matches or the query
	 * throws. No order is set, so with several matches the one returned is not defined.
	 */
	public Parking getByPlate(String plate, String zoneId) {
		// you could query for things by your query builder by getting the
		// QueryBuilder object for this object
		QueryBuilder<Parking, Integer> qb = queryBuilder();

		// get the WHERE object to build our query
		Where<Parking, Integer> where = qb.where();

		// plate and zone must both match
		SelectArg plateSelectArg = new SelectArg();
		SelectArg zoneIdSelectArg = new SelectArg();
		
		try {

			where.eq("plate", plateSelectArg);
			where.and();
			where.eq("zoneId", zoneIdSelectArg);

			// prepare our SQL statement
			PreparedQuery<Parking> preparedQuery = qb.prepare();
			
			// Values are bound after prepare. SelectArg passes them as statement parameters, not
			// as text in the SQL.
			plateSelectArg.setValue(plate);
			zoneIdSelectArg.setValue(zoneId);

			List<Parking> query = query(preparedQuery);
			if(query!=null && query.size()>0){
				return query.get(0);
			}
		} catch (SQLException e) {
		}

		return null;
	}

	/**
	 * Returns every row, or null if the query throws.
	 */
	public List<Parking> getAll() {
		// you could query for things by your query builder by getting the
		// QueryBuilder object for this object
		QueryBuilder<Parking, Integer> qb = queryBuilder();
		List<Parking> results = null;
		try {
			// prepare our SQL statement
			PreparedQuery<Parking> preparedQuery = qb.prepare();

			results = query(preparedQuery);

		} catch (SQLException e) {
		}
		return results;
	}
	
	/**
	 * Rows for user and cityId, ascending by endDate. Any exception yields an empty list, so this
	 * never returns null.
	 */
	public List<Parking> getOrderedByEndDate(String user, String cityId) {
		// you could query for things by your query builder by getting the
		// QueryBuilder object for this object
		QueryBuilder<Parking, Integer> qb = queryBuilder();
		
		qb.orderBy("endDate", true);

		// get the WHERE object to build our query
		Where<Parking, Integer> where = qb.where();

		// user and city must both match
		SelectArg userSelectArg = new SelectArg();
		SelectArg cityIdSelectArg = new SelectArg();
		
		try {

			where.eq("user", userSelectArg);
			where.and();
			where.eq("cityId", cityIdSelectArg);
			
			// prepare our SQL statement
			PreparedQuery<Parking> preparedQuery = qb.prepare();

			userSelectArg.setValue(user);
			cityIdSelectArg.setValue(cityId);
			
			return query(preparedQuery);

		} catch (Exception e) {
		}

		return new ArrayList<Parking>();
	}

	/**
	 * Removes every row from parkings. SQL errors propagate to the caller.
	 */
	public void  deleteAll() throws SQLException {
		DeleteBuilder<Parking, Integer> db = this.deleteBuilder();
		PreparedDelete<Parking> preparedDelete = db.prepare();
		delete(preparedDelete); 
	}
	

}
