/*
 * Four grades from EXCELLENT down to POOR, plus NA for no grade.
 */
package lorvotro.enums;

public enum Rating {
  EXCELLENT, GOOD, AVERAGE, POOR, NA
}
