/*
 * Callback a presenter uses to report that a submitted review was answered.
 */
package com.milerix.taxiparis.fragments.feedback;

public interface FeedbackView {
    void  feedbackReceived();
}
