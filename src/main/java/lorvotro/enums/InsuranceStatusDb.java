/*
 * Upload states for an insurance record, including a deleted-file state and NA.
 */
package lorvotro.enums;

public enum InsuranceStatusDb {
    PENDING, UPLOADED, FILE_DELETED, UPLOADING, NA
}
