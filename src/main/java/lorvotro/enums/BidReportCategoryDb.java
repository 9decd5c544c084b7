/*
 * Six categories for grouping bid reports, with no attached data.
 */
package lorvotro.enums;

public enum BidReportCategoryDb {
    LIVE_AUCTION,
    RECENTLY_CLOSED,
    MY_WIN,
    REPO_AUCTION,
    MY_WIN_REPO,
    SCHEDULED
}
