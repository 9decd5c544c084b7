package lorvotro.singleton;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Constants {

    /**
     * The server's URLs that take values.
     */
    public static class Url {

        public static String getCitiesUrl(long stateId) {
            return "http://bikedealer.example:8080/states/" + stateId + "/cities";
        }

        public static String getChangePasswordUrl(long userId) {
            return "http://lorvotro.example:8080/users/" + userId + "/password";
        }

        /**
         * Null when the text cannot be encoded.
         */
        public static String getHdfcBikesUrl(String text, int limit) {
            try {
                return "http://insurance.example:8080/insurancerequests/bikes?name=" + URLEncoder.encode(text, "UTF-8") + "&limit=" + limit;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * The registration date is in epoch seconds.
         */
        public static String getGenerateEstimateUrl(long bikeId, long registrationDate) {
            return "http://insurance.example:8080/insurancerequests/estimate?bikeId=" + bikeId + "&registrationDate=" + registrationDate;
        }

        /**
         * The photo type is "RC", "ID1" or "ID2".
         */
        public static String getUploadInsurancePhotoUrl(long id, String photoType, boolean isTransfer) {
            String requests = isTransfer ? "insurancerequests/transfers/" : "insurancerequests/";
            return "http://insurance.example:8080/" + requests + id + "/photos/" + photoType;
        }

        /**
         * The loan partner's page goes to one of these two when the user cancels or finishes.
         */
        public static String getKisshtCancelUrl() {
            return "http://lorvotro.example:8080/loans/cancel";
        }

        public static String getKisshtRedirectUrl() {
            return "http://lorvotro.example:8080/loans/done";
        }
    }
}
