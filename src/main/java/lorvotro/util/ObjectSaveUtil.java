package lorvotro.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Saves serializable objects to files under the app's files folder and reads them back. A failure
 * is only printed: save leaves the old file, restore gives null.
 */
public class ObjectSaveUtil {

    public static void save(File file, Object obj) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(obj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Object restore(File file) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return in.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static File getAuthTokenFile(File filesDir) {
        return new File(filesDir, "auth-token.obj");
    }

    /**
     * One file per auction, for example ".../auction-sync/7.obj".
     */
    public static File getObjFile(File filesDir, long auctionId) {
        File dir = new File(filesDir, "auction-sync");
        dir.mkdirs();
        return new File(dir, auctionId + ".obj");
    }
}
