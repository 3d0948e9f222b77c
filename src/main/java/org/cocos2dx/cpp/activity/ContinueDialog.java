/*
 * Builds the app's dialogs from custom layouts. Most of them go through showMessage, which
 * inflates dialog_message: its OK button dismisses and then runs onOk, and its second button and
 * Back cancel and then run onCancel. showContinue, showUnlockAd and showVip first resolve an
 * Activity through activityOf and return silently when there is none. Reward-ad and payment
 * callbacks are moved onto the UI thread before they launch AppActivity, add tips or close the
 * dialog. The rating state is kept in Cache under RATED and REQUIRE_RATE.
 */
package org.cocos2dx.cpp.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.client.AdListener;
import com.android.client.AndroidSdk;
import com.android.client.PaymentSystemListener;
import com.android.client.SKUDetail;
import com.bumptech.glide.Glide;
import com.color.by.number.color.ly.number.draw.R;
import com.qmuiteam.qmui.listener.ResultListener;

import java.lang.ref.WeakReference;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.utils.Cache;
import org.cocos2dx.cpp.utils.FbActivityListner;
import org.cocos2dx.cpp.utils.Tools;

/**
 * The app's dialogs. Each is a custom layout shown through Tools.showCommonDialog, or
 * Tools.showFullDialog for the VIP offer.
 */
public class ContinueDialog {
    /**
     * Set to true when the user accepts the rating dialog; once it is true, requireRateUs stops
     * asking.
     */
    private static final String RATED = "__RATE__US__";
    /**
     * A one-shot flag: requireRateUs deletes it as soon as it finds it true.
     */
    private static final String REQUIRE_RATE = "_REQUIRE_RATE_";
    /**
     * Weekly, monthly and yearly subscriptions: bill id, button, label and the price shown when
     * the store has none.
     */
    private static final int[] VIP_BILLS = {1, 2, 3};
    /**
     * showVip's loop runs VIP_BILLS.length times and uses the same index into all four arrays.
     * They must therefore stay in the same order, and each must have at least that many entries.
     */
    private static final int[] VIP_BUTTONS = {R.id.dialog_vip_weekly, R.id.dialog_vip_monthly, R.id.dialog_vip_yearly};
    private static final int[] VIP_LABELS = {R.string.dialog_vip_weekly, R.string.dialog_vip_monthly, R.string.dialog_vip_yearly};
    /**
     * Used only when AndroidSdk.getSKUDetail returns null. Each label string formats the price it
     * is given.
     */
    private static final String[] VIP_PRICES = {"US$5.99", "US$19.99", "US$99.99"};

    /**
     * Told when a shared picture's dialog closes, so the saved pictures list can be shown.
     */
    public interface ChooseListener {
        void dismissImediately();
    }

    /**
     * A picture already started: continue it, restart it without its saved progress, or delete it
     * (uncollect it when opened from the collected list). Closing a dialog opened from a shared
     * link shows my pictures.
     */
    public static void showContinue(Context context, final Banner.Entity entity, boolean canDelete, final boolean collected, boolean fromFb) {
        final Activity activity = activityOf(context);
        if (activity == null) {
            return;
        }
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_continue, null);
        // The user's own saved drawing is preferred as the thumbnail; the entity's preview is used
        // when there is none.
        String photo = SavedMaster.photoUrl(entity.id);
        loadImage(activity, view, photo != null ? photo : entity.preview);
        Button delete = view.findViewById(R.id.dialog_delete);
        delete.setVisibility(canDelete ? View.VISIBLE : View.GONE);
        if (collected) {
            delete.setText(R.string.dialog_uncollect);
        }
        final AlertDialog dialog = Tools.showCommonDialog(activity, view);
        view.findViewById(R.id.dialog_continue).setOnClickListener(v -> {
            dialog.dismiss();
            AppActivity.launch(activity, entity.id, entity.origin, false);
        });
        view.findViewById(R.id.dialog_restart).setOnClickListener(v -> {
            dialog.dismiss();
            // Dropping the "<origin>_new" cache object, for example a.svg_new, throws away the
            // saved progress before the same picture is launched again.
            Cache.cache().deleteObject(entity.origin + "_new");
            AppActivity.launch(activity, entity.id, entity.origin, false);
        });
        // From the collected list only the collection entry is removed; otherwise the drawing and
        // its saved progress are both deleted.
        delete.setOnClickListener(v -> {
            dialog.dismiss();
            if (collected) {
                SavedMaster.deleteCollected(entity.id);
            } else {
                SavedMaster.deleteDrawing(entity.id);
                Cache.cache().deleteObject(entity.origin + "_new");
            }
        });
        // Closing uses cancel, while continue, restart and delete use dismiss. The fromFb listener
        // below therefore fires only on close or Back.
        view.findViewById(R.id.dialog_close).setOnClickListener(v -> dialog.cancel());
        if (fromFb) {
            dialog.setOnCancelListener(d -> FbActivityListner.getInstance().notifyUpdate());
        }
    }

    /**
     * Watching the reward video unlocks the picture and opens it.
     */
    public static void showUnlockAd(Context context, final Banner.Entity entity, boolean fromVip) {
        final Activity activity = activityOf(context);
        if (activity == null) {
            return;
        }
        // The reward ad placement depends on whether the offer came from the VIP path.
        final String place = fromVip ? "video_unlock_vip" : "video_unlock_image";
        showMessage(activity, entity.preview, R.string.dialog_unlock_title,
                activity.getString(fromVip ? R.string.dialog_unlock_vip_message : R.string.dialog_unlock_message),
                R.string.dialog_watch_video, R.string.dialog_close,
                () -> AndroidSdk.showRewardAd(place, new AdListener() {
                    @Override
                    public void onAdReward(boolean isComplete) {
                        super.onAdReward(isComplete);
                        // An ad that was not watched to the end unlocks nothing.
                        if (isComplete) {
                            activity.runOnUiThread(() -> {
                                SavedMaster.unlock(entity.id);
                                SavedMaster.onVideoAdComplete();
                                AppActivity.launch(activity, entity.id, entity.origin, false);
                            });
                        }
                    }
                }), null);
    }

    /**
     * The VIP offer. Only a successful purchase makes the user VIP; a failure reports onFails,
     * a cancelled purchase or closing the offer reports onCancel. Exactly one callback is made.
     */
    public static void showVip(Context context, final ResultListener listener) {
        final Activity activity = activityOf(context);
        if (activity == null) {
            return;
        }
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_vip, null);
        final AlertDialog dialog = Tools.showFullDialog(activity, view, true);
        // A one-element array, so the lambdas can change it. The three buttons, their payment
        // listeners and the cancel listener share it, which lets only the first outcome reach the
        // listener.
        final boolean[] answered = {false};
        for (int i = 0; i < VIP_BILLS.length; i++) {
            final int billId = VIP_BILLS[i];
            SKUDetail sku = AndroidSdk.getSKUDetail(billId);
            Button button = view.findViewById(VIP_BUTTONS[i]);
            // Falls back to the fixed price when the store has no SKU details yet.
            button.setText(activity.getString(VIP_LABELS[i], sku != null ? sku.getPrice() : VIP_PRICES[i]));
            // Each button starts its own purchase, and all of its results go through answer.
            button.setOnClickListener(v -> AndroidSdk.pay(billId, new PaymentSystemListener() {
                @Override
                public void onPaymentSuccess(int id) {
                    super.onPaymentSuccess(id);
                    answer(activity, dialog, answered, () -> {
                        SavedMaster.setVIP(true);
                        listener.onSuccess();
                    });
                }

                @Override
                public void onPaymentFail(int id) {
                    super.onPaymentFail(id);
                    answer(activity, dialog, answered, listener::onFails);
                }

                @Override
                public void onPaymentCanceled(int id) {
                    super.onPaymentCanceled(id);
                    answer(activity, dialog, answered, listener::onCancel);
                }
            }));
        }
        view.findViewById(R.id.dialog_close).setOnClickListener(v -> dialog.cancel());
        // Closing or Back reports onCancel only if no payment result came first. answer closes the
        // dialog with dismiss, which does not fire this listener, so there is no second callback.
        dialog.setOnCancelListener(d -> {
            if (!answered[0]) {
                answered[0] = true;
                listener.onCancel();
            }
        });
    }

    public static void showVIPSuccess(Activity activity, final ResultListener listener) {
        // With cancel set to 0 there is only the OK button. Back closes the dialog without calling
        // the listener.
        showMessage(activity, null, R.string.dialog_vip_success_title, activity.getString(R.string.dialog_vip_success_message),
                R.string.dialog_ok, 0, listener::onSuccess, null);
    }

    public static void showCompleted(Activity activity, Runnable onShare) {
        showMessage(activity, null, R.string.dialog_completed_title, activity.getString(R.string.dialog_completed_message),
                R.string.dialog_completed_ok, 0, onShare, null);
    }

    /**
     * No tips left: watching the reward video adds count tips, shown at once on the colouring
     * screen.
     */
    public static void showGift(final Activity activity, final int count) {
        // count is used both to choose the plural form and as the number shown in the text.
        showMessage(activity, null, R.string.dialog_gift_title,
                activity.getResources().getQuantityString(R.plurals.dialog_gift_message, count, count),
                R.string.dialog_watch_video, R.string.dialog_close,
                () -> AndroidSdk.showRewardAd("video_free_tips", new AdListener() {
                    @Override
                    public void onAdReward(boolean isComplete) {
                        super.onAdReward(isComplete);
                        // The reward is only credited when the dialog was shown over the colouring
                        // screen; from any other activity it is dropped.
                        if (isComplete && activity instanceof AppActivity) {
                            activity.runOnUiThread(() -> ((AppActivity) activity).addTips(count));
                        }
                    }
                }), null);
    }

    /**
     * A picture shared by link, already kept in my pictures: colour it now, or later (my pictures
     * are shown).
     */
    public static void showFbDialog(final MainActivity activity, final Banner.Entity entity, final WeakReference<MainActivity> reference) {
        showMessage(activity, entity.preview, R.string.dialog_fb_title, activity.getString(R.string.dialog_fb_message),
                R.string.dialog_fb_color, R.string.dialog_later,
                () -> AppActivity.launch(activity, entity.id, entity.origin, false),
                () -> {
                    // The reference is weak, so a MainActivity that has already been collected is
                    // skipped without error.
                    MainActivity mainActivity = reference == null ? null : reference.get();
                    if (mainActivity != null) {
                        mainActivity.dismissImediately();
                    }
                });
    }

    public static void showRateUs(final Activity activity) {
        showMessage(activity, null, R.string.dialog_rate_title, activity.getString(R.string.dialog_rate_message),
                R.string.dialog_rate_ok, R.string.dialog_later, () -> {
                    // RATED is saved before the store is opened, so the user is not asked again
                    // even if they leave the store without rating.
                    Cache.cache().saveObject(RATED, true);
                    Tools.rate(activity);
                }, null);
    }

    /**
     * Asks once for each time a completion set _REQUIRE_RATE_, and never after the user rated.
     */
    public static void requireRateUs(Activity activity) {
        // Reading and then deleting makes each time the flag is set produce at most one rating
        // dialog.
        if (Cache.cache().getBoolean(REQUIRE_RATE, false)) {
            Cache.cache().deleteObject(REQUIRE_RATE);
            if (!Cache.cache().getBoolean(RATED, false)) {
                showRateUs(activity);
            }
        }
    }

    public static void showWelcome(Activity activity) {
        showMessage(activity, null, R.string.dialog_welcome_title, activity.getString(R.string.dialog_welcome_message),
                R.string.dialog_ok, 0, null, null);
    }

    public static void launchPrivacy(Context context) {
        Tools.openBrowser(context, context.getString(R.string.dialog_privacy_url));
    }

    public static void launchUserTerms(Context context) {
        Tools.openBrowser(context, context.getString(R.string.dialog_terms_url));
    }

    /**
     * dialog_message: an optional picture, a title, a message, an OK button that closes and runs
     * onOk, and, when cancel is not 0, a second button that cancels. Back also cancels; onCancel
     * runs on either.
     */
    private static void showMessage(Activity activity, String image, int title, CharSequence message, int ok, int cancel,
                                    final Runnable onOk, final Runnable onCancel) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_message, null);
        loadImage(activity, view, image);
        ((TextView) view.findViewById(R.id.dialog_title)).setText(title);
        ((TextView) view.findViewById(R.id.dialog_message)).setText(message);
        Button okButton = view.findViewById(R.id.dialog_ok);
        Button cancelButton = view.findViewById(R.id.dialog_cancel);
        okButton.setText(ok);
        // 0 stands for no string resource, and the second button is hidden.
        if (cancel == 0) {
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setText(cancel);
        }
        final AlertDialog dialog = Tools.showCommonDialog(activity, view);
        // dismiss does not fire the cancel listener, so onCancel never runs after OK.
        okButton.setOnClickListener(v -> {
            dialog.dismiss();
            if (onOk != null) {
                onOk.run();
            }
        });
        cancelButton.setOnClickListener(v -> dialog.cancel());
        if (onCancel != null) {
            // Runs for both the second button, which calls cancel, and the Back key.
            dialog.setOnCancelListener(d -> onCancel.run());
        }
    }

    /**
     * Payment answers may come on any thread; the first one closes the dialog and is passed on.
     */
    private static void answer(Activity activity, AlertDialog dialog, boolean[] answered, Runnable result) {
        // The flag is both checked and set on the UI thread, so two results arriving on different
        // threads cannot both pass it.
        activity.runOnUiThread(() -> {
            if (answered[0]) {
                return;
            }
            answered[0] = true;
            dialog.dismiss();
            result.run();
        });
    }

    private static void loadImage(Activity activity, View view, String url) {
        ImageView image = view.findViewById(R.id.dialog_image);
        // Without a URL the image is hidden, and the dialog shows text only.
        if (url == null || url.isEmpty()) {
            image.setVisibility(View.GONE);
            return;
        }
        try {
            // Glide.with throws IllegalArgumentException for an activity that is already
            // destroyed; the image is then left unloaded.
            Glide.with(activity).load(url).into(image);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * The activity behind a view's context, else the current one.
     */
    private static Activity activityOf(Context context) {
        // Unwraps wrapper contexts, such as a themed wrapper around an activity, until an Activity
        // is found. MyApplication.getActivity is used when the chain ends without one.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return MyApplication.getActivity();
    }
}
