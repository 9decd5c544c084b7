/*
 * Forwards insurance record storage and status updates to InsuranceDao. The three setters store an
 * InsuranceStatusDb state for the RC, ID1 and ID2 documents of one insurance id. filter passes a
 * day count through to the dao.
 */
package lorvotro.service;

import android.content.Context;

import lorvotro.dao.InsuranceDao;
import lorvotro.db.Insurance;
import lorvotro.enums.InsuranceStatusDb;

import java.util.ArrayList;

public class InsuranceService {
    private InsuranceDao insuranceDao;

    public InsuranceService(Context context){
        insuranceDao = new InsuranceDao(context);
    }

    public boolean sync(Insurance insurance){
        return insuranceDao.add(insurance);
    }

    public Insurance get(long id){
        return insuranceDao.get(id);
    }

    public ArrayList<Insurance> getAll(){
        return insuranceDao.getAll();
    }

    public void setRCUploadStatus(long id, InsuranceStatusDb state){
        insuranceDao.setRCStatus(id, state);
    }

    public void setID1Status(long id, InsuranceStatusDb state){
        insuranceDao.setID1Status(id, state);
    }
    public void setID2Status(long id, InsuranceStatusDb state){
        insuranceDao.setID2Status(id, state);
    }

    public void filter(int days){
        insuranceDao.filter(days);
    }
}
