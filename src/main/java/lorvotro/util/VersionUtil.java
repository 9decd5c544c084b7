package lorvotro.util;

public class VersionUtil {
    //returns 0, if version same, 1, version1 > version2, -1, if version1 < version2
    public static int versionCompare(String version1, String version2) {
        String[] vals1 = version1.split("\\.");
        String[] vals2 = version2.split("\\.");
        int i = 0;
        // set index to first non-equal ordinal or length of shortest version string
        while (i < vals1.length && i < vals2.length && vals1[i].equals(vals2[i])) {
            i++;
        }
        // compare first non-equal ordinal number
        if (i < vals1.length && i < vals2.length) {
        	int diff = Integer.valueOf(vals1[i]).compareTo(Integer.valueOf(vals2[i]));
        	return Integer.signum(diff);
        } else {
            // When one version is a prefix of the other, the longer wins, so "1.2" against "1.2.0"
            // gives -1. A part that is not a number throws NumberFormatException.
            return Integer.signum(vals1.length - vals2.length);
        }
    }

}
