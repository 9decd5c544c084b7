/*
 * Links a bike to one certification param and, optionally, to the option chosen for it.
 * DamagedPartsActivity reads these rows through BikeCertificationParamService.
 */
package lorvotro.db;

/**
 * Plain holder for one row of the BikeCertificationParam table.
 */
public class BikeCertificationParam {

    private long bikeId;
    private long id;
    /**
     * Boxed so it can be null when no option is set. DamagedPartsActivity compares it with equals
     * rather than ==.
     */
    private Long optionId;
    private long paramId;

    public long getBikeId() {
        return bikeId;
    }

    public void setBikeId(long bikeId) {
        this.bikeId = bikeId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Long getOptionId() {
        return optionId;
    }

    public void setOptionId(Long optionId) {
        this.optionId = optionId;
    }

    public long getParamId() {
        return paramId;
    }

    public void setParamId(long paramId) {
        this.paramId = paramId;
    }
}
