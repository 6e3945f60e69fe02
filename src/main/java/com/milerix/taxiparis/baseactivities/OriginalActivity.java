/*
 * Provides an abstract base activity that locks most devices to portrait and shows app-styled
 * alert dialogs through one gatekeeper, showDialogIfPossible. That method shows a dialog only
 * while the activity is resumed and no tracked visible dialog already displays the same message;
 * otherwise it queues the dialog until the next onResume. Each dialog builder attaches a dismiss
 * listener that forwards to baseDismissListener, which drops the dialog from the tracked set. A
 * receiver registered in onCreate and unregistered in onDestroy listens for two finish broadcasts,
 * so closeAllActivities can finish every live subclass while those marked main get
 * onOtherActivityClosed instead for the second action.
 */
package com.milerix.taxiparis.baseactivities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.milerix.taxiparis.ApplicationProject;
import com.milerix.taxiparis.R;
import com.milerix.taxiparis.utils.APDevTextManager;
import com.milerix.taxiparis.utils.APLog;
import com.milerix.taxiparis.utils.C;
import com.milerix.taxiparis.utils.Utils;

public abstract class OriginalActivity extends AppCompatActivity {
    /**
     * Broadcast actions that the shared receiver reacts to; closeAllActivities sends the first,
     * and the second is only handled here.
     */
    public static final String FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION = "com.apppspanel.taxiparis.FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION";
    public static final String FINISH_ALL_OTHER_ACTIVITIES_ACTION = "com.apppspanel.taxiparis.FINISH_ALL_OTHER_ACTIVITIES_ACTION";
    /**
     * Built once per process and shared by every instance, so each activity registers for both
     * actions with the same filter.
     */
    public static final IntentFilter INTENT_FILTER = createIntentFilter();
    /**
     * True only between onResume and onPause; while false, showDialogIfPossible queues dialogs
     * instead of showing them.
     */
    private boolean showPopUp = false;
    /**
     * Set when at least one dialog was queued while paused, telling onResume to flush listeDialog.
     */
    private boolean hasToShow = false;
    /**
     * Dialogs waiting for onResume, keyed 0, 1, 2 and so on in arrival order; created lazily on
     * the first queued dialog.
     */
    private SparseArray<DialogInterface> listeDialog;
    /**
     * Dialogs currently on screen and checked for duplicate messages, keyed by ever-growing ints;
     * created in onCreate, so it must not be used before then.
     */
    private SparseArray<DialogInterface> listeDialogShowing;
    /**
     * Reset to false in onCreate; a subclass that sets it true afterwards is not finished by the
     * "other activities" broadcast and gets onOtherActivityClosed instead.
     */
    protected boolean main;
    private BaseActivityReceiver baseActivityReceiver = new BaseActivityReceiver();
    /**
     * Shared by every dialog's own dismiss listener; indexOfValue matches by reference, so only
     * that exact dialog instance is removed and a dialog that was never tracked is ignored.
     */
    private OnDismissListener baseDismissListener = new OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            int pos = listeDialogShowing.indexOfValue(dialog);
            if(pos != -1) {
                listeDialogShowing.removeAt(pos);
            }
        }
    };

    /**
     * Called on a main activity when the "finish all other" broadcast arrives, with the extra
     * position or -1 when the intent carries no extras.
     */
    protected abstract void onOtherActivityClosed(int position);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On every release except Android 8.0 (API level 26) the screen is locked to portrait; on
        // that release the orientation is left as declared.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        main = false;
        // Hands this activity to the application's preference manager before any subclass code in
        // onCreate runs after super.
        ApplicationProject.getInstance().getPrefManager().init(this);
        if(this.listeDialogShowing == null) {
            this.listeDialogShowing = new SparseArray<>();
        }
        // Registering here and unregistering in onDestroy keeps the receiver alive for the whole
        // lifetime, so the activity can be finished by broadcast even while stopped.
        this.registerBaseActivityReceiver();
    }

    @Override
    protected void onResume() {
        // Set before flushing so that anything the queued dialogs trigger during this pass can
        // show directly.
        this.showPopUp = true;
        if(this.hasToShow) {
            if (this.listeDialog != null) {
                // Keys were assigned as 0..size-1 when queued, so get(i) by key walks every entry;
                // three queued dialogs have keys 0, 1, 2.
                for(int i = 0; i < this.listeDialog.size(); ++i) {
                    if(this.listeDialog.get(i) != null) {
                        ((Dialog)this.listeDialog.get(i)).show();
                    }
                }
                // Clearing makes the next queued dialog start again at key 0, keeping keys equal
                // to positions for the loop above.
                this.listeDialog.clear();
            }
            this.hasToShow = false;
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        // From here until the next onResume, dialog requests are queued rather than shown.
        this.showPopUp = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Must match the registration in onCreate; unregisterReceiver throws if the receiver is
        // not registered.
        this.unRegisterBaseActivityReceiver();
        super.onDestroy();
    }

    /**
     * Affiche le dialogue de quitter
     */
    public void showDialogQuitter() {
        // The message text doubles as the duplicate key, so a second call while this dialog is
        // visible does nothing.
        final String messageQuitter = APDevTextManager.stringForKey("FrameworkQuitApp");
        final AlertDialog alertDialogQuitter = new AlertDialog.Builder(this, R.style.Theme_AlertDialog).create();
        alertDialogQuitter.setMessage(messageQuitter);

        alertDialogQuitter.setButton(AlertDialog.BUTTON_POSITIVE,APDevTextManager.stringForKey("FrameworkYes"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Finishes every registered activity, including this one, after clearing
                        // the application cache.
                        closeAllActivities();
                    }
                });
        alertDialogQuitter.setButton(AlertDialog.BUTTON_NEGATIVE,APDevTextManager.stringForKey("FrameworkNo"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialogQuitter.cancel();
                    }
                });

        // Consumes every key, including Back, so the dialog only closes through its two buttons or
        // an outside touch.
        alertDialogQuitter.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });

        alertDialogQuitter.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                baseDismissListener.onDismiss(dialog);
            }
        });

        this.showDialogIfPossible(alertDialogQuitter,messageQuitter);
    }

    /**
     * Afficher le dialog de chargement
     */
    public void showChargement() {
        // Builds a dialog whose only content is the inflated progress layout; it has no message or
        // buttons.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AlertDialog);
        LayoutInflater inflater = this.getLayoutInflater();
        builder.setView(inflater.inflate(R.layout.base_dialog_progress, null));
        final AlertDialog alertDialog = builder.create();

        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Back dismisses the dialog, and every key is consumed so it never reaches the
                // activity underneath.
                if(keyCode == KeyEvent.KEYCODE_BACK)
                    alertDialog.dismiss();

                return true;
            }
        });

        // Unlike the other dialogs here, an outside touch also closes it.
        alertDialog.setCancelable(true);
        alertDialog.setCanceledOnTouchOutside(true);

        alertDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                baseDismissListener.onDismiss(dialog);
            }
        });

        // Clé aléatoire : le dialogue de chargement n'est jamais dédoublonné
        this.showDialogIfPossible(alertDialog, Math.random() +"");
    }

    private AlertDialog alertDialogInternet;

    /**
     * Teste la connexion internet de l'utilisateur
     * @param quitter ferme toutes les activités au clic sur OK
     * @param showDialog affiche le dialogue d'absence de connexion
     * @return true si l'utilisateur est connecté
     */
    public boolean testConnexion(final boolean quitter , boolean showDialog) {
        // Returns true right away when the network check reports online, without touching any
        // dialog.
        if(!Utils.isOnline(this)) {
            final String message = APDevTextManager.stringForKey("FrameworkNoConnexionMessage");
            // Avoids stacking a second no-connection dialog while one is still visible; the caller
            // still gets false.
            if(this.alertDialogInternet != null && this.alertDialogInternet.isShowing()) {
                return false;
            }
            // A new dialog replaces the field on each offline call, so isShowing above reflects
            // only the latest one built.
            this.alertDialogInternet = new AlertDialog.Builder(this,R.style.Theme_AlertDialog).create();
            this.alertDialogInternet.setTitle(APDevTextManager.stringForKey("FrameworkNoConnexionTitle"));
            this.alertDialogInternet.setMessage(message);

            this.alertDialogInternet.setButton(AlertDialog.BUTTON_POSITIVE, APDevTextManager.stringForKey("FrameworkOk"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // When quitter is false, OK only dismisses the dialog.
                            if(quitter) {
                                closeAllActivities();
                            }
                        }
                    });

            // Together with setCancelable(false) and no outside-touch cancel, the OK button is the
            // only way to close the dialog.
            this.alertDialogInternet.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return true;
                }
            });

            this.alertDialogInternet.setCancelable(false);
            this.alertDialogInternet.setCanceledOnTouchOutside(false);

            this.alertDialogInternet.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    baseDismissListener.onDismiss(dialog);
                }
            });


            // With showDialog false the dialog is built and stored but never shown, and the method
            // still returns false.
            if(showDialog) {
                this.showDialogIfPossible(this.alertDialogInternet,message);
            }

            return false;
        }

        return true;
    }

    /**
     * Ouvrir l'intent pour envoyer un mail a un email
     * @param email adresse du destinataire
     */
    public void sendMail(String email) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle e-mail.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, APDevTextManager.stringForKey("FrameworkMailSubject"));
        intent.putExtra(Intent.EXTRA_TEXT, "");

        try {
            startActivity(Intent.createChooser(intent, APDevTextManager.stringForKey("FrameworkMailChoixClient")));
        } catch (ActivityNotFoundException e) {
            // The failure toast appears only while the activity is resumed; otherwise the failure
            // is dropped silently.
            if(showPopUp) {
                Toast.makeText(this, APDevTextManager.stringForKey("FrameworkMailNoClient"), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Single-button dialogs here put their button in the negative slot; the message is both the
     * body and the duplicate key.
     */
    public void popUpSimpleOk(String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.Theme_AlertDialog).create();
        alertDialog.setMessage(message);
        // The empty listener still lets the button close the dialog, since AlertDialog dismisses
        // after any button click.
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, APDevTextManager.stringForKey("FrameworkOk"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                });

        alertDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                baseDismissListener.onDismiss(dialog);
            }
        });

        this.showDialogIfPossible(alertDialog,message);
    }

    /**
     * Same as popUpSimpleOk with a title; the title is not part of the duplicate key, so two
     * dialogs with different titles and the same message count as duplicates.
     */
    public void popUpSimpleOkTitre(String titre, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.Theme_AlertDialog).create();
        alertDialog.setTitle(titre);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, APDevTextManager.stringForKey("FrameworkOk"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                });

        alertDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                baseDismissListener.onDismiss(dialog);
            }
        });

        this.showDialogIfPossible(alertDialog,message);
    }

    /**
     * The caller supplies the button label instead of the localized OK text.
     */
    public void popUpSimpleTitre(String titre, String message, String ok) {
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.Theme_AlertDialog).create();
        alertDialog.setTitle(titre);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                });

        alertDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                baseDismissListener.onDismiss(dialog);
            }
        });

        this.showDialogIfPossible(alertDialog,message);
    }

    /**
     * The caller's listener runs on OK, and the dialog then dismisses itself, which removes it
     * from tracking.
     */
    public void popUpSimpleOk(String message, OnClickListener onClickListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.Theme_AlertDialog).create();
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, APDevTextManager.stringForKey("FrameworkOk"),
                onClickListener);

        alertDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                baseDismissListener.onDismiss(dialog);
            }
        });

        this.showDialogIfPossible(alertDialog,message);
    }

    /**
     * onDismissListener is called unconditionally, so it must not be null.
     */
    public void popUpSimpleOkDismissListener(String message, OnClickListener onClickListener, final OnDismissListener onDismissListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.Theme_AlertDialog).create();
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, APDevTextManager.stringForKey("FrameworkOk"),
                onClickListener);

        alertDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Tracking is cleared before the caller's listener runs, so that listener can show
                // a new dialog with the same message without it being treated as a duplicate.
                baseDismissListener.onDismiss(dialog);
                onDismissListener.onDismiss(dialog);
            }
        });

        this.showDialogIfPossible(alertDialog,message);
    }

    /**
     * Same as popUpSimpleOkDismissListener with a title; the tracking cleanup runs first, then the
     * caller's listener.
     */
    public void popUpSimpleOkTitreDismissListener(String titre, String message, OnClickListener onClickListener, final OnDismissListener onDismissListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.Theme_AlertDialog).create();
        alertDialog.setTitle(titre);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, APDevTextManager.stringForKey("FrameworkOk"),
                onClickListener);

        alertDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                baseDismissListener.onDismiss(dialog);
                onDismissListener.onDismiss(dialog);
            }
        });

        this.showDialogIfPossible(alertDialog,message);
    }

    /**
     * Adds a caller-chosen button label to the titled version; onDismissListener must not be null.
     */
    public void popUpSimpleOkTitreCustomDismissListener(String titre, String message,String ok, OnClickListener onClickListener, final OnDismissListener onDismissListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.Theme_AlertDialog).create();
        alertDialog.setTitle(titre);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, ok,
                onClickListener);

        alertDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                baseDismissListener.onDismiss(dialog);
                onDismissListener.onDismiss(dialog);
            }
        });

        this.showDialogIfPossible(alertDialog,message);
    }

    /**
     * "oui" goes in the positive slot and "non" in the negative slot; both listeners come from the
     * caller, and either click dismisses the dialog.
     */
    public void popUpSimpleChoix(final String message, String oui, String non, OnClickListener onClickListenerOui, OnClickListener onClickListenerNon ) {
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.Theme_AlertDialog).create();
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,non,
                onClickListenerNon);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, oui,
                onClickListenerOui);

        alertDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                baseDismissListener.onDismiss(dialog);
            }
        });

        this.showDialogIfPossible(alertDialog, message);
    }

    /**
     * Note the parameter order: message comes before titre, unlike the single-button titled
     * variants.
     */
    public void popUpSimpleChoixTitre(final String message, String titre, String oui, String non, OnClickListener onClickListenerOui, OnClickListener onClickListenerNon ) {
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.Theme_AlertDialog).create();
        alertDialog.setTitle(titre);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,non,
                onClickListenerNon);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, oui,
                onClickListenerOui);

        alertDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                baseDismissListener.onDismiss(dialog);
            }
        });

        this.showDialogIfPossible(alertDialog, message);
    }

    /**
     * Two-choice dialog whose extra dismiss listener runs after tracking cleanup and must not be
     * null.
     */
    public void popUpSimpleChoixDismissListener(final String message, String oui, String non, OnClickListener onClickListenerOui, OnClickListener onClickListenerNon, final OnDismissListener onDismissListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.Theme_AlertDialog).create();
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,non,
                onClickListenerNon);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, oui,
                onClickListenerOui);

        alertDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                baseDismissListener.onDismiss(dialog);
                onDismissListener.onDismiss(dialog);
            }
        });

        this.showDialogIfPossible(alertDialog, message);
    }

    /**
     * Here titre comes first, unlike popUpSimpleChoixTitre.
     */
    public void popUpSimpleChoixTitreDismissListener(String titre, final String message, String oui, String non, OnClickListener onClickListenerOui, OnClickListener onClickListenerNon, final OnDismissListener onDismissListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.Theme_AlertDialog).create();
        alertDialog.setTitle(titre);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,non,
                onClickListenerNon);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, oui,
                onClickListenerOui);

        alertDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                baseDismissListener.onDismiss(dialog);
                onDismissListener.onDismiss(dialog);
            }
        });

        this.showDialogIfPossible(alertDialog, message);
    }

    /**
     * Three buttons: cancel in the negative slot, non in the neutral slot and oui in the positive
     * slot.
     */
    public void popUpSimpleChoixTriple(final String message, String oui, String non, String cancel, OnClickListener onClickListenerOui, OnClickListener onClickListenerNon, OnClickListener onClickListenerCancel) {
        AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.Theme_AlertDialog).create();
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,cancel,
                onClickListenerCancel);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL,non,
                onClickListenerNon);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, oui,
                onClickListenerOui);

        alertDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                baseDismissListener.onDismiss(dialog);
            }
        });

        this.showDialogIfPossible(alertDialog, message);
    }

    /**
     * The builder and inflater use the given activity, but the dialog is queued and tracked by
     * this one. The title shows titre, and message is both the body and the deduplication key.
     */
    public void popUpSimpleChoixEditText(Activity activity ,String titre, String message, String oui, String non, OnClickListener onNoClick, OnClickListener onClickCancel) {
        AlertDialog.Builder builderInput = new AlertDialog.Builder(activity,R.style.Theme_AlertDialog);
        LayoutInflater layoutInflaterInput = activity.getLayoutInflater();
        View contentViewInput = layoutInflaterInput.inflate(R.layout.base_popup_edittext, null);
        EditText editTextInput = contentViewInput.findViewById(R.id.edittext_popup_message);
        // The hint text comes from the text manager's e-mail key.
        editTextInput.setHint(APDevTextManager.stringForKey("FrameworkEmail"));
        builderInput.setView(contentViewInput);

        AlertDialog alertDialog = builderInput.create();
        alertDialog.setTitle(titre);
        alertDialog.setMessage(message);
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,non,
                onClickCancel);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, oui,
                new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        alertDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                baseDismissListener.onDismiss(dialog);
            }
        });

        this.showDialogIfPossible(alertDialog, message);
    }

    /**
     * The builder uses the given context, but the link opens through this activity's startActivity
     * and the dialog is tracked here.
     */
    public void goToWebSite(Context context, final String uri) {
        final String messageRedirection = APDevTextManager.stringForKey("FrameworkRedirection");
        AlertDialog alertDialog = new AlertDialog.Builder(context,R.style.Theme_AlertDialog).create();
        alertDialog.setMessage(messageRedirection);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,APDevTextManager.stringForKey("FrameworkYes"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_VIEW lets the system choose the handler for the parsed URI, for
                        // example a browser for an http link.
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(uri));
                        startActivity(i);
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,APDevTextManager.stringForKey("FrameworkNo"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        alertDialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                baseDismissListener.onDismiss(dialog);
            }
        });

        // The duplicate key is the fixed redirection text, so a second request while one is
        // visible is ignored even for a different URI.
        this.showDialogIfPossible(alertDialog,messageRedirection);
    }

    /**
     * The dialog body is the number itself, and the positive button carries the localized call
     * label.
     */
    public void telephoneTo(Context context, final String tel) {
        final String messageAChoisir = APDevTextManager.stringForKey("FrameworkCall");
        AlertDialog alertDialog = new AlertDialog.Builder(context,R.style.Theme_AlertDialog).create();
        alertDialog.setMessage(tel);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, messageAChoisir,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // ACTION_DIAL opens the dialer with the number filled in; the user still
                        // has to place the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + tel));
                        startActivity(intent);
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE,APDevTextManager.stringForKey("FrameworkClose"),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        this.showDialogIfPossible(alertDialog,messageAChoisir);
    }


    /**
     * Runs once, when the class initializes INTENT_FILTER.
     */
    private static IntentFilter createIntentFilter()	{
        IntentFilter filter = new IntentFilter();
        filter.addAction(FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION);
        filter.addAction(FINISH_ALL_OTHER_ACTIVITIES_ACTION);
        return filter;
    }

    /**
     * Protected so subclasses can override registration, but onCreate and onDestroy always call
     * this pair.
     */
    protected void registerBaseActivityReceiver() {
        this.registerReceiver(this.baseActivityReceiver, INTENT_FILTER);
    }

    protected void unRegisterBaseActivityReceiver() {
        this.unregisterReceiver(this.baseActivityReceiver);
    }

    protected void closeAllActivities() {
        // The application cache is cleared before the broadcast, so it is already empty when the
        // activities begin to finish.
        ApplicationProject.getInstance().getCache().clear();
        // Every OriginalActivity registered at this point finishes, and this one does too, since
        // its own receiver gets the broadcast.
        this.sendBroadcast(new Intent(FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION));
    }

    /**
     * Affiche le dialogue si l'activité est visible et qu'aucun dialogue affiché n'a le même message,
     * sinon le met en attente jusqu'au prochain onResume
     */
    private void showDialogIfPossible(AlertDialog alertDialog,String message) {
        // While paused, nothing is compared; the dialog goes straight into the queue, even if an
        // identical one is already waiting.
        if(this.showPopUp)
        {
            boolean isShowed = false;
            Log.d("DIALOGG","SIZE " + this.listeDialogShowing.size());
            for(int i=0;i<this.listeDialogShowing.size();i++)
            {
                Log.d("DIALOGG","SI " + i);
                if(this.listeDialogShowing.valueAt(i) != null)
                {
                    Log.d("DIALOGG","not null");
                    Dialog dialog= (Dialog)this.listeDialogShowing.valueAt(i);
                    if(dialog != null)
                    {
                        // Duplicates are found by reading the text of each tracked dialog's
                        // standard message view, not by comparing dialog instances.
                        TextView messageView = dialog.findViewById(android.R.id.message);
                        Log.d("DIALOGG","t1 " + (messageView == null ? "null2" : messageView.getText().toString()));
                        if(messageView != null) {
                            // The first match stops the scan; the new dialog is then discarded
                            // without being shown or tracked.
                            if(messageView.getText().toString().equals(message)) {
                                isShowed = true;
                                break;
                            }
                        }
                    }
                }
            }

            if(!isShowed)
            {
                // Shown before tracking so the entry only exists for a dialog that actually
                // appeared.
                alertDialog.show();
                // Keys only grow (one above the highest tracked), so a new dialog never takes the
                // slot of one still showing after an earlier one was dismissed.
                int key = this.listeDialogShowing.size() == 0 ? 0 : this.listeDialogShowing.keyAt(this.listeDialogShowing.size() - 1) + 1;
                this.listeDialogShowing.put(key,alertDialog);
            }
        }
        else
        {
            this.hasToShow = true;
            if(this.listeDialog == null)
            {
                this.listeDialog = new SparseArray<>();
            }
            // Keys here are 0..size-1 because the queue only grows between flushes and onResume
            // clears it.
            this.listeDialog.put(this.listeDialog.size(),alertDialog);

        }
    }

    /**
     * Inner class, so each instance finishes or notifies its own outer activity.
     */
    public class BaseActivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            APLog.d("BROADCAST","OriginalActivity, Receive Finish All Activies");
           // getAction is read without a null check; the filter only admits the two actions, so it
           // is set for any broadcast delivered here.
           if(intent.getAction().equals(FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION)) {
                OriginalActivity.this.finish();
            } else if(intent.getAction().equals(OriginalActivity.FINISH_ALL_OTHER_ACTIVITIES_ACTION)) {
               APLog.d("DEV", "Broadcast onReceive com.apppspanel.taxiparis.FINISH_ALL_OTHER_ACTIVITIES_ACTION");
               // A non-main activity always finishes; a main one stays and is told through
               // onOtherActivityClosed.
               if(!main) {
                   OriginalActivity.this.finish();
               }
               else {
                   // The position comes from C.EXTRA_position, with -1 when the broadcast has no
                   // extras; getInt returns 0 if the extras exist but lack that key.
                   OriginalActivity.this.onOtherActivityClosed(intent.getExtras() != null ? intent.getExtras().getInt(C.EXTRA_position) : -1);
               }
            }
        }
    }
}
