package com.renratro.android.verizon.vmsp.review;

/**
 * The name the review list's log is kept under.
 */
public final class ReviewListLog
{
    private ReviewListLog()
    {
    }
}
