/*
 * Maps a string dialog key to a newly built alert dialog, each based on AlertOnCreateBaseDialog
 * with its own layout. Only the upgrade dialog comes with its title and buttons already filled in
 * from string resources. The others keep every text view hidden until the caller sets text.
 */
package com.dranevex.zhiwang.dialog;

import android.content.Context;
import android.content.DialogInterface;

import com.dranevex.zhiwang.R;

public class AlertOnCreateDialogFactory {
  public static DialogInterface create(String dialogKey, Context context) {
    // Any key not listed returns null, and a null key makes the string switch throw
    // NullPointerException.
    switch (dialogKey) {
      case "reward_sim_dialog":
        return createReward(context);
      case "upgrade_sim_dialog":
        return createUpgrade(context);
      case "new_product_sim_dialog":
        return createNewProduct(context);
      case "event_sim_dialog":
        return createEvent(context);
      case "reward_ok_sim_dialog":
        return createRewardOk(context);
    }
    return null;
  }

  private static DialogInterface createRewardOk(Context context) {
    // A plain base dialog, so its texts must be set with the with... methods before anything
    // shows.
    return new AlertOnCreateBaseDialog(context, R.layout.dialog_reward_ok);
  }

  private static DialogInterface createEvent(Context context) {
    return new EventAlertDialog(context, R.layout.dialog_event);
  }

  private static DialogInterface createReward(Context context) {
    return new RewardAlertDialog(context, R.layout.dialog_reward);
  }

  private static DialogInterface createNewProduct(Context context) {
    // Uses the same layout as the upgrade dialog, but as a plain base dialog with no preset text.
    return new AlertOnCreateBaseDialog(context, R.layout.dialog_upgrade);
  }

  private static DialogInterface createUpgrade(Context context) {
    // Title, positive and negative texts are preset here. Without a click listener, either button
    // simply dismisses through dispatchClick.
    UpgradeAlertDialog dialog = new UpgradeAlertDialog(context, R.layout.dialog_upgrade);
    dialog.withTitle(context.getResources().getString(R.string.upgrade_title));
    dialog.withPositive(context.getResources().getString(R.string.upgrade_now));
    dialog.withNegative(context.getResources().getString(R.string.upgrade_later));
    return dialog;
  }
}
