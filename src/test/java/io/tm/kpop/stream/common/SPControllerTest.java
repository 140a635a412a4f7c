/*
 * Checks two SPController rules against the preferences from AppTestBase: the review prompt
 * appears only from the fifth counted open and only while it is turned on, and the search banner
 * stays hidden for a day after its close time.
 */
package io.tm.kpop.stream.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.tm.kpop.stream.AppTestBase;

import org.junit.Test;

/** The review prompt's open count and the search banner's 24 hour hide. */
public class SPControllerTest extends AppTestBase {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Test
    public void reviewPromptNeedsFiveOpensAndStopsWhenTurnedOff() {
        SPController sp = sp();
        for (int i = 0; i < 4; i++) sp.addReviewNotiOpenCount();
        // Four opens are not enough; the fifth makes the prompt showable.
        assertFalse(sp.isShowReviewNoti());
        sp.addReviewNotiOpenCount();
        assertTrue(sp.isShowReviewNoti());

        sp.setShowReviewNoti(false);
        assertFalse(sp.isShowReviewNoti());
        sp.setShowReviewNoti(true);
        // Once the count is reset, turning the prompt back on is not enough to show it.
        sp.resetReviewNotiOpenCount();
        assertFalse(sp.isShowReviewNoti());
    }

    @Test
    public void closedBannerStaysHiddenForADay() {
        SPController sp = sp();
        assertTrue(sp.isShowBannerAd());

        long now = System.currentTimeMillis();
        sp.setBannerAdCloseAt(now);
        assertFalse(sp.isShowBannerAd());
        // Close times one minute inside and one minute outside the 24-hour window fall on either
        // side of the boundary.
        sp.setBannerAdCloseAt(now - DAY + 60_000);
        assertFalse(sp.isShowBannerAd());
        sp.setBannerAdCloseAt(now - DAY - 60_000);
        assertTrue(sp.isShowBannerAd());
    }
}
