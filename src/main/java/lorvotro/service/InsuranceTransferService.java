/*
 * Forwards insurance transfer records, held as Insurance objects, to InsuranceTransferDao.
 * Separate setters store an InsuranceStatusDb state for the RC upload and for the
 * previous-insurance document, and filter passes a day count through to the dao.
 */
package lorvotro.service;

import android.content.Context;

import lorvotro.dao.InsuranceTransferDao;
import lorvotro.db.Insurance;
import lorvotro.enums.InsuranceStatusDb;

import java.util.ArrayList;

public class InsuranceTransferService {
    private InsuranceTransferDao insuranceTransferDao;

    public InsuranceTransferService(Context context) {
        insuranceTransferDao = new InsuranceTransferDao(context);
    }

    public boolean sync(Insurance insurance) {
        return insuranceTransferDao.add(insurance);
    }

    public Insurance get(long id) {
        return insuranceTransferDao.get(id);
    }

    public ArrayList<Insurance> getAll() {
        return insuranceTransferDao.getAll();
    }

    public void setRCUploadState(long id, InsuranceStatusDb state) {
        insuranceTransferDao.setRCStatus(id, state);
    }

    public void setPreviousInsuranceState(long id, InsuranceStatusDb state) {
        insuranceTransferDao.setPreviousInsuranceState(id, state);
    }

    public void filter(int days){
        insuranceTransferDao.filter(days);
    }
}
