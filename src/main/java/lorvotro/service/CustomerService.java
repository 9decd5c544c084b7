/*
 * Forwards customer create, read, update and delete calls to a CustomerDao built from the given
 * Context, and returns the dao's results unchanged. getByAuctionId finds a customer by auction id
 * rather than by customer id.
 */
package lorvotro.service;

import android.content.Context;

import lorvotro.dao.CustomerDao;
import lorvotro.db.Customer;

public class CustomerService {
    private CustomerDao customerDao;
    public CustomerService(Context context){
        customerDao = new CustomerDao(context);
    }

    public long insert(Customer customer){
        return customerDao.insert(customer);
    }
    public Customer[] getAll(){
        return customerDao.getAll();
    }
    public Customer get(long id){
        return customerDao.get(id);
    }
    public Customer getByAuctionId(long auctionId){
        return customerDao.getByAuctionId(auctionId);
    }

    public long numberOfRows(){
        return customerDao.numberOfRows();
    }

    public boolean isExists(long id){
        return customerDao.isExists(id);
    }

    public boolean update(Customer customer){
        return customerDao.update(customer);
    }

    public Integer delete(long id){
        return customerDao.delete(id);
    }
}
