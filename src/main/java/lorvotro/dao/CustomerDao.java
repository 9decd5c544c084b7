/*
 * Manages rows of the Customer table: inserting and updating them from Customer objects, loading
 * them singly, by auction id or all at once, and counting, testing and deleting them by id. insert
 * and update both go through convertToContentValues, and the three row-loading methods go through
 * convertToObj. The write mapping never includes id, so keys are left to the database on insert
 * and are never changed on update.
 */
package lorvotro.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import lorvotro.db.Customer;
import lorvotro.db.DataBaseHelper;

public class CustomerDao {
	
	private DataBaseHelper dbHelper;
	
	public CustomerDao(Context context) {
		dbHelper = DataBaseHelper.getHelper(context);
	}
	
	public long insert(Customer customer) {
		//Gets the data repository in write mode
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// Create a new map of values, where column names are the keys
		ContentValues contentValues = convertToContentValues(customer);
		
		// Insert the new row, returning the primary key value of the new row
		long id = db.insert("Customer", null, contentValues);
		// Returns the new row's id as given by db.insert, which Android reports as -1 when the row
		// could not be inserted.
		return id;
	}
	
	public Customer[] getAll() {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		String query = "SELECT * FROM Customer";
        Cursor cursor = db.rawQuery(query, null);
        
        Customer[] customerArray = new Customer[cursor.getCount()];
        int i = 0;
        cursor.moveToFirst();
        while(!cursor.isAfterLast()) {
        	customerArray[i] = convertToObj(cursor);
        	i++;
        	cursor.moveToNext();
        }
		cursor.close();
		return customerArray;
	}
	
	public Customer get(long id) {
		// Stays null and is returned as such when no row has this id.
		Customer customer = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		String query = "SELECT * FROM Customer WHERE id=" + id;
        Cursor cursor = db.rawQuery(query, null);
        if(cursor != null && cursor.getCount() > 0) {
        	cursor.moveToFirst();
        	customer = convertToObj(cursor);
        }
		cursor.close();
		return customer;
	}
	
	public Customer getByAuctionId(long auctionId) {
		Customer customer = null;
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		// If several customers share an auction id, the first row returned is used.
		String query = "SELECT * FROM Customer WHERE auctionId=" + auctionId;
        Cursor cursor = db.rawQuery(query, null);
        if(cursor != null && cursor.getCount() > 0) {
        	cursor.moveToFirst();
        	customer = convertToObj(cursor);
        }
		cursor.close();
		return customer;
	}
	
	public long numberOfRows(){
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        long numRows = DatabaseUtils.queryNumEntries(db, "Customer");
        return numRows;
    }
	
	public boolean isExists(Long id) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        long count = DatabaseUtils.queryNumEntries(db, "Customer", 
        		"id=?", 
        		new String[] { id.toString() });
        return count > 0;
	}

	
	/**
	 * Overwrites name, mobile number, completion flag and auction id of the row whose id equals
	 * customer.getId(); true is returned whatever number of rows matched.
	 */
	public boolean update(Customer customer) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		ContentValues contentValues = convertToContentValues(customer);
		db.update("Customer", contentValues, 
				"id=?", 
				new String[]{Long.toString(customer.getId())});
		return true;
	}
	
	public Integer delete(long id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Returns the number of rows removed, 0 when the id is absent.
		return db.delete("Customer", 
				"id=?", 
				new String[]{Long.toString(id)});
	}
	
	/**
	 * Column positions assume the order id, name, mobileNumber, isCompleted, auctionId;
	 * isCompleted is true only when stored as 1.
	 */
	private Customer convertToObj(Cursor cursor) {
		Customer customer = new Customer();
		customer.setId(cursor.getLong(0));
		customer.setName(cursor.getString(1));
		customer.setMobileNumber(cursor.getLong(2));
		customer.setCompleted(cursor.getInt(3) == 1? true: false);
		customer.setAuctionId(cursor.getLong(4));
		return customer;
	}
	
	private ContentValues convertToContentValues(Customer customer) {
		ContentValues contentValues = new ContentValues();
		contentValues.put("name", customer.getName());
		contentValues.put("mobileNumber", customer.getMobileNumber());
		contentValues.put("isCompleted", customer.isCompleted());
		contentValues.put("auctionId", customer.getAuctionId());
		return contentValues;
	}

}
