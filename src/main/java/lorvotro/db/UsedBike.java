/*
 * Carries one used bike's details for an auction, as a plain bean with no validation: model and
 * variant ids, year, km run, owners, price and document statuses.
 */
package lorvotro.db;

import java.math.BigDecimal;

/**
 * Plain holder for one row of the UsedBike table.
 */
public class UsedBike {

    private boolean completed;
    private long auctionId;
    private boolean bankNocStatus;
    private boolean hypothecationStatus;
    private long id;
    private boolean insuranceStatus;
    /**
     * An int with no range check; negative values are not rejected here.
     */
    private int kmRun;
    /**
     * Both model and variant ids are kept, and nothing here checks that the variant belongs to the
     * model.
     */
    private long modelId;
    /**
     * Zero until set, so an unset count cannot be told apart from a bike with no owners.
     */
    private int numOfOwners;
    /**
     * BigDecimal keeps decimal amounts exact, unlike double. It is null until setPrice is called,
     * while the primitive fields default to 0 or false.
     */
    private BigDecimal price;
    /**
     * Held as free text, while the other document statuses are booleans.
     */
    private String rcStatus;
    /**
     * Stored as given; no format is checked.
     */
    private String regNum;
    private long variantId;
    private int year;

    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public long getAuctionId() {
        return auctionId;
    }

    public void setAuctionId(long auctionId) {
        this.auctionId = auctionId;
    }

    public boolean getBankNocStatus() {
        return bankNocStatus;
    }

    public void setBankNocStatus(boolean bankNocStatus) {
        this.bankNocStatus = bankNocStatus;
    }

    public boolean getHypothecationStatus() {
        return hypothecationStatus;
    }

    public void setHypothecationStatus(boolean hypothecationStatus) {
        this.hypothecationStatus = hypothecationStatus;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean getInsuranceStatus() {
        return insuranceStatus;
    }

    public void setInsuranceStatus(boolean insuranceStatus) {
        this.insuranceStatus = insuranceStatus;
    }

    public int getKmRun() {
        return kmRun;
    }

    public void setKmRun(int kmRun) {
        this.kmRun = kmRun;
    }

    public long getModelId() {
        return modelId;
    }

    public void setModelId(long modelId) {
        this.modelId = modelId;
    }

    public int getNumOfOwners() {
        return numOfOwners;
    }

    public void setNumOfOwners(int numOfOwners) {
        this.numOfOwners = numOfOwners;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public String getRcStatus() {
        return rcStatus;
    }

    public void setRcStatus(String rcStatus) {
        this.rcStatus = rcStatus;
    }

    public String getRegNum() {
        return regNum;
    }

    public void setRegNum(String regNum) {
        this.regNum = regNum;
    }

    public long getVariantId() {
        return variantId;
    }

    public void setVariantId(long variantId) {
        this.variantId = variantId;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }
}
