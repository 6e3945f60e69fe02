/*
 * Feedback form: the user types a comment, an optional e-mail and two contact-consent switches,
 * and the send button follows whether the comment is empty. Sending first checks the e-mail, then
 * asks for confirmation, and only then passes the form to FeedbackPresenter, which calls
 * feedbackReceived once the review request answers. That callback shows a thank-you alert whose
 * button navigates to the home fragment and clears the form. The inflated view is kept across
 * onCreateView calls, so its setup runs once per fragment instance.
 */
package com.milerix.taxiparis.fragments.feedback;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.milerix.taxiparis.R;
import com.milerix.taxiparis.baseactivities.BaseActivity;
import com.milerix.taxiparis.fragments.BaseFragment;
import com.milerix.taxiparis.fragments.home.HomeFragment;
import com.milerix.taxiparis.utils.APDevTextManager;
import com.milerix.taxiparis.utils.Utils;

public class FeedbackFragment extends BaseFragment implements FeedbackView {

    public static String TAG = "com.milerix.taxiparis.fragments.feedback.FeedbackFragment";

    private FeedbackPresenter presenter;

    private TextView txtDescReview;
    private EditText editCommentReview;
    private EditText editMailReview;
    private TextView txtContactReview;
    private TextView textMailReview;
    private Switch switchMailReview;
    private TextView textPhoneReview;
    private Switch switchPhoneReview;
    private TextView txtDataReview;
    private Button btnSendReview;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflation and wiring happen only once; later calls reuse the view and only detach it
        // from its previous parent, because a view can have just one parent and the new container
        // could not add it otherwise.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_feedback, container, false);
            Utils.kpi("view_opinion");
            initView();
            initAPText();
            initContent();
            gestionListener();
        } else {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        }

        // A fresh presenter is created on every onCreateView, even when the view is reused, and it
        // holds this fragment as its FeedbackView.
        presenter = new FeedbackPresenter(this);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement CallbackFragment; otherwise attaching fails at once
        // with a ClassCastException naming the context.
        try {
            mCallBack = (CallbackFragment) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement CallbackFragment");
        }

    }

    @Override
    protected void initView() {

        txtDescReview = view.findViewById(R.id.txt_desc_review);
        editCommentReview = view.findViewById(R.id.edit_comment_review);
        editMailReview = view.findViewById(R.id.edit_mail_review);
        txtContactReview = view.findViewById(R.id.txt_contact_review);
        txtDataReview = view.findViewById(R.id.txt_data_review);
        btnSendReview = view.findViewById(R.id.btn_send_review);

        switchMailReview = view.findViewById(R.id.switch_mail_review);
        switchPhoneReview = view.findViewById(R.id.switch_phone_review);
        textMailReview = view.findViewById(R.id.text_mail_review);
        textPhoneReview = view.findViewById(R.id.text_phone_review);
    }

    @Override
    protected void initAPText() {

        txtDescReview.setText(APDevTextManager.stringForKey("optimise_review"));
        editCommentReview.setHint(APDevTextManager.stringForKey("your_comment"));
        editMailReview.setHint(APDevTextManager.stringForKey("your_mail"));
        txtContactReview.setText(APDevTextManager.stringForKey("contact_review"));
        textMailReview.setText(APDevTextManager.stringForKey("mail"));
        textPhoneReview.setText(APDevTextManager.stringForKey("phone"));
        txtDataReview.setText(APDevTextManager.stringForKey("personnal_data_review"));
        btnSendReview.setText(APDevTextManager.stringForKey("send_review"));
    }

    @Override
    protected void initContent() {

    }

    @Override
    protected void gestionListener() {

        editCommentReview.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The enabled state tracks the comment alone: any non-empty text, even one space,
                // enables the button at full opacity, while an empty field disables it and dims it
                // to half.
                boolean isEmpty = s.toString().isEmpty();

                btnSendReview.setEnabled(!isEmpty);
                btnSendReview.setAlpha(isEmpty ? 0.5f : 1.0f);
            }
        });

        // The button does not send directly; it goes through the e-mail check and the confirmation
        // dialog first.
        btnSendReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showWarningPopup();
            }
        });

    }

    private void showWarningPopup() {

        // An invalid e-mail shows an alert and stops here; a valid or empty one opens the
        // confirmation, whose positive button is the only path to sendReview.
        if (isEmailValid()) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(APDevTextManager.stringForKey("confirmation"))
                    .setMessage(APDevTextManager.stringForKey("should_send"))
                    .setPositiveButton(APDevTextManager.stringForKey("valid_review"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            sendReview();
                        }
                    })
                    .setNegativeButton(APDevTextManager.stringForKey("cancel"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        } else {
            new AlertDialog.Builder(getActivity())
                    .setMessage(APDevTextManager.stringForKey("your_mail_invalid"))
                    .setPositiveButton(android.R.string.yes,  new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    })
                    .create()
                    .show();
        }

    }

    private boolean isEmailValid() {
        String value = editMailReview.getText().toString();
        return value.isEmpty() || Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }

    private void sendReview() {
        String comment = editCommentReview.getText().toString();
        String mail = editMailReview.getText().toString();
        // Each switch is sent as the string "1" or "0"; for example, mail checked and phone
        // unchecked gives "1" and "0".
        String isContactByMail = switchMailReview.isChecked() ? "1" : "0";
        String isContactByPhone = switchPhoneReview.isChecked() ? "1" : "0";

        presenter.sendFeedback(getActivity(), comment, mail, isContactByMail, isContactByPhone);
        // The kpi event is logged right after handing the form to the presenter, without waiting
        // for feedbackReceived.
        Utils.kpi("event_opinion_send");
    }

    @Override
    public void onBack() {
        // mCallBack is assigned in onAttach; the null check covers a back press before attachment.
        if (mCallBack != null) {
            mCallBack.popback();
        }
    }

    @Override
    public void onScrollTop() {
    }

    @Override
    public void feedbackReceived() {

        // Called by the presenter once the review request answers; navigation and clearing wait
        // until the user presses the alert button.
        new AlertDialog.Builder(getActivity())
                .setMessage(APDevTextManager.stringForKey("your_opinion_sent"))
                .setPositiveButton(android.R.string.yes,  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((BaseActivity) getActivity()).goToFragment(HomeFragment.TAG);
                        // Clearing runs after navigation; emptying the comment fires its watcher,
                        // which disables and dims the send button again for the reused view.
                        cleanView();
                    }
                })
                .create()
                .show();

    }

    private void cleanView() {
        editCommentReview.setText("");
        editMailReview.setText("");
        switchMailReview.setChecked(false);
        switchPhoneReview.setChecked(false);
    }

    @Override
    public void onShowKeyboard(boolean isShowed) {

    }
}
