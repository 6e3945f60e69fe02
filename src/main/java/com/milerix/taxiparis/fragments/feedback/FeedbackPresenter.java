/*
 * Presenter that passes the feedback form to the review request and notifies its FeedbackView when
 * that request calls back.
 */
package com.milerix.taxiparis.fragments.feedback;

import androidx.fragment.app.FragmentActivity;

import com.milerix.taxiparis.ApplicationProject;
import com.milerix.taxiparis.network.Requests;

class FeedbackPresenter {

    private FeedbackView view;


    FeedbackPresenter(FeedbackView view) {
        this.view = view;
    }

    public void sendFeedback(FragmentActivity context, String feedback, String email, String isContactByMail, String isContactByPhone) {

        ApplicationProject.getInstance().getRequests().review(context, feedback, email, isContactByMail, isContactByPhone, new Requests.SimpleResponseInterface() {
            @Override
            public void onResponse(Object... objects) {
                // Any response, whatever its contents, is reported to the view as received.
                view.feedbackReceived();
            }
        });

    }


}
