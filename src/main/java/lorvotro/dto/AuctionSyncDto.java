/*
 * Serializable holder for what one auction's later sync needs: an auth token, the bike id the
 * server gave back, and a latitude and longitude. Being Serializable is what lets ObjectSaveUtil
 * write it with an ObjectOutputStream and read it back with readObject.
 */
package lorvotro.dto;

import java.io.Serializable;

/**
 * What the sync of one auction needs later, kept in the auction's file by ObjectSaveUtil.
 */
public class AuctionSyncDto implements Serializable {

    private String authToken;
    /**
     * Integer rather than int, so it stays null until a server id has been set.
     */
    private Integer bikeIdFromServer;
    private double latitude;
    private double longitude;

    public String getAuthToken() {
        return authToken;
    }

    public void setAuthToken(String authToken) {
        this.authToken = authToken;
    }

    public Integer getBikeIdFromServer() {
        return bikeIdFromServer;
    }

    public void setBikeIdFromServer(Integer bikeIdFromServer) {
        this.bikeIdFromServer = bikeIdFromServer;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
}
