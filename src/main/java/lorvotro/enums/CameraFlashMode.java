/*
 * Three camera flash settings: automatic, always on, always off.
 */
package lorvotro.enums;

public enum CameraFlashMode {
    AUTO_FLASH, FLASH_ON, FLASH_OFF
}
